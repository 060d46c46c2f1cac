package com.torvibex.toolx.htmltemplate;

/**
 * I_HTMLElement is used to parse through a template using an HTMLBlock
 * but rather than have replace tags inside the HTMLBlock you would have to 
 * write other functions that defined how to search/replace inside the block.
 * This is not the case using I_HTMLElement and the replaceElement function
 * in HTMLBlock.  The user can create their own HTMLElements (ie FilteredBlock,
 * MapTag or whatever) that manipulates the block without having to write
 * those extra search/replace functions.  The new HTMLElement deals with
 * all that processing.
 *
 * 
 */
public interface I_HTMLElement
{
    /**
     * HTML begin element.  This would be something like <%@, or <%-- the 
     * some text we want to match it file.
     */
    public String getBlockDelimiterStart();
    
    /**
     * HTML end element.  This would be something like </%>, or --%>
     */
    public String getBlockDelimiterEnd();
    
    /**
     * HTML element name (ID).
     */
    public String getName();
}
