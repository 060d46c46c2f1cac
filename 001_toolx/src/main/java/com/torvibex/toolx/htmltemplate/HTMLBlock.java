package com.torvibex.toolx.htmltemplate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

/**
 * The HTMLBlock class provides a set of methods to handle block items. HTMLBlock
 * objects are constructed from a delimiter : <code>{@link #blockDelimiter_start BLOCK_START_} 
 * </code> for the begining of a block and <code>{@link #blockDelimiter_end BLOCK_END_} 
 * </code> for the end of a block. The block name has to be set between this delimiter
 * For example : <br>
 * <br><code>
 * <!--!BLOCK_START_block1!--> This is my Block1 <!--!BLOCK_END_block1!-->
 * </code><br><br>
 * In your programm, you should get an <code>HTMLBlock</code> object for it with the following lines :<br>
 * <br><code>
 * HTMLBlock block1;<br>
 * block1 = template.getBlock("block1");<br>
 * </code><br>
 * @see com.torvibex.toolx.htmltemplate.BlockNotFoundException
 */
public class HTMLBlock
{
	// An Enumeration implementation for TagNames
	private static class TagNameEnumeration implements Enumeration
	{
		private String[] tagNames;
		private int index = 0;

		/**
		 * Rejects a null or empty array; the array is kept as given and walked once from index 0.
		 */
		public TagNameEnumeration(String[] tagNames)
		{
			if (tagNames == null)
			{
				throw new IllegalArgumentException("The tagNames argument cannot be null!");
			}
			if (tagNames.length == 0)
			{
				throw new IllegalArgumentException("The tagNames array contains no elements!");
			}
			else
			{
				this.tagNames = tagNames;
			}
		}

		public boolean hasMoreElements()
		{
			if (index < this.tagNames.length)
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		public Object nextElement()
		{
			return tagNames[index++];
		}
	}

	protected final String MODULE = getClass().getName();

	/**
	 * The constant which defines the start of a tag.
	 */
	public static final String tagDelimiter_start = "<!--!";
	/**
	 * The constant which defines the end of a tag.
	 */
	public static final String tagDelimiter_end = "!-->";
	/**
	 * The constant which defines the start of a block.
	 */
	public static final String blockDelimiter_start = "BLOCK_START_";
	/**
	 * The constant which defines the end of a block.
	 */
	public static final String blockDelimiter_end = "BLOCK_END_";
	// The name of the block.
	private String blockName;
	// The body of the html block.
	private StringBuffer body;
	/**
	 * When true, missing tags and blocks are skipped without an exception; getBlock copies the
	 * flag to the blocks it returns, clone does not.
	 */
	private boolean quiet;

	/**
	 * Constructs an HTMLBlock object with a specified block name and body.
	 * @param blockName the name of the block to create.
	 * @param block a string specifying the body of block.
	 */
	public HTMLBlock(String blockName, String block)
	{
		// An empty body is accepted; only a null body is rejected.
		if (blockName == null || blockName.length() == 0)
		{
			throw new IllegalArgumentException("The blockName argument cannot be null or zero length!");
		}
		else if (block == null)
		{
			throw new IllegalArgumentException("The block argument cannot be null or zero length!");
		}
		else
		{
			this.blockName = blockName;
			this.body = new StringBuffer(block);
		}
	}

	/**
	 * Constructs an HTMLBlock object with a specified block name and body.
	 * @param blockName the name of the block to create.
	 * @param block is used for the block body.
	 */
	public HTMLBlock(String blockName, HTMLBlock block)
	{
		// The other block's current text is copied, so the two blocks are edited independently
		// afterwards.
		this(blockName, block.toString());
	}

	/**
	 * Specifies whether missing tags and blocks are ignored.
	 * @param trueOrFalse if {@code true} then missing tags and blocks are ignored.
	 */
	public void setQuiet(boolean trueOrFalse)
	{
		this.quiet = trueOrFalse;
	}
	
	/** 
	 * Returns true if in quiet mode; otherwise returns false.
	 */
	public boolean isQuiet() {
		return this.quiet;
	}

	/**
	 * Obtains an <code>Enumeration</code> of all the tag names in this
	 * <code>HTMLBlock</code>.
	 * @return an <code>Enumeration</code> containing all the tag names in this
	 * <code>HTMLBlock</code>.
	 */
	public Enumeration getTagNames()
	{
		ArrayList tagNames = new ArrayList();
		int beginIndex = 0;
		int endIndex;
		// Markers that continue with BLOCK_START_ or BLOCK_END_ are skipped and the rest are
		// reported as tag names, once each in order of first appearance. For
		// "<!--!a!--><!--!BLOCK_START_b!--><!--!a!-->" the result is just "a".
		while ((beginIndex = this.body.toString().indexOf(tagDelimiter_start, beginIndex)) != -1)
		{
			if (this.body.toString().indexOf(blockDelimiter_start, beginIndex + tagDelimiter_start.length()) == (beginIndex + tagDelimiter_start.length()))
			{
				endIndex = this.body.toString().indexOf(tagDelimiter_end, beginIndex + tagDelimiter_start.length());
				// Resuming at the closing delimiter keeps the next search from matching inside the
				// marker just handled.
				beginIndex = endIndex;
			}
			else if (this.body.toString().indexOf(blockDelimiter_end, beginIndex + tagDelimiter_start.length()) == (beginIndex + tagDelimiter_start.length()))
			{
				endIndex = this.body.toString().indexOf(tagDelimiter_end, beginIndex + tagDelimiter_start.length());
				beginIndex = endIndex;
			}
			else
			{
				endIndex = this.body.toString().indexOf(tagDelimiter_end, beginIndex + tagDelimiter_start.length());
				String tagName = this.body.toString().substring(beginIndex + tagDelimiter_start.length(), endIndex);
				if (!tagNames.contains(tagName))
				{
					tagNames.add(tagName);
				}
				beginIndex = endIndex;
			}
		}
		if (tagNames.isEmpty())
		{
			return Collections.enumeration(tagNames);
		}
		return new TagNameEnumeration((String[]) tagNames.toArray(new String[0]));
	}

	/**
	 * Trims the new lines from the beginning and end of this html block.
	 * @return {@code this} with a blank replacing them.
	 */
	public HTMLBlock trimNL()
	{
		// Only the first newline among the leading whitespace becomes a blank, and the scan stops
		// at the first non-blank character; the trailing loop mirrors this. For "\n\nabc\n" the
		// result is " \nabc ", with the length unchanged.
		for (int i = 0; i < this.body.length(); i++)
		{
			char c = this.body.charAt(i);

			if (c == '\n')
			{
				this.body.replace(i, i + 1, " ");
				break;
			}
			else if (!Character.isWhitespace(c))
			{
				break;
			}
		}
		for (int i = body.length() - 1; i >= 0; i--)
		{
			char c = this.body.charAt(i);

			if (c == '\n')
			{
				this.body.replace(i, i + 1, " ");
				break;
			}
			else if (!Character.isWhitespace(c))
			{
				break;
			}
		}
		return this;
	}

	/**
	 * Checks to see if this <code>HTMLBlock</code> has a block with the 
	 * provided {@code blockName}.
	 * @param blockName the name of the block which should be checked for.
	 * @return {@code true} if there is a block with the provided 
	 * {@code blockName} in this <code>HTMLBlock</code>. Return false
	 * otherwise.
	 */
	public boolean hasBlock(String blockName)
	{
		// Only the presence of both markers is tested, each searched from the start of the body.
		String tmp = tagDelimiter_start + blockDelimiter_start + blockName + tagDelimiter_end;
		int beginIndex;
		if ((beginIndex = this.body.toString().indexOf(tmp, 0)) == -1)
		{
			return false;
		}
		tmp = tagDelimiter_start + blockDelimiter_end + blockName + tagDelimiter_end;
		int endIndex;
		if ((endIndex = this.body.toString().indexOf(tmp, 0)) == -1)
		{
			return false;
		}
		return true;
	}

	/**
	 * Returns the <u>body of this html block only</u>, everything in between.
	 * @return the body of this HTMLBlock.
	 */
	public String getBodyOfBlock()
	{
		return this.body.toString();
	}

	/**
	 * Returns the body of the block defined by the <code>HTMLBlock.blockDelimiter_start</code>
	 * and the <code>HTMLBlock.blockDelimiter_end</code> constants appended to the 
	 * provided {@code blockName}.
	 * @param blockName The name of the block.
	 * @return the body of the block without its delimiting tags.
	 * @see com.torvibex.toolx.htmltemplate.HTMLBlock#getBodyOfBlock(java.lang.String, java.lang.String, java.lang.String)
	 */
	public String getBodyOfBlock(String blockName)
	{
		return getBodyOfBlock(blockName, blockDelimiter_start, blockDelimiter_end);
	}

	/**
	 * Returns the body of the block defined by the provided string arguments.
	 *
	 * @param blockName The name of the block.
	 * @param blockDelStart A string that defines the start of the block.
	 * @param blockDelEnd A string that defines the end of the block.
	 * @return the body of the block without its delimiting tags.
	 * @see com.torvibex.toolx.htmltemplate.HTMLBlock#getBodyOfBlock(java.lang.String)
	 */
	public String getBodyOfBlock(String blockName, String blockDelStart, String blockDelEnd)
	{
		// The first start marker and the first end marker for the name are used, so nested blocks
		// of the same name are not told apart. Missing markers throw BlockNotFoundException
		// whatever the quiet flag.
		String tmp = tagDelimiter_start + blockDelStart + blockName + tagDelimiter_end;
		int beginIndex;
		if ((beginIndex = this.body.toString().indexOf(tmp, 0)) == -1)
		{
			throw new BlockNotFoundException(blockName);
		}

		tmp = tagDelimiter_start + blockDelEnd + blockName + tagDelimiter_end;
		int endIndex;
		if ((endIndex = this.body.toString().indexOf(tmp, 0)) == -1)
		{
			throw new BlockNotFoundException(blockName);
		}

		// The body starts right after the start marker. In
		// "<!--!BLOCK_START_a!-->x<!--!BLOCK_END_a!-->" that marker is 22 characters long, so the
		// body is the substring from 22 to 23, "x".
		return body.substring(beginIndex + (tagDelimiter_start + blockDelStart + blockName + tagDelimiter_end).length(), endIndex);
	}

	/**
	 * Replaces a block in this <code>HTMLBlock</code> with a string representation of
	 * the provided {@code replacement}. Calls <code>HTMLBlock.replaceBlock(blockName, replacement.toString())</code>.
	 * @param blockName the name of the block to replace.
	 * @param replacement the <code>HTMLBlock</code> to use for the new block.
	 * @see com.torvibex.toolx.htmltemplate.HTMLBlock#replaceBlock(java.lang.String, java.lang.String)
	 */
	public void replaceBlock(String blockName, HTMLBlock replacement)
	{
		if (blockName == null || blockName.length() == 0)
		{
			throw new IllegalArgumentException("The blockName argument cannot be null or zero length!");
		}
		else
		{
			this.replaceBlock(blockName, replacement.toString());
		}
	}

	/**
	 * Replaces a block in this <code>HTMLBlock</code> with a string that
	 * represents the provided {@code replacement}. Calls 
	 * <code>HTMLBlock.replaceBlock(blockName, replacement.toString())</code>.
	 * @param blockName the name of the block to replace.
	 * @param replacement the <code>HTMLBlockList</code> to use for the new block.
	 * @see com.torvibex.toolx.htmltemplate.HTMLBlock#replaceBlock(java.lang.String, java.lang.String)
	 */
	public void replaceBlock(String blockName, HTMLBlockList replacement)
	{
		if (blockName == null || blockName.length() == 0)
		{
			throw new IllegalArgumentException("The blockName argument cannot be null or zero length!");
		}
		else
		{
			this.replaceBlock(blockName, replacement.toString());
		}
	}

	/**
	 * Replace the block with the provided {@code blockName} with a 
	 * {@code replacement} string.
	 * @param blockName the name of the block to replace.
	 * @param replacement the replacement for the content of the block.
	 * @see com.torvibex.toolx.htmltemplate.HTMLBlock#replaceBlock(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	public void replaceBlock(String blockName, String replacement)
	{
		replaceBlock(blockName, replacement, blockDelimiter_start, blockDelimiter_end);
	}

	/**
	 * Replace the block with the provided {@code blockName} with a 
	 * {@code replacement} string.
	 * @param blockName the name of the block to replace.
	 * @param replacement the replacement for the content of the block.
	 * @param blockDelStart a string that defines the start of the block to modify.
	 * @param blockDelEnd a string that defines the end of the block to modify.
	 * @see com.torvibex.toolx.htmltemplate.HTMLBlock#replaceBlock(java.lang.String, java.lang.String)
	 */
	public void replaceBlock(String blockName, String replacement, String blockDelStart, String blockDelEnd)
	{
		if (blockName == null || blockName.length() == 0)
		{
			throw new IllegalArgumentException("The blockName argument cannot be null or zero length!");
		}
		else
		{
			try
			{
				// TagNotFoundException is used here only to reach the catch below, which turns it
				// into BlockNotFoundException unless quiet.
				String tmp = tagDelimiter_start + blockDelStart + blockName + tagDelimiter_end;
				int beginIndex;
				if ((beginIndex = this.body.toString().indexOf(tmp, 0)) == -1)
				{
					throw new TagNotFoundException(blockDelStart + blockName);
				}

				tmp = tagDelimiter_start + blockDelEnd + blockName + tagDelimiter_end;
				int endIndex;
				if ((endIndex = this.body.toString().indexOf(tmp, 0)) == -1)
				{
					throw new TagNotFoundException(blockDelEnd + blockName);
				}

				int fromIndex = beginIndex;
				// tmp now holds the end marker, so the replaced span runs from the start marker
				// through the end marker and both markers go along with the body.
				int toIndex = endIndex + tmp.length();
				// A null replacement removes the block entirely.
				replacement = replacement == null ? "": replacement;
				this.body.replace(fromIndex, toIndex, replacement);
			}
			catch (TagNotFoundException e)
			{
				// In quiet mode a missing marker leaves the body unchanged.
				if (!quiet)
				{
					throw new BlockNotFoundException(blockName);
				}
			}
		}
	}

	/**
	 * Replace all blocks with the provided {@code blockName} with a 
	 * {@code replacement} string. This has the same effect as iterating 
	 * through the replaceBlock(String, String) method until no 
	 * blocks with {@code blockName} remain.
	 * @param blockName the name of the block to replace.
	 * @param content the replacement for the content of the block.
	 * @see com.torvibex.toolx.htmltemplate.HTMLBlock#replaceBlock(java.lang.String, java.lang.String)
	 */
	public void replaceAllBlocks(String blockName, HTMLBlock content)
	{
		if (blockName == null || blockName.length() == 0)
		{
			throw new IllegalArgumentException("The blockName argument cannot be null or zero length!");
		}
		else
		{
			this.replaceAllBlocks(blockName, content.toString());
		}
	}

	/**
	 * Replace all blocks with the provided {@code blockName} with a 
	 * {@code replacement} string. This has the same effect as iterating 
	 * through the replaceBlock(String, String) method until no 
	 * blocks with {@code blockName} remain.
	 * @param blockName the name of the block to replace.
	 * @param content the replacement for the content of the block.
	 * @see com.torvibex.toolx.htmltemplate.HTMLBlock#replaceBlock(java.lang.String, java.lang.String)
	 */
	public void replaceAllBlocks(String blockName, HTMLBlockList content)
	{
		if (blockName == null || blockName.length() == 0)
		{
			throw new IllegalArgumentException("The blockName argument cannot be null or zero length!");
		}
		else
		{
			this.replaceAllBlocks(blockName, content.toString());
		}
	}

	/**
	 * Replace all blocks with the provided {@code blockName} with a 
	 * {@code replacement} string. This has the same effect as iterating 
	 * through the replaceBlock(String, String) method until no 
	 * blocks with {@code blockName} remain.
	 * @param blockName the name of the block to replace.
	 * @param content the replacement for the content of the block.
	 * @see com.torvibex.toolx.htmltemplate.HTMLBlock#replaceBlock(java.lang.String, java.lang.String)
	 */
	public void replaceAllBlocks(String blockName, String content)
	{
		if (blockName == null || blockName.length() == 0)
		{
			throw new IllegalArgumentException("The blockName argument cannot be null or zero length!");
		}
		else
		{
			int count = 0;
			try
			{
				// hasBlock is checked again after each replacement. A body without the block never
				// enters the loop, so nothing is thrown even when not quiet. Content must not
				// contain both markers for blockName, or they would be found again on every pass.
				while (this.hasBlock(blockName))
				{
					this.replaceBlock(blockName, content);
					count++;
				}
			}
			catch (BlockNotFoundException e)
			{
				if (count != 0 || quiet)
				{
					//do nothing
				}
				else
				{
					throw e;
				}
			}
		}
	}

	/**
	 * Remove a block identified by {@code blockName} from this 
	 * HTMLBlock. This method is equivalent to calling <code>HTMLBlock.replaceBlock(blockName, "")</code>.
	 * @see com.torvibex.toolx.htmltemplate.HTMLBlock#replaceBlock(java.lang.String, java.lang.String)
	 * @param blockName name of the block to remove
	 */
	public void removeBlock(String blockName)
	{
		// The markers are removed as well as the body; a missing block is handled as in
		// replaceBlock.
		this.replaceBlock(blockName, "");
	}

	/**
	 * Remove all blocks identified by {@code blockName} from this 
	 * HTMLBlock. This method is equivalent to calling <code>HTMLBlock.replaceAllBlocks(blockName, "")</code>.
	 * @see com.torvibex.toolx.htmltemplate.HTMLBlock#replaceAllBlocks(java.lang.String, java.lang.String)
	 * @param blockName name of the block to remove
	 */
	public void removeAllBlocks(String blockName)
	{
		this.replaceAllBlocks(blockName, "");
	}

	/**
	 * Returns a copy of the block identified by {@code blockName}.
	 * @param blockName the name of the block to return.
	 * @return a copy of the block identified by {@code blockName}.
	 * @see com.torvibex.toolx.htmltemplate.HTMLBlock#getBlock(java.lang.String, java.lang.String, java.lang.String)
	 */
	public HTMLBlock getBlock(String blockName)
	{
		// In quiet mode a missing block gives null instead of an exception, so callers must check
		// the result.
		return getBlock(blockName, blockDelimiter_start, blockDelimiter_end);
	}

	/**
	 * Returns a copy of the block identified by {@code blockName} and 
	 * delimited by the custom {@code blockDelStart} and {@code blockDelEnd}.
	 * @param blockName the name of the block to return.
	 * @return a copy of the block identified by {@code blockName}.
	 * @see com.torvibex.toolx.htmltemplate.HTMLBlock#getBlock(java.lang.String)
	 */
	public HTMLBlock getBlock(String blockName, String blockDelStart, String blockDelEnd)
	{
		// Only null is rejected here; an empty name goes on to the marker search.
		if (blockName == null)
		{
			throw new RuntimeException("The blockName argument cannot be null or zero length!");
		}
		if (quiet)
		{
			if (this.body.toString().indexOf(tagDelimiter_start + blockDelStart + blockName + tagDelimiter_end) == -1
				|| this.body.toString().indexOf(tagDelimiter_start + blockDelEnd + blockName + tagDelimiter_end) == -1)
			{
				return null;
			}
		}
		// The returned block holds its own copy of the body text and inherits quiet, so edits to
		// it never change this block.
		HTMLBlock block = new HTMLBlock(blockName, getBodyOfBlock(blockName, blockDelStart, blockDelEnd));
		block.setQuiet(quiet);
		return block;
	}

	/**
	 * Returns the name of the HML block.
	 * @return the name of the HML block.
	 */
	public String getName()
	{
		return this.blockName;
	}

	/**
	 * Replaces the specified tag with the value provided.
	 * @param tagName A string specifying the name of the tag which needs to be replaced.
	 * @param content The content to replace the tag with.
	 * @throws com.torvibex.toolx.htmltemplate.TagNotFoundException
	 */
	public void replaceTag(String tagName, String content)
	{
		if (tagName == null || tagName.length() == 0)
		{
			throw new RuntimeException("The tagName argument cannot be null or zero length!");
		}
		else
		{
			String tmp = tagDelimiter_start + tagName + tagDelimiter_end;
			int index;
			// Only the first occurrence is replaced; replaceAllTags handles repeats. A null
			// content removes the tag.
			if ((index = this.body.toString().indexOf(tmp, 0)) == -1 && !quiet)
			{
				throw new TagNotFoundException(tagName);
			}
			else if (index != -1)
			{
				content = content == null ? "": content;
				this.body.replace(index, index + tmp.length(), content);
			}
		}
	}

	/**
	 * Replaces the specified tag with the value provided.
	 * @param tagName a String specifying the name of the tag which needs to be replaced.
	 * @param content the double value to replace the tag with.
	 * @throws com.torvibex.toolx.htmltemplate.TagNotFoundException
	 * @see com.torvibex.toolx.htmltemplate.HTMLBlock#replaceTag(java.lang.String, java.lang.String)
	 */
	public void replaceTag(String tagName, double content)
	{
		// Concatenation uses Double.toString, so 3 becomes "3.0" and 10000000 becomes "1.0E7".
		this.replaceTag(tagName, "" + content);
	}

	/**
	 * Replaces the specified tag with the value provided.
	 * @param tagName a String specifying the name of the tag which needs to be replaced.
	 * @param content the int value to replace the tag with.
	 * @throws com.torvibex.toolx.htmltemplate.TagNotFoundException
	 * @see com.torvibex.toolx.htmltemplate.HTMLBlock#replaceTag(java.lang.String, java.lang.String)
	 */
	public void replaceTag(String tagName, int content)
	{
		this.replaceTag(tagName, "" + content);
	}

	/**
	 * Replaces the specified tag with a string representation of the provided {@code content}.
	 * @param tagName the name of the tag which needs to be replaced.
	 * @param content the HTMLBlock which should be used as content.
	 * @throws com.torvibex.toolx.htmltemplate.TagNotFoundException
	 * @see com.torvibex.toolx.htmltemplate.HTMLBlock#replaceTag(java.lang.String, java.lang.String)
	 */
	public void replaceTag(String tagName, HTMLBlock content)
	{
		// The block's text at call time is inserted; later edits to content are not reflected
		// here.
		this.replaceTag(tagName, content.toString());
	}

	/**
	 * Replace every tag with the provided {@code tagName} with {@code content}.
	 * @param tagName name of the tag to replace.
	 * @param content replacement content.
	 * @throws java.lang.RuntimeException if there is a problem in the provided arguments.
	 * @see com.torvibex.toolx.htmltemplate.HTMLBlock#replaceAllTags(java.lang.String, int)
	 */
	public void replaceAllTags(String tagName, String content)
	{
		if (tagName == null || tagName.length() == 0)
		{
			throw new RuntimeException("The tagName argument cannot be null or zero length!");
		}
		else
		{
			String tmp = tagDelimiter_start + tagName + tagDelimiter_end;
			content = content == null ? "": content;
			// Content equal to the tag itself is refused; the search below resumes after the
			// inserted text.
			if (content.trim().equals(tmp))
			{
				throw new RuntimeException("The content argument is invalid: " + tmp);
			}
			boolean tagWasReplaced = false;
			int lastIndex = 0;
			while ((lastIndex = this.body.toString().indexOf(tmp, lastIndex)) != -1)
			{
				this.body.replace(lastIndex, lastIndex + tmp.length(), content);
				lastIndex += content.length();
				tagWasReplaced = true;
			}
			// If no tags were replaced and we are not in quiet mode, throw an exception.
			if (!tagWasReplaced && !quiet)
			{				
				throw new TagNotFoundException(tagName);
			}
		}
	}

	/**
	 * Replace every tag with the provided {@code tagName} with {@code content}.
	 * @param tagName name of the tag to replace.
	 * @param content replacement content.
	 * @throws com.torvibex.toolx.htmltemplate.TagNotFoundException
	 * @see com.torvibex.toolx.htmltemplate.HTMLBlock#replaceAllTags(java.lang.String, java.lang.String)
	 */
	public void replaceAllTags(String tagName, double content)
	{
		this.replaceAllTags(tagName, "" + content);
	}

	/**
	 * Replace every tag with the provided {@code tagName} with {@code content}.
	 * @param tagName name of the tag to replace.
	 * @param content replacement content.
	 * @throws com.torvibex.toolx.htmltemplate.TagNotFoundException
	 * @see com.torvibex.toolx.htmltemplate.HTMLBlock#replaceAllTags(java.lang.String, java.lang.String)
	 */
	public void replaceAllTags(String tagName, int content)
	{
		this.replaceAllTags(tagName, "" + content);
	}

	/**
	 * Replace the block with the provided {@code blockName} with the string representation
	 * of the {@code migratingElement}. The {@code blockName} should be specified as
	 * <code>blockName</code>. The delimiters of the element are automatically added.
	 * @param blockName name of the block to replace.
	 * @param migratingElement the element whose text replaces the block.
	 */
	public void replaceElement(String blockName, I_HTMLElement migratingElement)
	{
		// The element supplies its own delimiters, such as DATE_START_ and DATE_END_ for HTMLDate,
		// and the whole marked region including its markers is replaced by the element's text.
		String blockDelStart = migratingElement.getBlockDelimiterStart();
		String blockDelEnd = migratingElement.getBlockDelimiterEnd();

		replaceBlock(blockName, migratingElement.toString(), blockDelStart, blockDelEnd);
	}

	/**
	 * Removes the specified tag from the html page.
	 * @param tagName the name of the tag to remove.
	 * @throws com.torvibex.toolx.htmltemplate.TagNotFoundException
	 * @see com.torvibex.toolx.htmltemplate.HTMLBlock#replaceTag(java.lang.String, java.lang.String)
	 */
	public void removeTag(String tagName)
	{
		replaceTag(tagName, "");
	}

	/**
	 * Removes the specified tag from the html page.
	 * @param tagName the name of the tag to remove.
	 * @throws com.torvibex.toolx.htmltemplate.TagNotFoundException
	 * @see com.torvibex.toolx.htmltemplate.HTMLBlock#replaceAllTags(java.lang.String, java.lang.String)
	 */
	public void removeAllTags(String tagName)
	{
		replaceAllTags(tagName, "");
	}

	/**
	 * Returns the body of this HTMLBlock.
	 * @return the body of this HTMLBlock.
	 */
	public String toString()
	{
		return body.toString();
	}

	/**
	 * The copy shares no buffer with this block and starts with quiet off, since only the name and
	 * text are carried over.
	 */
	public Object clone()
	{
		return new HTMLBlock(this.blockName, this.body.toString());
	}
}
