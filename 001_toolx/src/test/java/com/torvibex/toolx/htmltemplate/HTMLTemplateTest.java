/*
 * Fills an HTML template whose markers are comments of the form <!--!name!-->. It holds plain
 * tags, a repeated row block, a switch, a date, an editable field and a table built from a JDBC
 * row set. The test compares the exact output, in which every marker is gone. Each element is
 * built on the block from getBodyAsBlock and put back under the same name with replaceElement.
 * Missing tags and blocks must throw their own exceptions. The second test fills a date in a quiet
 * template built from a StringBuffer.
 */
package com.torvibex.toolx.htmltemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torvibex.tool.start.Start;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Types;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An HTML template file filled with tags, repeated blocks and the HTML elements. */
class HTMLTemplateTest {
    @TempDir
    Path dir;

    @BeforeAll
    static void init() {
        Start.init(new String[0]);
    }

    @Test
    void fillsATemplate() throws Exception {
        Path file = dir.resolve("page.html");
        // Inside the switch, each case is a named block. The date holds day, month and year tags,
        // and the editable field holds a static block and an editable block. The table block
        // starts empty.
        Files.writeString(file, "<h1><!--!title!--></h1><ul><!--!BLOCK_START_row!--><li><!--!name!-->=<!--!count!--></li><!--!BLOCK_END_row!--></ul>"
            + "<!--!SWITCH_START_state!--><!--!BLOCK_START_case_1!-->closed<!--!BLOCK_END_case_1!-->"
            + "<!--!BLOCK_START_case_2!-->open <!--!who!--><!--!BLOCK_END_case_2!--><!--!SWITCH_END_state!-->|"
            + "<!--!DATE_START_when!--><!--!day!-->.<!--!month!-->.<!--!year!--><!--!DATE_END_when!-->|"
            + "<!--!EDITABLE_FIELD_START_note!--><!--!BLOCK_START_static_field!--><b><!--!value!--></b><!--!BLOCK_END_static_field!-->"
            + "<!--!BLOCK_START_editable_field!--><input value=\"<!--!value!-->\"><!--!BLOCK_END_editable_field!--><!--!EDITABLE_FIELD_END_note!-->|"
            + "<!--!BLOCK_START_table!--><!--!BLOCK_END_table!-->");
        HTMLTemplate template = new HTMLTemplate(file.toString());
        template.replaceTag("title", "Stock");
        HTMLBlock row = template.getBlock("row");
        HTMLBlockList rows = new HTMLBlockList();
        for (String[] v : new String[][] {{"a", "1"}, {"b", "2"}}) {
            // Each row fills a clone, so the block read from the template keeps its tags for the
            // next copy.
            HTMLBlock r = (HTMLBlock) row.clone();
            r.replaceTag("name", v[0]);
            // An int value is written out as its decimal digits.
            r.replaceTag("count", Integer.parseInt(v[1]));
            rows.add(r);
        }
        // The copies replace the single block in list order, giving "a=1" then "b=2".
        template.replaceBlock("row", rows);
        HTMLSwitch state = new HTMLSwitch("state", template.getBodyAsBlock());
        // Case 2 keeps "open <who>" and drops "closed".
        state.setCase(HTMLSwitch.CASE_2);
        state.replaceTag("who", "all");
        template.replaceElement("state", state);
        HTMLDate date = new HTMLDate("when", template.getBodyAsBlock());
        // The values fill the day, month and year tags in the template's own order, giving
        // "24.12.2024".
        date.setDay(24);
        date.setMonth(12);
        date.setYear(2024);
        template.replaceElement("when", date);
        HTMLEditableField note = new HTMLEditableField("note", template.getBodyAsBlock());
        // Editable selects the input block, so the output is <input value="x"> rather than
        // <b>x</b>.
        note.setEditable(true);
        note.setValue("x");
        template.replaceElement("note", note);

        // One row of two columns. The metadata must be set before the row is inserted.
        CachedRowSet rs = RowSetProvider.newFactory().createCachedRowSet();
        RowSetMetaDataImpl meta = new RowSetMetaDataImpl();
        meta.setColumnCount(2);
        meta.setColumnType(1, Types.VARCHAR);
        meta.setColumnType(2, Types.INTEGER);
        rs.setMetaData(meta);
        rs.moveToInsertRow();
        // "<x>" must come out escaped as "&lt;x&gt;" in the table cell.
        rs.updateString(1, "<x>");
        rs.updateInt(2, 7);
        rs.insertRow();
        rs.moveToCurrentRow();
        // Puts the cursor before the inserted row so that reading starts with it.
        rs.beforeFirst();
        template.replaceBlock("table", new HTMLResultSet(rs).getTable("table"));

        // No marker survives, and the empty table block becomes one <table> with one <tr> per row.
        assertEquals("<h1>Stock</h1><ul><li>a=1</li><li>b=2</li></ul>open all|24.12.2024|<input value=\"x\">|"
            + "<table><tr><td>&lt;x&gt;</td><td>7</td></tr></table>", template.toString());
        // Unknown names must throw rather than be ignored.
        assertThrows(TagNotFoundException.class, () -> template.replaceTag("missing", "x"));
        assertThrows(BlockNotFoundException.class, () -> template.getBlock("missing"));
    }

    /** A quiet template finds an element's block by the element's own markers. */
    @Test
    void quietTemplateFindsElementBlocks() {
        HTMLTemplate template = new HTMLTemplate(new StringBuffer("<!--!DATE_START_when!--><!--!day!-->.<!--!month!-->.<!--!year!--><!--!DATE_END_when!-->"));
        template.setQuiet(true);
        HTMLDate date = new HTMLDate("when", template.getBodyAsBlock());
        date.setDay(1);
        date.setMonth(2);
        date.setYear(2025);
        // Day and month are written without leading zeros, giving "1.2.2025".
        template.replaceElement("when", date);
        assertEquals("1.2.2025", template.toString());
    }
}
