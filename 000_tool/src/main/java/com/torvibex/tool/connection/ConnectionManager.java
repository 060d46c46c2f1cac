package com.torvibex.tool.connection;

import com.torvibex.tool.setting.Settings;

import java.util.HashMap;

/**
 * Gives the database connection of a connection name. The settings {@code connection.<name>.url} (JDBC URL),
 * {@code connection.<name>.user} and {@code connection.<name>.password} describe the connection.
 */
public final class ConnectionManager {
    private static final HashMap<String, DatabaseConnection> SHARED = new HashMap<>();

    private ConnectionManager() {
    }

    /** The connection shared by every caller of that name; opened on first use, and again after a close. */
    public static synchronized DatabaseConnection openShared(String name) throws Exception {
        DatabaseConnection c = SHARED.get(name);
        if (c == null || c.isClosed()) {
            String key = "connection." + name + ".";
            String url = Settings.get(key + "url");
            if (url == null) {
                throw new IllegalArgumentException("ConnectionManager : No setting '" + key + "url' for connection '" + name + "'");
            }
            c = new DatabaseConnection(name, url, Settings.get(key + "user"), Settings.get(key + "password"));
            SHARED.put(name, c);
        }
        return c;
    }
}
