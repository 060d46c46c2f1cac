/*
 * Turns table names into ASCIIFile instances. A name with an ASCII: prefix in any case loses the
 * prefix, and a name ending in .txt or .csv is used as the path as it is. Opening detects the
 * format from the file, while create writes a new header with fixed settings.
 */
package com.torvibex.toolx.datatable.ascii;

import com.torvibex.tool.table.ColumnDefinition;
import com.torvibex.tool.table.I_Table;
import com.torvibex.tool.table.I_TableFactory;

import java.io.File;

/**
 * This class builds ASCIIFile objects. The name of the resource is the name
 * of the file, either prefixed with the "ASCII:" key or ending in ".txt" or
 * ".csv". This class can open existing files or create new ones.
 */
public class ASCIIFileFactory implements I_TableFactory {
    public static final String PREFIX = "ASCII:";

    /**
     * For example, ascii:data.dat gives data.dat. Null means the name is not accepted, and the
     * other methods pass it on unchecked, so callers check accepts first.
     */
    private static String stripPrefix(String name) {
        String u = name.toUpperCase();
        if (u.startsWith(PREFIX)) {
            return name.substring(PREFIX.length());
        } else if (u.endsWith(".TXT")) {
            return name;
        } else if (u.endsWith(".CSV")) {
            return name;
        } else {
            return null;
        }
    }

    public boolean accepts(String name) {
        String newName = stripPrefix(name);
        if (newName != null) {
            return true;
        }
        return false;
    }

    public boolean exists(String name) throws Exception {
        String fileName = stripPrefix(name);
        File f = new File(fileName);
        return f.exists();
    }

    public I_Table open(String name) throws Exception {
        String fileName = stripPrefix(name);
        return new ASCIIFile(fileName, null, null, null, null);
    }

    /**
     * The file's header is still parsed and its first line is still skipped by query; only the
     * column definitions are replaced.
     */
    public I_Table open(String name, ColumnDefinition[] columns) throws Exception {
        String fileName = stripPrefix(name);
		ASCIIFile tf = new ASCIIFile(fileName, null, null, null, null);
		tf.setFields(columns);
		return tf;
    }

    public void drop(String name) throws Exception {
        String fileName = stripPrefix(name);
        File f = new File(fileName);
        // A file that is already missing is not an error.
        if (!f.delete() && f.exists()) {
            throw new RuntimeException("ASCIIFileFactory : Unable to delete file '" + fileName + "'");
        }
    }

    public I_Table create(String name, ColumnDefinition[] columns) throws Exception {
        String fileName = stripPrefix(name);
        // Mode 10 is LINEBREAK_DOS, so the header ends with bytes 13 and 10. This tab separator
        // differs from the default that openWriteDataTable uses.
        return ASCIIFile.createTable(fileName, (byte) '\t', (byte) 0, columns, 10);
    }
}
