package com.torvibex.toolx.datatable.xlsx;

import com.torvibex.tool.table.ColumnDefinition;
import com.torvibex.tool.table.I_Table;
import com.torvibex.tool.table.I_TableFactory;

import java.io.File;

/**
 * Factory that creates XLSX based I_Table instances.
 */
public class XLSXTableFactory implements I_TableFactory {
    /**
     * The XLSX identifier string (XLSX).
     */
    public static final String PREFIX = "XLSX:";

    /**
     * Try to extract a XLSX file path from the specified URL. If the URL does not look like a XLSX file URL, the returned value is null.
     * @param url The URL to test. If the URL starts with the PREFIX, anything following the PREFIX will be considered to be a file path. The URL may also refer directly to a XLSX file.
     * @return The file path corresponding to a XLSX file or null.
     */
    private static String extractFilePath(String url) {
        // url must not be null. Only the prefix and extension tests ignore case; the returned path
        // keeps its original case, e.g. "xlsx:/data/a.xlsx" gives "/data/a.xlsx" and
        // "/data/A.XLSX" is returned unchanged.
        String testString = url.toUpperCase();
        // The prefix is checked first, so "XLSX:" followed by any path is accepted even without
        // the .xlsx extension.
        if(testString.startsWith(PREFIX)) {
            return url.substring(PREFIX.length());
        } else if(testString.endsWith(".XLSX")) {
            return url;
        }
        return null;
    }

    /**
     * Try to extract a XLSX file path from the specified URL.
     * @param url The URL containing a file path and possibly a subsequent resource address.
     * @return True if the URL is accepted as a XLSX file by the factory.
     */
    @Override
    public boolean accepts(String url) {
        String fileName = extractFilePath(url);
        if(fileName != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean exists(String dataSourceId) throws Exception {
        String filePath = extractFilePath(dataSourceId);
        // dataSourceId must be one that accepts() returns true for; otherwise filePath is null
        // here.
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * Open the table linked with the specified data source ID.
     * @param dataSourceId The XLSX file path or URL.
     * @return The table linked with the XLSX file.
     */
    @Override
    public I_Table open(String dataSourceId) throws Exception {
        try {
            String filePath = extractFilePath(dataSourceId);
            return new XLSXTable(filePath);
        } catch (NoClassDefFoundError e) {
            throw new RuntimeException("XLSXTableFactory : Class error while loading XLSX table", e);
        }
    }

    /**
     * Open the table linked with the specified data source ID. The column definitions are ignored.
     * @param dataSourceId The XLSX file path or URL.
     * @param getColumnDefinitions The definition of each column (not used).
     * @return The table linked with the XLSX file.
     */
    @Override
    public I_Table open(String dataSourceId, ColumnDefinition[] getColumnDefinitions) throws Exception {
        // The columns come from the sheet content when queried, so the given definitions are not
        // needed.
        return open(dataSourceId);
    }

    /**
     * Remove the resource associated to the specified data source ID.
     * @param dataSourceId The XLSX file path or URL.
     */
    @Override
    public void drop(String dataSourceId) throws Exception {
        String filePath = extractFilePath(dataSourceId);
        File file = new File(filePath);
        // A missing file raises nothing; a file that cannot be deleted throws.
        if (!file.delete() && file.exists()) {
            throw new RuntimeException("XLSXTableFactory : Could not delete XLSX file " + filePath);
        }
    }

    /**
     * Creating XLSX tables is not supported; this method always throws.
     * @param url The URL denoting the resource to create.
     * @param getColumnDefinitions The columns to add when creating the table.
     * @return Never returns.
     */
    @Override
    public I_Table create(String url, ColumnDefinition[] getColumnDefinitions) throws Exception {
        throw new RuntimeException("XLSXTableFactory : Creating XLSX files is not possible");
    }
}
