package com.torvibex.toolx.htmltemplate;

import com.torvibex.tool.io.TrackedFileInputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * The HTMLTemplate class is built on top of the HTMLBlock. The whole
 * template body is held as a single HTMLBlock and the block and tag
 * functions of this class delegate to it.
 *
 * 
 */
public class HTMLTemplate {
    protected final String MODULE = "HTMLTemplate"; 
    private HTMLBlock block;

    /**
     * Creates a new instance of HTMLTemplate
     * @param templateFilename The path name of the template to load
     * @throws FileNotFoundException Thrown if the resource could not be found.
     * @throws IOException An error ocurred while reading the resource.
     */
    public HTMLTemplate(String templateFilename)
        throws FileNotFoundException, IOException
    {
        // A null filename fails inside new File with a NullPointerException, so the
        // IllegalArgumentException check in the File constructor is never reached.
        this(new File(templateFilename));
    }
    
    /**
     * Creates a new instance of HTMLTemplate
     * @param file The file to use as the template.
     * @throws FileNotFoundException Thrown if the resource could not be found.
     * @throws IOException An error ocurred while reading the resource.
     */
    public HTMLTemplate(File file) 
        throws FileNotFoundException, IOException
    {
        if (file == null)
            throw new IllegalArgumentException("The file argument cannot be null!");
        // Every file-based load writes the template path to standard output.
        System.out.println("Reading template: " + file.getPath());

        // The whole file becomes one root block named "_template". All tag and block calls on this
        // template work on it.
        this.block = new HTMLBlock("_template", readFile(file));
    }

    /**
     * Reads a template file. Reading stops as soon as available() reports 0 or read() returns -1.
     * The buffer for each pass is sized to what available() reported. The bytes are decoded with
     * the platform default charset.
     */
    private static String readFile(File file) throws IOException
    {
        int bytesRead;
        FileInputStream fin = new TrackedFileInputStream(file);
        ByteArrayOutputStream bout = new ByteArrayOutputStream();

        try {
            while ((bytesRead = fin.available()) > 0)
            {
                byte buf[] = new byte[bytesRead];
                // read a buffer of bytes ... (could read less than that)
                if ((bytesRead = fin.read(buf)) == -1)
                    break;
                bout.write(buf, 0, bytesRead);
            }
        } finally {
            fin.close();
        }
        return bout.toString();
    }
    
    /**
     * Creates a new instance of HTMLTemplate from a string buffer.  This is
     * as if the HTML had been read from a file.
     * @param sb StringBuffer containing HTML
     */
    public HTMLTemplate(StringBuffer sb) {
        if (sb == null)
            throw new IllegalArgumentException("The stringbuffer argument cannot "+
                    "be null!");
        this.block = new HTMLBlock("_template", sb.toString());
    }
    
    public HTMLTemplate(HTMLTemplate pTemplate) {
        if (pTemplate == null)
            throw new IllegalArgumentException("The template argument cannot "+
                    "be null!");
        
        // This builds a fresh block from the rendered text of the other template, so replacements
        // already made there are carried over as plain text. Later changes to either template do
        // not reach the other.
        this.block = new HTMLBlock("_template", pTemplate.toString());
    }
    
    /**
     * quiet is the default behaviour for throwing warning messages when
     * internal errors are encountered.  In general, these errors can 
     * be safely ignored since it usually just means that the user 
     * is trying to replace a tag or block in a template, but the 
     * tag or block is not found.  The user of this function can use
     * it to turn off the warnings.
     * @param b 
     */
    public void setQuiet(boolean b) {
        // The quiet flag lives on the root block, so it is shared with anyone holding the block
        // from getBodyAsBlock().
        this.block.setQuiet(b);
    }
    
    /**
     * quiet is the default behaviour for throwing warning messages when
     * internal errors are encountered.  In general, these errors can 
     * be safely ignored since it usually just means that the user 
     * is trying to replace a tag or block in a template, but the 
     * tag or block is not found.  The user of this function can use the
     * function to test if the class is operating in quiet mode.
     * @return The state of the quiet attribute.
     */
    public boolean isQuiet() {
        return this.block.isQuiet();
    }

    /**
     * Replace the path separators in this filename with the appropriate system 
     * separator.
     * @param s
     * @return 
     */
    public static String replacePlatformSeparator(String s) {
        // Any separator other than "/" is treated as a backslash. With "/" as the separator,
        // "a\b/c" becomes "a/b/c"; otherwise it becomes "a\b\c".
        String separator = System.getProperty("file.separator");
        if (separator.equals("/")) {
            return s.replace('\\', '/');
        } else {
            return s.replace('/', '\\');
        }
    }
    
    /**
     * Gets the current template's body as an HTMLBlock so that users can 
     * use the block functions on it directly.
     * @return 
     */
    public HTMLBlock getBodyAsBlock() {
        // This is the live root block, not a copy. Replacements made through it change this
        // template.
        return this.block;
    }
    
    /**
     * Tests to see if the current template contains a block with the given
     * name.
     * @param blockName The name of the block to test for.
     * @return Whether or not the block exists in the template.
     */
    public boolean hasBlock(String blockName) {
        return this.block.hasBlock(blockName);
    }
    
    /**
     * Method to return the HTML block 'blockName'.
     * @param blockName The name of the block to return.
     * @return The area of HTML visible by the block name given.
     */
    public HTMLBlock getBlock(String blockName) {
        // Null and empty names are rejected here before the call is delegated. The replace and
        // remove methods that take a String name follow the same rule.
        if (blockName == null || blockName.length() == 0) {
            throw new RuntimeException("The blockName argument cannot be null " +
                    "or zero length!");
        } else {
            return this.block.getBlock(blockName);
        }
    }
    
    /**
     * Replaces all blocks or tags in the HTML file with a particular block.
     * @param blockTagName The name of blocks or tags to replace with the block.
     * @param block The block to replace the given tags or blocks with.
     */
    public void replaceAllBlocks(String blockTagName, HTMLBlock block) {
        if (blockTagName == null || blockTagName.length() == 0) {
            throw new RuntimeException("The blockName argument cannot be null " +
                    "or zero length!");
        } else {
            this.block.replaceAllBlocks(blockTagName, block);
        }
    }
    
    /**
     * Replaces all blocks or tags in the HTML file with the contents of
     * an HTMLBlockList
     * @param blockTagName The name of blocks or tags to replace with the blocks.
     * @param blockList The block list containing the blocks to replace the tag or 
     *        block with.
     */
    public void replaceAllBlocks(String blockTagName, HTMLBlockList blockList) {
        if (blockTagName == null || blockTagName.length() == 0) {
            throw new RuntimeException("The blockName argument cannot be null " +
                    "or zero length!");
        } else {
            this.block.replaceAllBlocks(blockTagName, blockList);
        }
    }
    
    /**
     * Replaces all blocks or tags in the HTML file with the given name by a
     * string.
     * @param blockTagName The name of blocks or tags to replace.
     * @param replaceWith The string to replace the tags or blocks with.
     */
    public void replaceAllBlocks(String blockTagName, String replaceWith) {
        if (blockTagName == null || blockTagName.length() == 0) {
            throw new RuntimeException("The blockName argument cannot be null " +
                    "or zero length!");
        } else {
            this.block.replaceAllBlocks(blockTagName, replaceWith);
        }
    }
    
    /**
     * Method to replace one block surrounded with two tags (ex: block start --
     * block stop) with the HTMLBlock 'block'
     * @param blockName The name of the block to replace. 
     * @param block The block to replace blockName with.
     */
    public void replaceBlock( String blockName, HTMLBlock block )
    {
        if (blockName == null || blockName.length() == 0) {
            throw new RuntimeException("The blockName argument cannot be null " +
                    "or zero length!");
        } else {
            this.block.replaceBlock(blockName, block );
        }
    }
    
    /**
     * Method to replace one block surrounded with two tags (ex: block start --
     * block stop) with the HTMLBlockList 'blockList'
     * @param blockName The name of the block to replace. 
     * @param blockList The list of blocks to replace blockName with.
     */
    public void replaceBlock( String blockName, HTMLBlockList blockList ) {
        if (blockName == null || blockName.length() == 0) {
            throw new RuntimeException("The blockName argument cannot be null " +
                    "or zero length!");
        } else {
            this.block.replaceBlock(blockName, blockList );
        }
    }

    /**
     * Method to replace one block surrounded with two tags (ex: block start --
     * block stop) with the string 'replaceWith'
     * @param blockName The name of the block to replace. 
     * @param replaceWith The string to replace blockName with.
     */
    public void replaceBlock( String blockName, String replaceWith )
    {
        if( blockName == null || blockName.length() == 0 )
        {
            throw new RuntimeException("The blockName argument cannot be null or zero length!");
        }
        else
        {
            this.block.replaceBlock( blockName,replaceWith );
        }
    }
    
    /**
     * Removes a single block including the block surrounding comments.
     * @param blockName as String name of the block to remove.
     */
    public void removeBlock( String blockName ) {
        // An empty replacement removes the block. Null and empty names are rejected by
        // replaceBlock.
        replaceBlock( blockName, "" );
    }
    
    /**
     * Removes all blocks with this identifier, includeing the comments 
     * surrounding the text.
     * @param blockName as String name of the blocks to kill.
     */
    public void removeAllBlocks( String blockName ) {
        // An empty replacement removes every match. Null and empty names are rejected by
        // replaceAllBlocks.
        replaceAllBlocks( blockName, "" );
    }

    /**
     * Method to replace one tag with the string 'replaceWith'
     * @param tagName The name of the tag to replace. Ex: a tag is <%=myTag%>,
     * and tagName must be myTag. 
     * @param replaceWith The string to replace tagName with.
     */
    public void replaceTag(String tagName, String replaceWith) {
        if (tagName == null || tagName.length() == 0) {
            throw new RuntimeException("The tagName argument cannot be null " +
                    "or zero length!");
        } else {
            this.block.replaceTag(tagName, replaceWith);
        }
    }
    
    /**
     * Method to replace one tag with a int formatted string.
     * @param tagName The name of the tag to replace. Ex: a tag is <%=myTag%>,
     * and tagName must be myTag.
     * @param intValue The value of the tag to replace.
     */
    public void replaceTag(String tagName, int intValue) {
        // Only null is rejected here. An empty name is passed on to the block, unlike in the
        // String overload.
        if (tagName == null) {
            throw new IllegalArgumentException("The tagName argument cannot be null!");
        }
        this.block.replaceTag(tagName, intValue);
    }

    /**
     * Method to replace one tag with a double formatted string.
     * @param tagName The name of the tag to replace. Ex: a tag is <%=myTag%>,
     * and tagName must be myTag.
     * @param doubleValue The value of the tag to replace.
     */
    public void replaceTag(String tagName, double doubleValue) {
        if (tagName == null) {
            throw new IllegalArgumentException("The tagName argument cannot be null!");
        }
        this.block.replaceTag(tagName, doubleValue);
    }
        
    /**
     * Method to replace all tags with the string 'replaceWith'
     * @param tagName The name of the tag to replace. Ex: a tag is <%=myTag%>,
     * and tagName must be myTag. 
     * @param replaceWith The string to replace tagName with.
     */
    public void replaceAllTags(String tagName, String replaceWith) {
        if (tagName == null || tagName.length() == 0) {
            throw new RuntimeException("The tagName argument cannot be null " +
                    "or zero length!");
        } else {
            this.block.replaceAllTags(tagName, replaceWith);
        }
    }

    /**
     * Method to replace all tags with a double formatted string.
     * @param tagName The name of the tag to replace. Ex: a tag is <%=myTag%>,
     * and tagName must be myTag.
     * @param doubleValue The value of the tag to replace.
     */
    public void replaceAllTags(String tagName, double doubleValue) {
        // Only null is rejected here. An empty name is passed on to the block.
        if (tagName == null) {
            throw new IllegalArgumentException("The tagName argument cannot be null!");
        }
        this.block.replaceAllTags(tagName, doubleValue);
    }

    /**
     * Method to replace all tags with a int formatted string.
     * @param tagName The name of the tag to replace. Ex: a tag is <%=myTag%>,
     * and tagName must be myTag.
     * @param intValue The value of the tag to replace.
     */
    public void replaceAllTags(String tagName, int intValue) {
        if (tagName == null) {
            throw new IllegalArgumentException("The tagName argument cannot be null!");
        }
        this.block.replaceAllTags(tagName, intValue);
    }

    /**
     * Returns the contents of the template as a HTML encoded string.
     * @return String The template as a HTML encoded string.
     */
    @Override
    public String toString() {
        return this.block.toString();
    }
   

    /**
     * Removes a tag from the page.
     * @param tagName The name of the tag to remove.
     */
    public void removeTag( String tagName ) {
        // An empty replacement removes the tag. Null and empty names are rejected by replaceTag.
        replaceTag( tagName, "" );
    }
    
    /**
     * Removes all tags on a page with the given name.
     * @param tagName The name of the tag to remove.
     */
    public void removeAllTags( String tagName ) {
        replaceAllTags( tagName, "" );
    }
    
    /**
     * Display the error information in a nice format.
     * @param p_ex The Exception that caused the error.
     * @return THe HTML corresponding to the error message.
     */
    public static String getErrorPage(Exception p_ex) {
        // With no exception, a fixed generic page is returned instead of a trace.
        if (p_ex != null) {
            return "<HTML><TITLE>Error!</TITLE><BODY>" +
                    "<pre>" +
                    HTMLTemplate.getStackTrace(p_ex) +
                    "</pre></BODY></HTML>";
        } else {
            return "<HTML><TITLE>Error!</TITLE><BODY>There was an error!</BODY></HTML>";
        }
    }

    /**
     * Get a String containing an error page.  The HTML is loaded from the 
     * templateFile and returned as is.
     * @param templateFile The error page template file to load.
     * @return The error page as HTML.
     */
    public static String getErrorPage(File templateFile) {
        // A null or missing file gives the generic page. A read failure gives a page showing the
        // read exception's trace.
        if (templateFile != null && templateFile.exists()) {
            try {
                // The file content is returned unchanged. No tags are replaced here.
                return readFile(templateFile);
            } catch (Exception ex) {
                return getErrorPage(ex);
            }
        } else {
            return "<HTML><TITLE>Error!</TITLE><BODY>There was an error!</BODY></HTML>";
        }
    }

    /**
     * Get a String containing an error page.  The HTML is loaded from the 
     * templateFile path.  Processing instructions are:  The template contains
     * a tag called <%=stacktrace%> which will be replaced with the stack 
     * trace information.
     * @param templateFile The error page template file to load.
     * @param p_ex Exception thrown.
     * @return The error page as HTML.
     */
    public static String getErrorPage(String templateFile, Exception p_ex) {
        // A null or empty path falls back to the exception-only page.
        if (templateFile != null && templateFile.length() != 0) {
            File f = new File(templateFile);
            try {
                HTMLBlock block = new HTMLBlock("_errorPage", readFile(f));
                // The template must contain the stacktrace tag. When no exception is given, a
                // fixed message fills the tag instead.
                if (p_ex != null)
                    block.replaceTag("stacktrace", HTMLTemplate.getStackTrace(p_ex));
                else
                    block.replaceTag("stacktrace", "Stack Trace Unavailable!");

                return block.toString();
            } catch (Exception ex) {
                // Any failure while reading or processing the template falls back to a page for
                // the caller's exception, not for the failure itself.
                return getErrorPage(p_ex);
            }
        } else {
            return getErrorPage(p_ex);
        }
    }

    /**
     * Gets the stack trace from an exception as a String containing HTML
     * elements corresponding to a line break.
     * @param t The throwable containing the stack trace.
     * @return The HTML string corresponding to the stack trace given by t.
     */
    public static String getStackTrace(Throwable t) {
        // t must not be null. Each non-empty line of the trace is followed by "<br>".
        ArrayList tokens = new ArrayList();
        StringBuffer sb;
        String read;
        ByteArrayOutputStream os = new ByteArrayOutputStream(4096);
        PrintWriter pw = new PrintWriter(os);

        t.printStackTrace(pw);
        // Closing the writer flushes it, so os holds the full trace before it is read.
        pw.close();

        read = os.toString();
        // Tabs, newlines and carriage returns all split tokens and empty tokens are dropped, so
        // indentation and blank lines vanish. For example, "E: m\n\tat A.b(A.java:1)\n" becomes
        // "E: m<br>at A.b(A.java:1)<br>".
        StringTokenizer st = new StringTokenizer(read, "\t\n\r", false);

        while (st.hasMoreTokens())
            tokens.add(st.nextToken());

        sb = new StringBuffer();
        for (int i = 0; i < tokens.size(); i++) {
            sb.append(HTMLResultSet.escapeHtml((String) tokens.get(i)));
            sb.append("<br>");
        }

        return sb.toString();
    }
    
    /**
     * Delegated without any argument check.
     */
    public void replaceElement(String pID, I_HTMLElement pElement) {
        this.block.replaceElement(pID, pElement);
    }
    
    @Override
    public Object clone() 
    {
        // The clone goes through the copy constructor, so it is a re-parsed copy that shares no
        // block with this template.
        return new HTMLTemplate( this );
    }
}
