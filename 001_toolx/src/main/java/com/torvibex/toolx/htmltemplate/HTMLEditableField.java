package com.torvibex.toolx.htmltemplate;

/**
 * This class manages all editing of an editable field.
 *
 */
public final class HTMLEditableField implements I_HTMLElement
{

	public static final String BLOCK_DELIMITER_START = "EDITABLE_FIELD_START_",
			BLOCK_DELIMITER_END = "EDITABLE_FIELD_END_",
			TAG_VALUE = "value", BLOCK_STATIC = "static_field",
			BLOCK_EDITABLE = "editable_field";
	private HTMLBlock staticBlock;
	private HTMLBlock editableBlock;
	private String name;
	private boolean editable = false;
	/**
	 * The value starts empty; a null value set later is rendered as an empty string by replaceTag.
	 */
	private String value = "";

	/**
	 * Constructor that reads the static and editable sub blocks of the
	 * provided block.
	 */
	public HTMLEditableField(HTMLBlock tag)
	{
		// Both sub-blocks are read with the standard BLOCK_START_ and BLOCK_END_ markers and must
		// both exist unless the given block is quiet, in which case a missing one becomes null.
		this.staticBlock = tag.getBlock(BLOCK_STATIC);
		this.editableBlock = tag.getBlock(BLOCK_EDITABLE);
		this.name = tag.getName();
	}

	/**
	 * Constructor that builds the field from the provided name and body.
	 */
	public HTMLEditableField(String tagName, String tag)
	{
		this(new HTMLBlock(tagName, tag));
	}

	/**
	 * Constructor that builds the field from the editable field block named
	 * {@code tagName} inside {@code blockString}.
	 */
	public HTMLEditableField(String tagName, HTMLBlock blockString)
	{
		this(blockString.getBlock(tagName, BLOCK_DELIMITER_START, BLOCK_DELIMITER_END));
	}

	public final boolean isEditable()
	{
		return this.editable;
	}

	/**
	 * Sets whether the field is editable or static.
	 * @param editable if {@code true} the field is editable.
	 */
	public final void setEditable(boolean editable)
	{
		this.editable = editable;
	}

	/**
	 * Sets the value of this editable field.
	 * @param value
	 */
	public final void setValue(String value)
	{
		this.value = (value);
	}

	/**
	 * Return the results.
	 * @return a result string.
	 */
	@Override
	public final String toString()
	{
		HTMLBlock block;
		if (this.editable)
		{
			// Rendering works on a copy, so the stored blocks keep their value tag for repeated
			// renderings; the copy is not quiet, so a missing value tag raises
			// TagNotFoundException.
			block = (HTMLBlock) this.editableBlock.clone();
		}
		else
		{
			block = (HTMLBlock) this.staticBlock.clone();
		}
		block.replaceTag(TAG_VALUE, this.value);

		return block.toString();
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
		return this.name;
	}
}
