package com.torvibex.toolx.htmltemplate;

/**
 * Chooses between the case_1 and case_2 sub-blocks of a block delimited by SWITCH_START_ and
 * SWITCH_END_, or renders nothing when hidden.
 */
public final class HTMLSwitch implements I_HTMLElement
{

	public static final String BLOCK_DELIMITER_START = "SWITCH_START_";
	public static final String BLOCK_DELIMITER_END = "SWITCH_END_";
	/**
	 * CASE_1 is false and CASE_2 is true, so setCase(false) selects case_1.
	 */
	public static final boolean CASE_1 = false;
	public static final boolean CASE_2 = true;
	public static final String BLOCK_CASE_1 = "case_1";
	public static final String BLOCK_CASE_2 = "case_2";
	//Real block. 
	private HTMLBlock block;
	private boolean currentCase;
	private boolean shown;

	/**
	 * Creates a visible switch showing case_1.
	 */
	public HTMLSwitch(HTMLBlock block)
	{
		// A new switch is visible and shows case_1.
		this.currentCase = CASE_1;
		shown = true;
		this.block = block;
	}

	/**
	 * Creates a switch from the switch block named {@code tagName} inside {@code blockString}.
	 */
	public HTMLSwitch(String tagName, HTMLBlock blockString)
	{
		this(blockString.getBlock(tagName, BLOCK_DELIMITER_START, BLOCK_DELIMITER_END));
	}

	/**
	 * Creates a switch from the provided name and body.
	 */
	public HTMLSwitch(String tagName, String block)
	{
		this(new HTMLBlock(tagName, block));
	}

	public final void replaceTag(String tagName, String content)
	{
		if (tagName == null || tagName.length() == 0)
		{
			throw new RuntimeException("The tagName argument cannot be null or zero length!");
		}
		else
		{
			// Tag replacement edits the shared block in place and lasts across renderings. Only
			// the first occurrence is replaced, and it may lie in either case, so a tag used in
			// both cases needs replaceAllTags.
			this.block.replaceTag(tagName, content);
		}
	}

	public final void replaceTag(String tagName, int content)
	{
		if (tagName == null)
		{
			throw new IllegalArgumentException("The tagName argument cannot be null!");
		}
		this.block.replaceTag(tagName, content);
	}

	public final void replaceTag(String tagName, double content)
	{
		if (tagName == null)
		{
			throw new IllegalArgumentException("The tagName argument cannot be null!");
		}
		this.block.replaceTag(tagName, content);
	}

	public final void replaceAllTags(String tagName, String content)
	{
		if (tagName == null || tagName.length() == 0)
		{
			throw new RuntimeException("The tagName argument cannot be null or zero length!");
		}
		else
		{
			this.block.replaceAllTags(tagName, content);
		}
	}

	public final void replaceAllTags(String tagName, double content)
	{
		if (tagName == null)
		{
			throw new IllegalArgumentException("The tagName argument cannot be null!");
		}
		this.block.replaceAllTags(tagName, content);
	}

	public final void replaceAllTags(String tagName, int content)
	{
		if (tagName == null)
		{
			throw new IllegalArgumentException("The tagName argument cannot be null!");
		}
		this.block.replaceAllTags(tagName, content);
	}

	public final boolean getCurrentCase()
	{
		return this.currentCase;
	}

	/**
	 * Returns whether the contents of this <code>HTMLSwitch</code> are displayed.
	 * @return {@code true} if the contents of this switch are displayed; otherwise returns {@code false}.
	 */
	public final boolean isVisible()
	{
		return this.shown;
	}

	/**
	 * Specifies which block is to be shown.
	 * @param newCase one of {@code HTMLSwitch.CASE_1} or {@code HTMLSwitch.CASE_2}
	 */
	public final void setCase(boolean newCase)
	{
		this.currentCase = newCase;
	}

	/**
	 * Specifies whether to show the contents of this <code>HTMLSwitch</code>.
	 *
	 * @param trueOrFalse if {@code true} then display the contents of this <code>HTMLSwitch</code>.
	 */
	public final void visible(boolean trueOrFalse)
	{
		this.shown = trueOrFalse;
	}

	@Override
	public final String toString()
	{
		// Both case blocks are extracted on every call, before the visibility check, so both must
		// be present even when the switch is hidden or only one case is shown.
		HTMLBlock case1 = this.block.getBlock(BLOCK_CASE_1);
		HTMLBlock case2 = this.block.getBlock(BLOCK_CASE_2);

		if (shown)
		{
			if (!this.currentCase)
			{
				return case1.toString();
			}
			else
			{
				return case2.toString();
			}
		}
		else
		{
			return "";
		}
	}

	@Override
	public final String getBlockDelimiterStart()
	{
		return BLOCK_DELIMITER_START;
	}

	@Override
	public final String getBlockDelimiterEnd()
	{
		return BLOCK_DELIMITER_END;
	}

	@Override
	public final String getName()
	{
		return this.block.getName();
	}
}
