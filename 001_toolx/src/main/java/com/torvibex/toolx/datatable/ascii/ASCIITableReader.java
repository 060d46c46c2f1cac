package com.torvibex.toolx.datatable.ascii;

import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Reader for ASCII tables organized in records and fields. A record is terminated
 * by a line break and fields within a record are separated by a field separator, for
 * example tab or comma. Special characters can be escaped with a backslash.
 * This reader returns the table as an array of records.
 */
public final class ASCIITableReader {
    /**
     * Consumes one record, starting at byte c. It returns the first byte after the record's line
     * break run, or a negative value at end of input. field and record carry state between the
     * bytes of a record.
     */
    private static int readCharacter(int c, InputStream is, String name, int separator, StringBuffer field, ArrayList<String> record, ArrayList<String[]> fileContent, Charset encoding) throws IOException {
        while (true) {
            int nc;
            // Byte 92 escapes the next byte. 110, 114 and 116 become 10, 13 and 9, and 92 or the
            // separator are kept literally. Any other byte, or end of input, throws.
            if (c == 92) {
                nc = is.read();
                if (nc < 0) {
                    throw new RuntimeException("ASCIITableReader : ASCII table \'" + name + "\' cannot " + "end with a single \'\'");
                } else {
                    if (nc == 110) {
                        nc = 10;
                    } else if (nc == 114) {
                        nc = 13;
                    } else if (nc == 116) {
                        nc = 9;
                    } else if (nc != 92 && nc != separator) {
                        throw new RuntimeException("ASCIITableReader : Invalid escape character \'" + (char) nc + "\' (#" + nc + ") in ASCII table \'" + name + "\'");
                    }

                    field.append((char) nc);
                }
            } else if (c == separator) {
                record.add(field.toString());
                field.setLength(0);
            } else {
                // End of input also closes the record, so a last line without a break is kept. A
                // run of 10 and 13 bytes counts as one break, so blank lines give no rows. A break
                // at the very start of the input gives a row with one empty field.
                if (c < 0 || c == 10 || c == 13) {
                    // skip any further line break characters
                    while (c >= 0 && (c == 10 || c == 13)) {
                        c = is.read();
                    }

                    // The last field is added even when it is empty, so a trailing separator gives
                    // an empty last field and record is never empty here.
                    record.add(field.toString());
                    field.setLength(0);
                    if (record.size() > 0) {
                        if (encoding == null) {
                            String[] row = record.toArray(new String[0]);
                            fileContent.add(row);
                        } else {
                            ArrayList nr = new ArrayList();

                            for (String s : record) {
                                // With an encoding, the raw bytes of each field are decoded in that
                                // charset before it is stored.
                                String ns = new String(s.getBytes(StandardCharsets.ISO_8859_1), encoding);
                                nr.add(ns);
                            }

                            String[] row = (String[]) nr.toArray(new String[nr.size()]);
                            fileContent.add(row);
                        }

                        record.clear();
                    }
                    return c;
                }

                // Without an encoding, control bytes and bytes above 127 are dropped. With an
                // encoding every byte is kept so that it can be decoded later.
                if (encoding == null && (c < 32 || c > 127)) {
                    Message.print("ASCIITableReader", "Ignoring invalid character #" + c + " in ASCII table \'" + name + "\'");
                } else {
                    field.append((char) c);
                }
            }

            c = is.read();
        }
    }

    public static String[][] read(InputStream is, String name, byte separator) throws IOException {
        return read(is, name, separator, null);
    }

    public static String[][] read(InputStream is, String name, byte separator, Charset encoding) throws IOException {
        ArrayList<String[]> fileContent = new ArrayList(256);
        StringBuffer field = new StringBuffer(100);
        ArrayList<String> record = new ArrayList(25);
        int nc = is.read();

        // The separator is masked to 0..255 so it compares with the unsigned values that read
        // returns; a negative byte would never match otherwise. Each call reads one record.
        for (int separatorInt = separator & 255; nc >= 0; nc = readCharacter(nc, is, name, separatorInt, field, record, fileContent, encoding)) {
            ;
        }

        return fileContent.toArray(new String[0][]);
    }

    public static String[][] readFile(String filename, byte separator) throws Exception {
        return readFile(filename, separator, null);
    }

    public static String[][] readFile(String filename, byte separator, Charset encoding) throws Exception {
        BufferedInputStream bis = new BufferedInputStream(FileSystem.openInputStream(filename), 4096);
        try {
            String[][] fileContent = read(bis, filename, separator, encoding);
            return fileContent;
        } finally {
            bis.close();
        }
    }
}
