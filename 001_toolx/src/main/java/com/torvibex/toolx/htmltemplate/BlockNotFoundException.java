package com.torvibex.toolx.htmltemplate;

/**
 * This exception should be thrown for a block not found error. <b>To
 * distinguish this exception from the TagNotFoundException.</b>
 * @see com.torvibex.toolx.htmltemplate.TagNotFoundException
 */
public class BlockNotFoundException extends RuntimeException
{

	/**
	 * Construct for the provided message.
	 * @param err a string giving the name of the block that is missing.
	 */
	public BlockNotFoundException(String err)
	{
		// The message is the bare block name without delimiters, as HTMLBlock passes it.
		super(err);
	}

	/**
	 * Default constructor
	 */
	public BlockNotFoundException()
	{
		super();
	}
}
