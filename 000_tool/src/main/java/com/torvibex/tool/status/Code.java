package com.torvibex.tool.status;

/**
 * A status code: a number and its description.
 */
public class Code {

    private final int identifier;
    private final String description;

    /** Creates a code. */
    public Code(int identifier, String description) {
        this.identifier = identifier;
        this.description = description;
    }

    /** Returns the number. */
    public int getIdentifier() {
        return identifier;
    }

    /** Returns the description. */
    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return identifier + " " + description;
    }
}
