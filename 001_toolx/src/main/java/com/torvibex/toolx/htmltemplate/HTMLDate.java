package com.torvibex.toolx.htmltemplate;

/**
 * Fills the day, month and year tags of a block delimited by DATE_START_ and DATE_END_.
 */
public class HTMLDate implements I_HTMLElement
{

	public static final String BLOCK_DELIMITER_START = "DATE_START_";
	public static final String BLOCK_DELIMITER_END = "DATE_END_";
	public static final String TAG_DAY = "day";
	public static final String TAG_MONTH = "month";
	public static final String TAG_YEAR = "year";
	private HTMLBlock block;
	/**
	 * Day, month and year start at 0 and are written as plain integers, so unset parts render as
	 * "0" and March is "3", not "03".
	 */
	private int day;
	private int month;
	private int year;

	/**
	 * Creates a date element from the provided block.
	 */
	public HTMLDate(HTMLBlock block)
	{
		this.block = block;
	}

	/**
	 * Creates a date element from the date block named {@code tagName} inside {@code block}.
	 */
	public HTMLDate(String tagName, HTMLBlock block)
	{
		this(block.getBlock(tagName, BLOCK_DELIMITER_START, BLOCK_DELIMITER_END));
	}

	/**
	 * Creates a date element from the provided name and body.
	 */
	public HTMLDate(String tagName, String block)
	{
		this(new HTMLBlock(tagName, block));
	}

	public void setDay(int day)
	{
		this.day = day;
	}

	public void setMonth(int month)
	{
		this.month = month;
	}

	public void setYear(int year)
	{
		this.year = year;
	}

	@Override
	public String toString()
	{
		// A clone is filled so the template keeps its tags for the next rendering; the clone is
		// not quiet, so a missing day, month or year tag raises TagNotFoundException.
		HTMLBlock block = (HTMLBlock) this.block.clone();
		block.replaceTag(TAG_DAY, this.day);
		block.replaceTag(TAG_MONTH, this.month);
		block.replaceTag(TAG_YEAR, this.year);

		return block.toString();
	}

	@Override
	public String getBlockDelimiterEnd()
	{
		return BLOCK_DELIMITER_END;
	}

	@Override
	public String getName()
	{
		return block.getName();
	}

	@Override
	public String getBlockDelimiterStart()
	{
		return BLOCK_DELIMITER_START;
	}
}
