package com.torvibex.tool.itemio;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input with random access (a file, a byte array): open it, seek, read, close.
 */
public abstract class RandomItemInput {

    private final String description;

    /** Creates an input with a description (used in messages). */
    protected RandomItemInput(String description) {
        this.description = description;
    }

    /** Returns the description. */
    public String getDescription() {
        return description;
    }

    /** Opens the input (does nothing if it is open). */
    public abstract void open() throws IOException;

    /** Closes the input. */
    public abstract void close() throws IOException;

    /** Returns the path of the local file behind the input, or null if it has none. */
    public abstract String hasFile();

    /** Returns the length in bytes. */
    public abstract long getLength() throws IOException;

    /** Sets the position of the next read. */
    public abstract void seek(long position) throws IOException;

    /** Reads up to len bytes at the position; returns the count, or -1 at the end. */
    protected abstract int readSome(byte[] buffer, int offset, int len) throws IOException;

    /** Reads one byte (0..255), or returns -1 at the end. */
    public int read() throws IOException {
        byte[] b = new byte[1];
        return (readSome(b, 0, 1) <= 0) ? -1 : (b[0] & 0xFF);
    }

    /** Reads exactly len bytes; throws EOFException if the input ends first. */
    public void readBytes(byte[] buffer, int offset, int len) throws IOException {
        while (len > 0) {
            int n = readSome(buffer, offset, len);
            if (n < 0) throw new EOFException("Unexpected end of " + description);
            offset += n;
            len -= n;
        }
    }

    /** Reads a part of the input into memory (what: the name of the part, used in messages). */
    public ByteArrayInput readPart(long offset, int size, String what) throws IOException {
        byte[] data = new byte[size];
        seek(offset);
        try {
            readBytes(data, 0, size);
        } catch (EOFException e) {
            throw new EOFException("Unexpected end of " + description + " while reading " + what);
        }
        return new ByteArrayInput(data, description + ":" + what);
    }

    /** Returns a stream that reads from the current position on (closing it leaves the input open). */
    public InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                return RandomItemInput.this.read();
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return (len == 0) ? 0 : readSome(b, off, len);
            }
        };
    }
}
