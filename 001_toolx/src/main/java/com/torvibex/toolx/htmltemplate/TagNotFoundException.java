package com.torvibex.toolx.htmltemplate;

/**
 * This exception will be thrown if an attempt is made to set a tag that does
 * not exist in a template.
 *
 * 
 */
public class TagNotFoundException extends RuntimeException
{
    /** Creates a new instance of TagNotFoundException */
    public TagNotFoundException()
    {
        // Unchecked, so callers need not declare it. This constructor leaves the message null.
        super();
    }
    
    /** Creates a new instance of TagNotFoundException 
     * @param tagName The name of the tag that caused the error.
     */
    public TagNotFoundException(String tagName)
    {
        // The tag name becomes the exception message.
        super(tagName);
    }
}
