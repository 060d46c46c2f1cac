package com.torvibex.tool.argument;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Command-line arguments of the form {@code -name:value}; {@code -name} alone means "true".
 * Names are case-insensitive.
 */
public final class Arguments {
    private final Map<String, String> values = new LinkedHashMap<>();
    private final Map<String, String> names = new LinkedHashMap<>();

    /**
     * Parse the given command line; arguments not starting with '-' are ignored.
     */
    public Arguments(String[] args) {
        for (String arg : args) {
            if (arg == null || arg.length() < 2 || arg.charAt(0) != '-') {
                continue;
            }
            int i = arg.indexOf(':');
            String name = i < 0 ? arg.substring(1) : arg.substring(1, i);
            String key = name.toLowerCase(Locale.ROOT);
            values.put(key, i < 0 ? "true" : arg.substring(i + 1));
            names.put(key, name);
        }
    }

    /**
     * The value of the argument, or null when it is not given.
     */
    public String getValue(String name) {
        return values.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * The value of the argument, or the default when it is not given.
     */
    public String getValue(String name, String defaultValue) {
        String value = getValue(name);
        return value == null ? defaultValue : value;
    }

    /**
     * Tell whether the argument is given.
     */
    public boolean has(String name) {
        return values.containsKey(name.toLowerCase(Locale.ROOT));
    }

    /**
     * The names of all given arguments, as written.
     */
    public List<String> getNames() {
        return new ArrayList<>(names.values());
    }
}
