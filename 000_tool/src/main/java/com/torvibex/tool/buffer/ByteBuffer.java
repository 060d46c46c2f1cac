package com.torvibex.tool.buffer;

/**
 * A byte array of a fixed capacity, allocated once for copying data in chunks.
 */
public class ByteBuffer {

    private final byte[] data;

    /** Creates a buffer of a capacity. */
    public ByteBuffer(int capacity) {
        data = new byte[capacity];
    }
}
