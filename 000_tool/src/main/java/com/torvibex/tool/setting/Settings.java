package com.torvibex.tool.setting;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

/**
 * The settings of the program (case-insensitive keys), loaded by {@code Start.init} from the
 * settings file and the command line, and the meta mappings such as {@code <SYSTEMPATH>}.
 */
public final class Settings {
    private static final Map<String, String> settings = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    private Settings() {
    }

    /**
     * The value of the setting, or null when it is not set.
     */
    public static String get(String key) {
        synchronized (settings) {
            return settings.get(key);
        }
    }

    /**
     * The value of the setting, or the default when it is not set.
     */
    public static String get(String key, String defaultValue) {
        String value = get(key);
        return value == null ? defaultValue : value;
    }

    /**
     * Set (or, with a null value, remove) a setting.
     */
    public static void set(String key, String value) {
        synchronized (settings) {
            if (value == null) {
                settings.remove(key);
            } else {
                settings.put(key, value);
            }
        }
    }

    /**
     * Remove all settings.
     */
    public static void clear() {
        synchronized (settings) {
            settings.clear();
        }
    }

    /**
     * Load a settings file of {@code key=value} lines; lines starting with '#' or ';' are comments.
     */
    public static void load(File file) throws IOException {
        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                int i = line.indexOf('=');
                if (line.isEmpty() || line.startsWith("#") || line.startsWith(";") || i <= 0) {
                    continue;
                }
                set(line.substring(0, i).trim(), line.substring(i + 1).trim());
            }
        }
    }

    /**
     * The text for a user interface key: the setting of that name, else the default.
     */
    public static String getLanguage(String key, String defaultText) {
        return get(key, defaultText);
    }

    /**
     * The value of a meta mapping such as {@code <SYSTEMPATH>}, {@code <TEMPDIR>}, {@code <USERHOME>},
     * {@code <LIBPATH>}, {@code <HOSTNAME>} or {@code <HOSTIP>}; null for an unknown name.
     */
    public static String getMetaMapping(String name) {
        switch (name.toUpperCase()) {
            case "<SYSTEMPATH>":
                return trimSeparator(get("SYSTEMPATH", System.getProperty("user.dir")));
            case "<TEMPDIR>":
                return trimSeparator(System.getProperty("java.io.tmpdir"));
            case "<USERHOME>":
                return trimSeparator(System.getProperty("user.home"));
            case "<LIBPATH>":
                return trimSeparator(get("LIBPATH", getMetaMapping("<SYSTEMPATH>") + File.separator + "lib"));
            case "<HOSTNAME>":
            case "<HOSTIP>":
                try {
                    InetAddress address = InetAddress.getLocalHost();
                    return name.equalsIgnoreCase("<HOSTNAME>") ? address.getHostName() : address.getHostAddress();
                } catch (IOException e) {
                    return name.equalsIgnoreCase("<HOSTNAME>") ? "localhost" : "127.0.0.1";
                }
            default:
                return null;
        }
    }

    /**
     * Replace every meta mapping (such as {@code <SYSTEMPATH>}) in the text by its value.
     */
    public static String replaceMetaMappings(String text) {
        if (text == null) {
            return null;
        }
        for (String name : new String[]{"<SYSTEMPATH>", "<TEMPDIR>", "<USERHOME>", "<LIBPATH>", "<HOSTNAME>", "<HOSTIP>"}) {
            if (text.contains(name)) {
                text = MetaMappings.replace(text, name, getMetaMapping(name));
            }
        }
        return text;
    }

    private static String trimSeparator(String path) {
        while (path.length() > 1 && (path.endsWith("/") || path.endsWith("\\"))) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }
}
