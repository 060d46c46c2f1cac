/*
 * Reads and writes delimited text records in a file as a table. The constructor samples up to ten
 * non-empty lines and uses them to detect any separator, quote byte or line break mode that was
 * not given. When no columns are given, it also parses the first line into column names, and that
 * choice makes queries skip the first line. Each call to query reads the whole file again: it
 * splits every line with parseRecord, converts each field by its column type, filters, projects
 * and optionally sorts the records into a buffered result. Each insert writes one separated line;
 * removal and update throw. The growable line buffer is instance state that sampling and queries
 * share, so two queries on one instance must not run at the same time.
 */
package com.torvibex.toolx.datatable.ascii;

import com.torvibex.tool.Dates;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.io.TrackedFileOutputStream;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.pattern.Pattern;
import com.torvibex.tool.resource.Resource;
import com.torvibex.tool.resource.ext.FileResource;
import com.torvibex.tool.table.ColumnDefinition;
import com.torvibex.tool.table.ColumnFilter;
import com.torvibex.tool.table.I_QueryResult;
import com.torvibex.tool.table.I_Table;
import com.torvibex.tool.table.RecordList;
import com.torvibex.tool.table.RowFilter;
import com.torvibex.toolx.datatable.BufferedQueryResult;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * A table with the data stored in an ASCII file. The information in the
 * ASCII file is organised in records and fields. The file begins with an optional
 * header listing the names of the fields of the records. The list of fields is
 * terminated by a line break. The header is followed by any number of records, each
 * terminated with a line break.
 */
public class ASCIIFile implements I_Table {
    /**
     * These line break modes are codes, not byte values; insert and createTable turn them into the
     * bytes 13 10, 10 or 13. The DOS code 10 equals the byte that UNIX mode writes, so never pass
     * a raw break byte here.
     */
    public static final int LINEBREAK_DOS = 10;
    public static final int LINEBREAK_UNIX = 20;
    public static final int LINEBREAK_MAC = 30;
    public static final int DEFAULT_LINEBREAK = LINEBREAK_DOS;
    /**
     * Used when the first line contains no candidate separator or the file is empty; it is the
     * second entry of the separators table.
     */
    public static final byte DEFAULT_SEPARATOR = 59;
    /**
     * A quote value of 0 turns off quote stripping in parseHeader and parseRecord.
     */
    public static final byte DEFAULT_QUOTE = 0;
    /**
     * Candidate separators in priority order: detectSeparator takes the first candidate that
     * occurs anywhere in the first line, not the most frequent one.
     */
    private static byte[] separators = new byte[]{9, 59, 44, 32};
    /**
     * Candidate quote bytes, tried in this order by detectQuote.
     */
    private static byte[] quotes = new byte[]{34, 39};
    private Resource resource;
    private byte separator;
    /**
     * Used only when reading; insert never writes quotes around values.
     */
    private byte quote;
    /**
     * The order of this array sets the field positions in each line. Record arrays and the indexes
     * returned by indexOfColumn refer to this order.
     */
    private ColumnDefinition[] columns;
    private int lineBreak;
    /**
     * When true, query drops the first line it reads instead of parsing it as a record.
     */
    protected boolean firstLineContainsFieldNames;
    /**
     * Reused across calls and only ever doubled in size, so it keeps the largest line seen so far.
     */
    private byte[] buffer;

    /**
     * The path is wrapped in a FileResource. A null argument means that setting is detected from
     * the file.
     */
    public ASCIIFile(String path, Byte separator, Byte quote, ColumnDefinition[] fields, Integer lineBreak) throws Exception {
        this(new FileResource(path), separator, quote, fields, lineBreak);
    }

    public ASCIIFile(Resource resource, Byte separator, Byte quote, ColumnDefinition[] fields, Integer lineBreak) throws Exception {
        this.resource = resource;
        // The resource must be readable even when every setting is given, because sampling always
        // runs first and throws otherwise.
        List<byte[]> sampleLines = this.readSampleLines(10);
        int firstLineLength = sampleLines.size();
        byte[] firstLine = firstLineLength > 0 ? sampleLines.get(0) : null;
        // The separator is fixed before the quote because detectQuote ignores separator bytes.
        // Both must be set before parseHeader splits the header.
        if (separator == null) {
            this.separator = detectSeparator(firstLine);
        } else {
            this.separator = separator.byteValue();
        }

        if (quote == null) {
            this.quote = this.detectQuote(firstLine);
        } else {
            this.quote = quote.byteValue();
        }

        if (lineBreak == null) {
            if (firstLine != null) {
                // Sample lines have their break bytes removed, so the break is read from the file.
                lineBreak = this.detectLineBreak();
            } else {
                lineBreak = DEFAULT_LINEBREAK;
            }

            this.lineBreak = lineBreak;
        } else {
            this.lineBreak = lineBreak.intValue();
        }

        // Without columns the first sampled line is the header, so this path needs the file to
        // hold at least one non-empty line.
        if (fields == null) {
            this.firstLineContainsFieldNames = true;
            this.columns = this.parseHeader(firstLine);
        } else {
            this.columns = fields;
        }

    }

    /**
     * Leaves firstLineContainsFieldNames unchanged, so a header that was parsed earlier is still
     * skipped by query.
     */
    public void setFields(ColumnDefinition[] fields) {
        this.columns = fields;
    }

    /**
     * Any value other than the three mode codes gives the unknown label.
     */
    public static String describeLineBreak(int linebreak) {
        return linebreak == LINEBREAK_MAC ? "MAC" : (linebreak == LINEBREAK_UNIX ? "UNIX" : (linebreak == LINEBREAK_DOS ? "DOS" : "Unknown linebreak mode"));
    }

    /**
     * Writes only the header line: field names joined by the separator, ended with the break for
     * the given mode. It then reopens the file with the given fields, skipping that header line in queries. Each name char is cast to a
     * byte, so only its low eight bits are written.
     */
    public static ASCIIFile createTable(String filename, byte separator, byte quote, ColumnDefinition[] fields, int lineBreak) throws Exception {
        OutputStream outputStream = FileSystem.openOutputStream(filename);
        BufferedOutputStream bis = new BufferedOutputStream(outputStream, 128);

        for (int i = 0; i < fields.length; ++i) {
            if (i > 0) {
                bis.write(separator);
            }

            ColumnDefinition ef = fields[i];
            String name = ef.getName();
            int namelen = name.length();

            for (int j = 0; j < namelen; ++j) {
                bis.write((byte) name.charAt(j));
            }
        }

        // A mode other than the three codes writes no break at all.
        if (lineBreak == LINEBREAK_UNIX) {
            bis.write(10);
        } else if (lineBreak == LINEBREAK_MAC) {
            bis.write(13);
        } else if (lineBreak == LINEBREAK_DOS) {
            bis.write(13);
            bis.write(10);
        }

        bis.flush();
        bis.close();
        // The constructor samples the file just written, so the new header must be readable back.
        // The flag is set here because the constructor leaves it false when fields are passed in.
        ASCIIFile table = new ASCIIFile(filename, separator, quote, fields, lineBreak);
        table.firstLineContainsFieldNames = true;
        return table;
    }

    /**
     * Collects lines with their break bytes removed. Because a run of 13 and 10 bytes counts as
     * one break, empty lines are never collected. Sampling stops after ten lines or at end of
     * input, and each line is copied out of the shared buffer before the next line overwrites it.
     */
    private List<byte[]> readSampleLines(int numLines) throws Exception {
        if (!this.resource.canInput()) {
            throw new RuntimeException("ASCIIFile : Unable to read file '" + this.resource.getLocation() + "'");
        } else {
            if (this.buffer == null) {
                this.buffer = new byte[1024];
            }

            BufferedInputStream bis = new BufferedInputStream(this.resource.getInputStream(), 128);
            List<byte[]> lines = new ArrayList<>();
            boolean endOfFile = false;

            while (lines.size() < 10) {
                int length = 0;

                while (true) {
                    int nextValue = bis.read();
                    if (nextValue < 0) {
                        endOfFile = true;
                        break;
                    }

                    if (nextValue != 10 && nextValue != 13) {
                        // When the buffer is full it doubles and keeps the old bytes; for example,
                        // the 1025th byte grows it from 1024 to 2048.
                        if (length == this.buffer.length) {
                            byte[] newBuffer = this.buffer;
                            this.buffer = new byte[this.buffer.length << 1];
                            System.arraycopy(newBuffer, 0, this.buffer, 0, newBuffer.length);
                        }

                        this.buffer[length++] = (byte) nextValue;
                        continue;
                    }

                    // skip any further line break characters
                    while (true) {
                        // mark(1) lets the first byte that is not a break be pushed back with
                        // reset, so that byte starts the next line.
                        bis.mark(1);
                        if ((nextValue = bis.read()) < 0) {
                            endOfFile = true;
                            break;
                        }

                        if (nextValue != 10 && nextValue != 13) {
                            bis.reset();
                            break;
                        }
                    }
                    break;
                }

                // A last line without a trailing break is still kept; an empty read at end of
                // input ends sampling.
                if (length == 0 && endOfFile) {
                    break;
                }

                if (length != 0) {
                    lines.add(Arrays.copyOf(this.buffer, length));
                    if (endOfFile) {
                        break;
                    }
                }
            }

            bis.close();
            return lines;
        }
    }

    /**
     * Returns the mode of the first line break in the file, or the default mode when there is none.
     */
    private int detectLineBreak() throws Exception {
        BufferedInputStream bis = new BufferedInputStream(this.resource.getInputStream(), 128);
        try {
            int b;
            while ((b = bis.read()) >= 0) {
                if (b == 13) {
                    // A 13 followed by 10 is DOS and a lone 13 is MAC. The byte read after 13 is
                    // lost, which is harmless because the stream is closed right after.
                    return bis.read() == 10 ? LINEBREAK_DOS : LINEBREAK_MAC;
                }
                if (b == 10) {
                    return LINEBREAK_UNIX;
                }
            }
            return DEFAULT_LINEBREAK;
        } finally {
            bis.close();
        }
    }

    /**
     * For example, if the line holds both the second and the third table entries, the second is
     * chosen even when the third occurs more often.
     */
    private static byte detectSeparator(byte[] line) {
        if (line == null) {
            return DEFAULT_SEPARATOR;
        } else {
            byte[] sepList = separators;
            int sepCount = sepList.length;

            for (int sepIndex = 0; sepIndex < sepCount; ++sepIndex) {
                byte sep = sepList[sepIndex];

                for (int i = 0; i < line.length; ++i) {
                    if (line[i] == sep) {
                        return sep;
                    }
                }
            }

            return DEFAULT_SEPARATOR;
        }
    }

    /**
     * Drops separator bytes, then checks whether what remains starts and ends with the same
     * candidate. With quote q and separator s, the header qaqsqbq becomes qaqqbq, which starts and
     * ends with q, so q is returned. Only the first and last bytes are checked, and 0 means no
     * quote.
     */
    private byte detectQuote(byte[] line) {
        if (line == null) {
            return 0;
        } else {
            String s = "";

            byte q;
            for (int i = 0; i < line.length; ++i) {
                if (line[i] != this.separator) {
                    s = s + (char) line[i];
                }
            }

            if (s.length() > 0) {
                byte[] quoteList;
                int quoteCount = (quoteList = quotes).length;

                for (int j = 0; j < quoteCount; ++j) {
                    q = quoteList[j];
                    if (s.charAt(0) == q && s.charAt(s.length() - 1) == q) {
                        return q;
                    }
                }
            }

            return 0;
        }
    }

    /**
     * Splits on the separator, strips a quote pair when the name is longer than two chars, and
     * names each empty field by its position, so an empty second name becomes Column2. Every
     * column gets type 8, which convertValue keeps as a String.
     */
    private ColumnDefinition[] parseHeader(byte[] hdr) {
        ArrayList names = new ArrayList();
        int lineLength = hdr.length;
        int startPos = 0;

        while (true) {
            int pos;
            for (pos = startPos; pos < lineLength && hdr[pos] != this.separator; ++pos) {
                ;
            }

            char[] name = new char[pos - startPos];

            for (int buffer = 0; buffer < name.length; ++buffer) {
                // The & 255 turns each byte into one char between 0 and 255.
                name[buffer] = (char) (hdr[startPos + buffer] & 255);
            }

            String columnName = new String(name);
            if (this.quote != 0 && columnName.length() > 2 && columnName.charAt(0) == this.quote && columnName.charAt(columnName.length() - 1) == this.quote) {
                columnName = columnName.substring(1, columnName.length() - 1);
            }

            if (columnName.length() == 0) {
                columnName = "Column" + (names.size() + 1);
                Message.printWarning("ASCIIFile", "Found column with empty name, using name '" + columnName + "'.");
            }

            names.add(columnName);
            // With separator 32, a run of separators counts as one, so a, three separators and b
            // give two names. Any other separator ends one field each, so two in a row give an
            // empty name.
            if (this.separator == 32) {
                while (pos < lineLength && hdr[pos] == this.separator) {
                    ++pos;
                }
            } else {
                ++pos;
            }

            // A trailing separator ends parsing without adding an empty column: for a then one
            // separator, pos reaches the line length and the loop stops.
            if (pos >= lineLength) {
                break;
            }

            startPos = pos;
        }

        ColumnDefinition[] definitions = new ColumnDefinition[names.size()];

        for (int i = 0; i < definitions.length; ++i) {
            definitions[i] = new ColumnDefinition((String) names.get(i), 8, 100);
        }

        return definitions;
    }

    /**
     * The table name is the resource location.
     */
    public String getTableName() {
        return this.resource.getLocation();
    }

    public void removeAll() throws Exception {
        throw new RuntimeException("ASCIIFile : Not yet implemented");
    }

    public void remove(RowFilter f) throws Exception {
        throw new RuntimeException("ASCIIFile : Not yet implemented");
    }

    /**
     * Each value is written as its toString text, with null as an empty field, and is neither
     * quoted nor escaped. Each char is cast to a byte, so only its low eight bits are kept, and
     * the stream is opened and closed on every call.
     */
    public void insert(Object[] data) throws Exception {
        String filename = this.resource.getLocation();
        TrackedFileOutputStream outputStream = new TrackedFileOutputStream(filename, true);
        BufferedOutputStream bis = new BufferedOutputStream(outputStream, 128);

        for (int i = 0; i < data.length; ++i) {
            if (i > 0) {
                bis.write(this.separator);
            }

            Object o = data[i];
            String s;
            if (o == null) {
                s = "";
            } else if (o instanceof String) {
                s = (String) o;
            } else {
                s = o.toString();
            }

            int nb = s.length();

            for (int j = 0; j < nb; ++j) {
                bis.write((byte) s.charAt(j));
            }
        }

        if (this.lineBreak == LINEBREAK_UNIX) {
            bis.write(10);
        } else if (this.lineBreak == LINEBREAK_MAC) {
            bis.write(13);
        } else if (this.lineBreak == LINEBREAK_DOS) {
            bis.write(13);
            bis.write(10);
        }

        bis.flush();
        bis.close();
    }

    /**
     * No prepared state is needed, so the id is null and insertPrepared ignores it.
     */
    public Object prepareInsert() throws Exception {
        return null;
    }

    public void insertPrepared(Object id, Object[] data) throws Exception {
        this.insert(data);
    }

    public void closeInsertPreparation(Object id) throws Exception {
    }

    /**
     * Field names match without regard to case and the first match wins. An absent name gives
     * null, which insert writes as an empty field.
     */
    private static Object lookupValue(String[] names, Object[] values, String fieldName) {
        for (int i = 0; i < names.length; ++i) {
            if (names[i].equalsIgnoreCase(fieldName)) {
                return values[i];
            }
        }

        return null;
    }

    /**
     * Puts the named values into column order: with columns A and B and names b then a, the value
     * for a is written first. Names that match no column are dropped, and the method always
     * returns null.
     */
    public Object[] insert2(String[] attNames, Object[] attValues, String[] primaryKeys) throws Exception {
        if (attNames.length != attValues.length) {
            throw new IllegalArgumentException("ASCIIFile : The number of names " + attNames.length + " does not match the number of values " + attValues.length);
        } else {
            ColumnDefinition[] fields = this.getColumnDefinitions();
            Object[] data = new Object[fields.length];

            for (int i = 0; i < fields.length; ++i) {
                data[i] = lookupValue(attNames, attValues, fields[i].getName());
            }

            this.insert(data);
            return null;
        }
    }

    /**
     * The returned pair must be passed as the id to insertPrepared2, which casts it back into
     * names and keys.
     */
    public Object prepareInsert2(String[] attNames, String[] primaryKeys) throws Exception {
        return new Object[]{attNames, primaryKeys};
    }

    public Object[] insertPrepared2(Object id, Object[] attValues) throws Exception {
        Object[] tmp = (Object[]) id;
        return this.insert2((String[]) tmp[0], attValues, (String[]) tmp[1]);
    }

    public void closeInsertPreparation2(Object id) throws Exception {
    }

    public void update(String[] attNames, Object[] attValues, RowFilter f) throws Exception {
        throw new RuntimeException("ASCIIFile : Not yet implemented");
    }

    /**
     * Returns the internal array itself, so changing its entries changes the table's columns.
     */
    @Override
	public ColumnDefinition[] getColumnDefinitions() throws Exception {
        return this.columns;
    }

    /**
     * Returns null when no column matches, whereas indexOfColumn throws.
     */
    public ColumnDefinition getColumnDefinition(String name) throws Exception {
        for (int i = 0; i < this.columns.length; ++i) {
            if (this.columns[i].getName().equalsIgnoreCase(name)) {
                return this.columns[i];
            }
        }

        return null;
    }

    /**
     * Supplies the value for empty or unparsable fields: zero of the matching numeric type for
     * types 2 to 7, the empty string for 8, the current time for 9 and 10, and null for any other
     * type.
     */
    private static Object defaultValue(int type) {
        switch (type) {
            case 2:
                return (byte) 0;
            case 3:
                return (short) 0;
            case 4:
                return 0;
            case 5:
                return (long) 0;
            case 6:
                return (float) 0;
            case 7:
                return (double) 0;
            case 8:
                return "";
            case 9:
                return new Date();
            case 10:
                return new Date();
            default:
                return null;
        }
    }

    /**
     * For example, 12 with type 4 gives Integer 12. The text abc with type 4 throws
     * NumberFormatException, which is a RuntimeException, so an error is printed and 0 is
     * returned.
     */
    private Object convertValue(String s, int type) throws Exception {
        if (s != null && s.length() != 0) {
            try {
                switch (type) {
                    case 2:
                        return new Byte(s);
                    case 3:
                        return new Short(s);
                    case 4:
                        return new Integer(s);
                    case 5:
                        return new Long(s);
                    case 6:
                        return new Float(s);
                    case 7:
                        return new Double(s);
                    case 8:
                        return s;
                    case 9:
                        return Dates.parseDate(s, new Date());
                    case 10:
                        return Dates.parseDateTime(s, new Date());
                    default:
                        return null;
                }
            } catch (RuntimeException e) {
                Message.printError("ASCIIFile", "Unable to convert value '" + s + "' to field type " + type);
                return defaultValue(type);
            }
        } else {
            return defaultValue(type);
        }
    }

    /**
     * Reads exactly one value per column from the start of the line: extra trailing fields are
     * ignored, and missing ones become empty text and so take their type's default. With columns
     * Integer, String and String and the fields 7 and qxq only, the record is 7, x and the empty
     * string.
     */
    private Object[] parseRecord(byte[] line, int lineLength) throws Exception {
        Object[] record = new Object[this.columns.length];
        int pos = 0;

        for (int i = 0; i < record.length; ++i) {
            int startPos;
            for (startPos = pos; pos < lineLength && line[pos] != this.separator; ++pos) {
                ;
            }

            char[] value = new char[pos - startPos];

            for (int buffer = 0; buffer < value.length; ++buffer) {
                value[buffer] = (char) (line[startPos + buffer] & 255);
            }

            String text = new String(value);
            if (this.quote != 0 && text.length() > 2 && text.charAt(0) == this.quote && text.charAt(text.length() - 1) == this.quote) {
                text = text.substring(1, text.length() - 1);
            }

            record[i] = this.convertValue(text, this.columns[i].getType());
            if (this.separator == 32) {
                while (pos < lineLength && line[pos] == this.separator) {
                    ++pos;
                }
            } else {
                ++pos;
            }
        }

        return record;
    }

    /**
     * Throws with the file location, so an unknown column named in a filter or column list fails
     * before any line is read.
     */
    private int indexOfColumn(String columnName) {
        int ncol = this.columns.length;

        for (int i = 0; i < ncol; ++i) {
            String name = this.columns[i].getName();
            if (name.equalsIgnoreCase(columnName)) {
                return i;
            }
        }

        throw new RuntimeException("ASCIIFile : Unable to find field name '" + columnName + "' in file '" + this.resource.getLocation() + "'");
    }

    /**
     * Copies the values in the order of the requested column indexes, so a column may repeat.
     */
    private static Object[] selectValues(Object[] row, int[] columns) throws Exception {
        Object[] selected = new Object[columns.length];

        for (int i = 0; i < selected.length; ++i) {
            selected[i] = row[columns[i]];
        }

        return selected;
    }

    /**
     * Every restriction must match, and within one restriction any allowed pattern is enough. The
     * converted value is compared through toString, so Integer 7 is matched as 7. A null value
     * never matches, and null patterns are skipped.
     */
    private boolean matchesFilter(Object[] row, RowFilter f, int[] restrictedColumns) throws Exception {
        if (restrictedColumns == null) {
            return true;
        } else {
            int nFilter = f.getRestrictionCount();

            for (int iFilter = 0; iFilter < nFilter; ++iFilter) {
                Object value = row[restrictedColumns[iFilter]];
                Object[] patterns = f.getRestriction(iFilter).getAllowedValues();
                boolean matches = false;
                Object value2 = value;
                if (value != null) {
                    for (Object pattern : patterns) {
                        if (pattern != null && Pattern.matches(value2.toString(), pattern.toString())) {
                            matches = true;
                            break;
                        }
                    }
                }

                if (!matches) {
                    return false;
                }
            }

            return true;
        }
    }

    @Override
	public I_QueryResult query(int sessionId, ColumnFilter cf, RowFilter f, int[] sortColumns) throws Exception {
        int i;
        int[] targetColumns;
        // Column names are resolved to indexes before the file is opened.
        if (cf == null) {
            targetColumns = new int[this.columns.length];

            for (i = 0; i < targetColumns.length; ++i) {
                targetColumns[i] = i;
            }
        } else {
            targetColumns = new int[cf.getColumnNameCount()];

            for (i = 0; i < targetColumns.length; ++i) {
                targetColumns[i] = this.indexOfColumn(cf.getColumnName(i));
            }
        }

        int[] restrictedColumns;
        if (f == null) {
            restrictedColumns = null;
        } else {
            // Restriction indexes point into the full column list, because filtering runs on the
            // whole record before projection.
            restrictedColumns = new int[f.getRestrictionCount()];

            for (i = 0; i < restrictedColumns.length; ++i) {
                restrictedColumns[i] = this.indexOfColumn(f.getRestriction(i).getColumnName());
            }
        }

        BufferedInputStream bis = new BufferedInputStream(this.resource.getInputStream(), 16384);
        ColumnDefinition[] fields = new ColumnDefinition[targetColumns.length];

        for (i = 0; i < targetColumns.length; ++i) {
            fields[i] = this.columns[targetColumns[i]];
        }

        BufferedQueryResult result = new BufferedQueryResult(fields, new RecordList());
        if (this.buffer == null) {
            this.buffer = new byte[1024];
        }

        boolean firstLine = true;
        boolean endOfFile = false;

        while (true) {
            int length = 0;

            while (true) {
                int nextValue = bis.read();
                if (nextValue < 0) {
                    endOfFile = true;
                    break;
                }

                if (nextValue != 10 && nextValue != 13) {
                    if (length == this.buffer.length) {
                        byte[] newBuffer = this.buffer;
                        this.buffer = new byte[this.buffer.length << 1];
                        System.arraycopy(newBuffer, 0, this.buffer, 0, newBuffer.length);
                    }

                    this.buffer[length] = (byte) nextValue;
                    ++length;
                    continue;
                }

                // skip any further line break characters
                while (true) {
                    bis.mark(1);
                    if ((nextValue = bis.read()) < 0) {
                        endOfFile = true;
                        break;
                    }

                    if (nextValue != 10 && nextValue != 13) {
                        bis.reset();
                        break;
                    }
                }
                break;
            }

            // The first line is consumed here even when it is not a header, so the header flag
            // only ever drops this one line.
            if (firstLine) {
                firstLine = false;
                if (this.firstLineContainsFieldNames) {
                    continue;
                }
            }

            // An empty read before end of input is skipped; at end of input it ends the loop.
            if (length == 0) {
                if (!endOfFile) {
                    continue;
                }
            } else {
                // A filtered-out record at end of input continues the loop; the next read then
                // returns end of input with length 0 and stops.
                Object[] record = this.parseRecord(this.buffer, length);
                if (!this.matchesFilter(record, f, restrictedColumns)) {
                    continue;
                }

                result.addRecord(cf == null ? record : selectValues(record, targetColumns), sessionId);
                if (!endOfFile) {
                    continue;
                }
            }

            break;
        }

        bis.close();
        // Sorting runs after all records are collected, on the result's record list.
        if (sortColumns != null) {
            result.getRecordList().sort(sortColumns);
        }

        return result;
    }

    /**
     * No index is kept; false reports that nothing was created.
     */
    public boolean createIndex(String indexName, String[] columns) throws Exception {
        return false;
    }

    public boolean dropIndex(String indexName) throws Exception {
        return false;
    }

    /**
     * Nothing to release, since each method opens and closes its own stream.
     */
    public void close() throws Exception {
    }

    /**
     * Separator, quote and line break are detected from the file; with null columns, the header
     * supplies them.
     */
    public static I_Table openReadDataTable(String name, ColumnDefinition[] columns) throws Exception {
        return new ASCIIFile(name, null, null, columns, null);
    }

    /**
     * Writes a header with the default separator, quote 0 and DOS breaks, then reopens the file
     * through createTable.
     */
    public static I_Table openWriteDataTable(String name, ColumnDefinition[] columns) throws Exception {
        return createTable(name, DEFAULT_SEPARATOR, DEFAULT_QUOTE, columns, LINEBREAK_DOS);
    }
}
