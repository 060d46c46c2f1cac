package com.torvibex.toolx.htmltemplate;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * This class contains methods for rendering the contents of a <code>java.sql.ResultSet</code>
 * as an HTML page.
 */
public class HTMLResultSet
{

	/**
	 * Rows are rendered once in the constructor; the result set is read to its end there and not
	 * kept.
	 */
	private String rows;

	/**
	 * Constructs an <code>HTMLResultSet</code> object from the provided
	 * {@code resultSet}.
	 * @param resultSet the <code>ResultSet</code> to return the contents of.
	 * @throws java.sql.SQLException
	 */
	public HTMLResultSet(ResultSet resultSet) throws SQLException
	{
		if (resultSet == null)
		{
			throw new IllegalArgumentException("The resultSet argument cannot be null!");
		}
		else
		{
			ResultSetMetaData meta = resultSet.getMetaData();
			int numberOfColumns = meta.getColumnCount();
			StringBuffer newblocks = new StringBuffer();
			while (resultSet.next())
			{
				newblocks.append("<tr>");
				// JDBC columns are numbered from 1, hence the inclusive bound.
				for (int i = 1; i <= numberOfColumns; i++)
				{
					newblocks.append("<td>");
					String o = resultSet.getString(i);
					// A SQL NULL gives a null String, which StringBuffer.append writes as the text
					// "null".
					newblocks.append(escapeHtml(o)).append("</td>");
				}
				newblocks.append("</tr>");
			}
			this.rows = newblocks.toString();
		}
	}

	/**
	 * Get the BODY of an HTMLTable from a <code>java.sql.ResultSet</code>:
	 * the table rows without the enclosing table element.
	 * @param tagName the block name which the contents of the table should be associated with. 
	 * @return the BODY of the table.
	 * @see com.torvibex.toolx.htmltemplate.HTMLResultSet#getTable(java.lang.String, boolean, int)
	 */
	public HTMLBlock getTableBody(String tagName)
	{
		if (tagName == null || tagName.length() == 0)
		{
			throw new IllegalArgumentException("The blockName argument cannot be null!");
		}
		else
		{
			// Only the tr rows, with no enclosing table; an empty result set gives an empty body.
			return new HTMLBlock(tagName, this.rows);
		}
	}

	/**
	 * Get the table from a <code>java.sql.ResultSet</code>.
	 *
	 * @param tagName the block name which the contents of the table should be associated with.
	 * @param border if {@code true} then specify a border around the table.
	 * @param thickness the thickness of the table border.
	 * @return the table.
	 */
	public HTMLBlock getTable(String tagName, boolean border, int thickness)
	{
		if (tagName == null || tagName.length() == 0)
		{
			throw new IllegalArgumentException("The blockName argument cannot be null!");
		}
		else
		{
			StringBuffer tableBlock = new StringBuffer();
			if (border)
			{
				// thickness is written only when border is true; an empty result set still gives
				// "<table></table>".
				tableBlock.append("<table border=\"" + thickness + "\">");
			}
			else
			{
				tableBlock.append("<table>");
			}
			tableBlock.append(this.rows).append("</table>");
			return new HTMLBlock(tagName, tableBlock.toString());
		}
	}

	/**
	 *  Get the table without a border from a <code>java.sql.ResultSet</code>.
	 *  Equivalent to calling <code>getTable(tagName, false, 0)</code>.
	 * @param tagName the block name which the contents of the table should be associated with.
	 * @return the table.
	 * @see com.torvibex.toolx.htmltemplate.HTMLResultSet#getTable(java.lang.String, boolean, int)
	 */
	public HTMLBlock getTable(String tagName)
	{
		if (tagName == null || tagName.length() == 0)
		{
			throw new IllegalArgumentException("The blockName argument cannot be null!");
		}
		else
		{
			return getTable(tagName, false, 0);
		}
	}
	
	/**
	 * Results as HTML table rows.
	 * @return a results string.
	 */
	public String toString() {
		return this.rows;
	}

	/**
	 * Each character is escaped in one pass, so existing entities are escaped again: "Tom &
	 * Jerry's" becomes "Tom &amp; Jerry&#39;s" and "&lt;" becomes "&amp;lt;".
	 */
	static String escapeHtml(String text)
	{
		if (text == null)
		{
			return null;
		}
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
}
