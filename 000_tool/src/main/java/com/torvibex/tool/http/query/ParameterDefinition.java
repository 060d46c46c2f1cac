package com.torvibex.tool.http.query;

/**
 * The definition of a query parameter: its name, whether the name is matched ignoring case, and
 * its default value.
 */
public final class ParameterDefinition {

    private String name;
    private boolean ignoreCase;
    private String defaultValue;

    /** Define a parameter without default value. */
    public ParameterDefinition(String name, boolean ignoreCase) {
        this(name, ignoreCase, null);
    }

    /** Define a parameter with a default value. */
    public ParameterDefinition(String name, boolean ignoreCase, String defaultValue) {
        this.name = name;
        this.ignoreCase = ignoreCase;
        this.defaultValue = defaultValue;
    }

    /** Return true when the given parameter name is this parameter. */
    final boolean matches(String parameterName) {
        return ignoreCase ? name.equalsIgnoreCase(parameterName) : name.equals(parameterName);
    }

    /** Return the default value (may be null). */
    final String getDefaultValue() {
        return defaultValue;
    }
}
