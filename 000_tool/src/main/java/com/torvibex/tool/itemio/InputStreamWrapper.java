package com.torvibex.tool.itemio;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * An input stream with a description of what it carries (used in messages).
 */
public class InputStreamWrapper extends FilterInputStream {

    private final String description;

    /** Wraps a stream. */
    public InputStreamWrapper(InputStream in, String description) {
        super(in);
        this.description = description;
    }

    /** Returns the description. */
    public String getDescription() {
        return description;
    }
}
