package com.torvibex.tool.itemio;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream with a description of what it carries (used in messages).
 */
public class OutputStreamWrapper extends FilterOutputStream {

    private final String description;

    /** Wraps a stream. */
    public OutputStreamWrapper(OutputStream out, String description) {
        super(out);
        this.description = description;
    }

    /** Returns the description. */
    public String getDescription() {
        return description;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }
}
