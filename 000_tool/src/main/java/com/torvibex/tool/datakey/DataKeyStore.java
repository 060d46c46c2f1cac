package com.torvibex.tool.datakey;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import com.torvibex.tool.io.FileSystem;

/**
 * Reads data keys from a text file. Each line is a key: its name, then (after blanks and/or '=') its value,
 * surrounding quotes removed. A line ending with '{' opens the children of its key, closed by a line '}'.
 * Empty lines and lines starting with '#' or ';' are skipped. Example:
 * <pre>
 * SERVICES {
 *     DOX {
 *         NAME = DOX
 *         PARAMETERS {
 *             port = 1100
 *         }
 *     }
 * }
 * </pre>
 */
public class DataKeyStore {

    /** Returns the store that reads a file of this name: XML for ".xml", the text format otherwise. */
    public static DataKeyStore getReadInstance(String path) {
        return path.toLowerCase().endsWith(".xml") ? new DataKeyStoreXML() : new DataKeyStore();
    }

    /**
     * Reads the top-level keys of a file.
     *
     * @param path the file (meta mappings are replaced)
     * @param description the name of the source used in error messages
     */
    public DataKey[] readFromFile(String path, String description) throws Exception {
        DataKey root = new DataKey("", "");
        DataKey current = root;
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(FileSystem.openInputStream(path), StandardCharsets.UTF_8))) {
            String line;
            int n = 0;
            while ((line = r.readLine()) != null) {
                n++;
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
                if (line.equals("}")) {
                    if (current == root) throw new IOException("Unexpected '}' in " + description + " line " + n);
                    current = current.getParent();
                    continue;
                }
                boolean open = line.endsWith("{");
                if (open) line = line.substring(0, line.length() - 1).trim();
                int i = 0;
                while (i < line.length() && line.charAt(i) != '=' && !Character.isWhitespace(line.charAt(i))) i++;
                String name = line.substring(0, i);
                String value = line.substring(i).trim();
                if (value.startsWith("=")) value = value.substring(1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                DataKey key = current.addChild(new DataKey(name, value));
                if (open) current = key;
            }
        }
        if (current != root) throw new IOException("Missing '}' at the end of " + description);
        ArrayList<DataKey> list = new ArrayList<>();
        for (int i = 0; i < root.getChildCount(); i++) list.add(root.getChildAt(i));
        return list.toArray(new DataKey[0]);
    }
}
