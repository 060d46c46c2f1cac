package com.torvibex.tool.argument;

import java.util.Properties;

/**
 * Reads properties written on one line, such as a URL query {@code a=1&b=2}.
 */
public final class PropertyLine {
    private PropertyLine() {
    }

    /**
     * Split the line at each separator into {@code name<assign>value} pairs; a pair without
     * the assignment gets an empty value.
     */
    public static Properties read(String line, String assign, String separator) {
        Properties properties = new Properties();
        int start = 0;
        while (start <= line.length()) {
            int end = line.indexOf(separator, start);
            if (end < 0) {
                end = line.length();
            }
            String pair = line.substring(start, end);
            if (!pair.isEmpty()) {
                int i = pair.indexOf(assign);
                if (i < 0) {
                    properties.setProperty(pair, "");
                } else {
                    properties.setProperty(pair.substring(0, i), pair.substring(i + assign.length()));
                }
            }
            start = end + separator.length();
        }
        return properties;
    }
}
