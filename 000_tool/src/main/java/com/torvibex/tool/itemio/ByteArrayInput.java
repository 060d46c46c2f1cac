package com.torvibex.tool.itemio;

/**
 * A random item input over bytes held in memory.
 */
public class ByteArrayInput extends RandomItemInput {

    private final byte[] data;
    private int position;

    /** Creates an input over an array (not copied). */
    public ByteArrayInput(byte[] data, String description) {
        super(description);
        this.data = data;
    }

    /** Returns the bytes (the array itself). */
    public byte[] toByteArray() {
        return data;
    }

    /** {@inheritDoc} */
    public void open() {
    }

    /** {@inheritDoc} */
    public void close() {
    }

    /** Returns null: the bytes are in memory. */
    public String hasFile() {
        return null;
    }

    /** {@inheritDoc} */
    public long getLength() {
        return data.length;
    }

    /** {@inheritDoc} */
    public void seek(long p) {
        position = (int) Math.min(Math.max(p, 0), data.length);
    }

    @Override
    protected int readSome(byte[] buffer, int offset, int len) {
        if (position >= data.length) return -1;
        int n = Math.min(len, data.length - position);
        System.arraycopy(data, position, buffer, offset, n);
        position += n;
        return n;
    }
}
