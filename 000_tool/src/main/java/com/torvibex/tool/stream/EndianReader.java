package com.torvibex.tool.stream;

import java.io.IOException;
import java.io.InputStream;

import com.torvibex.tool.Streams;

/**
 * Reads numbers in one byte order (BIG or LITTLE endian) from streams and byte arrays. Bytes, shorts and
 * 3-byte ints are read unsigned.
 */
public final class EndianReader {

    /** Most significant byte first. */
    public static final EndianReader BIG = new EndianReader(true);

    /** Least significant byte first. */
    public static final EndianReader LITTLE = new EndianReader(false);

    private final boolean big;

    private EndianReader(boolean big) {
        this.big = big;
    }

    private long buffer(byte[] b, int offset, int n) {
        long v = 0;
        for (int i = 0; i < n; i++) {
            int k = big ? i : n - 1 - i;
            v = (v << 8) | (b[offset + k] & 0xFF);
        }
        return v;
    }

    private long stream(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        Streams.readFully(in, b);
        return buffer(b, 0, n);
    }

    /** Reads an unsigned byte. */
    public int readBufferByte(byte[] b, int offset) {
        return b[offset] & 0xFF;
    }

    /** Reads an unsigned 16-bit value. */
    public int readBufferShort(byte[] b, int offset) {
        return (int) buffer(b, offset, 2);
    }

    /** Reads an unsigned 24-bit value. */
    public int readBufferInt3(byte[] b, int offset) {
        return (int) buffer(b, offset, 3);
    }

    /** Reads an int. */
    public int readBufferInt(byte[] b, int offset) {
        return (int) buffer(b, offset, 4);
    }

    /** Reads a long. */
    public long readBufferLong(byte[] b, int offset) {
        return buffer(b, offset, 8);
    }

    /** Reads a float. */
    public float readBufferFloat(byte[] b, int offset) {
        return Float.intBitsToFloat(readBufferInt(b, offset));
    }

    /** Reads a double. */
    public double readBufferDouble(byte[] b, int offset) {
        return Double.longBitsToDouble(readBufferLong(b, offset));
    }

    /** Reads an unsigned byte; throws EOFException at the end of the stream. */
    public int readStreamByte(InputStream in) throws IOException {
        return (int) stream(in, 1);
    }

    /** Reads an unsigned 16-bit value. */
    public int readStreamShort(InputStream in) throws IOException {
        return (int) stream(in, 2);
    }

    /** Reads an int. */
    public int readStreamInt(InputStream in) throws IOException {
        return (int) stream(in, 4);
    }

    /** Reads a long. */
    public long readStreamLong(InputStream in) throws IOException {
        return stream(in, 8);
    }

    /** Reads a float. */
    public float readStreamFloat(InputStream in) throws IOException {
        return Float.intBitsToFloat(readStreamInt(in));
    }

    /** Reads a double. */
    public double readStreamDouble(InputStream in) throws IOException {
        return Double.longBitsToDouble(readStreamLong(in));
    }
}
