package com.torvibex.tool.bitsource;

/**
 * Reads values of a given number of bits from a byte array, most significant bit first. Bits beyond the end
 * read as 0.
 */
public class DefaultBitSource {

    private final byte[] data;
    private int size;
    private long position;
    private final long start;

    /**
     * Creates a source.
     *
     * @param data the bytes
     * @param size the number of bits of each value returned by next()
     * @param bitOffset the bit at which reading starts
     */
    public DefaultBitSource(byte[] data, int size, int bitOffset) {
        this.data = data;
        this.size = size;
        this.position = bitOffset;
        this.start = bitOffset;
    }

    /** Sets the number of bits of the values returned by next(). */
    public void setSize(int size) {
        this.size = size;
    }

    /** Returns the next n bits (n up to 32) without consuming them. */
    public int peek(int n) {
        int v = 0;
        long p = position;
        for (int i = 0; i < n; i++, p++) {
            int byteIndex = (int) (p >> 3);
            int bit = (byteIndex < data.length) ? (data[byteIndex] >> (7 - (int) (p & 7))) & 1 : 0;
            v = (v << 1) | bit;
        }
        return v;
    }

    /** Skips n bits. */
    public void skip(int n) {
        position += n;
    }

    /** Returns the next value (of the current size) and consumes it. */
    public int next() {
        int v = peek(size);
        position += size;
        return v;
    }

    /** Returns the number of bits consumed since the start offset. */
    public int getBitsRead() {
        return (int) (position - start);
    }
}
