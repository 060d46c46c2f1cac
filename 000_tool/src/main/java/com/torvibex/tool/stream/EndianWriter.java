package com.torvibex.tool.stream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes numbers in one byte order (BIG or LITTLE endian) to streams and byte arrays.
 */
public final class EndianWriter {

    /** Least significant byte first. */
    public static final EndianWriter LITTLE = new EndianWriter(false);

    private final boolean big;

    private EndianWriter(boolean big) {
        this.big = big;
    }

    private void buffer(byte[] b, int offset, long v, int n) {
        for (int i = 0; i < n; i++) {
            b[offset + (big ? n - 1 - i : i)] = (byte) (v >>> (8 * i));
        }
    }

    private void stream(OutputStream out, long v, int n) throws IOException {
        byte[] b = new byte[n];
        buffer(b, 0, v, n);
        out.write(b);
    }

    /** Writes a long into an array. */
    public void writeBufferLong(byte[] b, int offset, long value) {
        buffer(b, offset, value, 8);
    }

    /** Writes a float into an array. */
    public void writeBufferFloat(byte[] b, int offset, float value) {
        buffer(b, offset, Float.floatToIntBits(value), 4);
    }

    /** Writes the low byte of a value. */
    public void writeStreamByte(OutputStream out, int value) throws IOException {
        out.write(value);
    }

    /** Writes the low 16 bits of a value. */
    public void writeStreamShort(OutputStream out, int value) throws IOException {
        stream(out, value, 2);
    }

    /** Writes the low 24 bits of a value. */
    public void writeStreamInt3(OutputStream out, int value) throws IOException {
        stream(out, value, 3);
    }

    /** Writes an int. */
    public void writeStreamInt(OutputStream out, int value) throws IOException {
        stream(out, value, 4);
    }

    /** Writes a long. */
    public void writeStreamLong(OutputStream out, long value) throws IOException {
        stream(out, value, 8);
    }

    /** Writes a float. */
    public void writeStreamFloat(OutputStream out, float value) throws IOException {
        stream(out, Float.floatToIntBits(value), 4);
    }

    /** Writes a double. */
    public void writeStreamDouble(OutputStream out, double value) throws IOException {
        stream(out, Double.doubleToLongBits(value), 8);
    }
}
