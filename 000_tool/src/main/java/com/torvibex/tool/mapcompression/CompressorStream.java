package com.torvibex.tool.mapcompression;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An LZW compressor (as used by GIF and TIFF). Symbols of initialBits bits are written as codes from
 * initialBits+1 up to maxBits bits, packed most significant bit first (TIFF) or least significant bit first
 * (GIF). The stream starts with a clear code; a clear code is sent again when the table is full; close()
 * writes the last code and the end-of-information code. DecompressorStream reads it back.
 */
public class CompressorStream extends OutputStream {

    private final OutputStream out;
    private final int initialBits;
    private final int maxBits;
    private final boolean msbFirst;
    private final int clear;
    private final int[] hashKeys = new int[8191];
    private final int[] hashCodes = new int[8191];
    private boolean early;
    private int width;
    private int next;
    private int prefix = -1;
    private long bits;
    private int bitCount;
    private long exitCount;
    private boolean started;
    private boolean closed;

    /**
     * Creates a compressor.
     *
     * @param out the output (not closed by close())
     * @param initialBits the number of bits of the input symbols (1..8)
     * @param maxBits the largest code size (up to 12)
     * @param msbFirst true to pack codes most significant bit first
     */
    public CompressorStream(OutputStream out, int initialBits, int maxBits, boolean msbFirst) {
        this.out = out;
        this.initialBits = initialBits;
        this.maxBits = maxBits;
        this.msbFirst = msbFirst;
        this.clear = 1 << initialBits;
        resetTable();
    }

    /** Makes the code size grow one code earlier, as TIFF readers expect. */
    public void setSwitchCodeSizeEarly() {
        early = true;
    }

    /** Returns the number of bytes written to the output. */
    public int getExitCount() {
        return (int) exitCount;
    }

    private void resetTable() {
        java.util.Arrays.fill(hashKeys, -1);
        width = initialBits + 1;
        next = clear + 2;
    }

    private void writeCode(int code) throws IOException {
        if (msbFirst) {
            bits = (bits << width) | code;
            bitCount += width;
            while (bitCount >= 8) {
                out.write((int) (bits >> (bitCount - 8)) & 0xFF);
                bitCount -= 8;
                exitCount++;
            }
        } else {
            bits |= ((long) code) << bitCount;
            bitCount += width;
            while (bitCount >= 8) {
                out.write((int) bits & 0xFF);
                bits >>>= 8;
                bitCount -= 8;
                exitCount++;
            }
        }
    }

    private void addCode() {
        next++;
        if ((early ? next >= (1 << width) : next > (1 << width)) && width < maxBits) width++;
    }

    private int slot(int key) {
        int h = (key * 0x9E3779B1 >>> 1) % hashKeys.length;
        while (hashKeys[h] != -1 && hashKeys[h] != key) h = (h + 1) % hashKeys.length;
        return h;
    }

    @Override
    public void write(int b) throws IOException {
        if (closed) throw new IOException("CompressorStream : Stream is closed");
        int k = b & 0xFF;
        if (k >= clear) throw new IOException("CompressorStream : Symbol " + k + " exceeds " + initialBits + " bits");
        if (!started) {
            writeCode(clear);
            started = true;
        }
        if (prefix < 0) {
            prefix = k;
            return;
        }
        int key = (prefix << 8) | k;
        int h = slot(key);
        if (hashKeys[h] == key) {
            prefix = hashCodes[h];
            return;
        }
        writeCode(prefix);
        hashKeys[h] = key;
        hashCodes[h] = next;
        addCode();
        if (next >= (1 << maxBits) - 2) {
            writeCode(clear);
            resetTable();
        }
        prefix = k;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        for (int i = 0; i < len; i++) write(b[off + i]);
    }

    /** Flushes the output (codes not yet complete stay pending). */
    @Override
    public void flush() throws IOException {
        out.flush();
    }

    /** Writes the pending code and the end code, and flushes; the output is left open. */
    @Override
    public void close() throws IOException {
        if (closed) return;
        if (!started) writeCode(clear);
        if (prefix >= 0) {
            writeCode(prefix);
            addCode();
        }
        writeCode(clear + 1);
        if (bitCount > 0) {
            out.write(msbFirst ? (int) (bits << (8 - bitCount)) & 0xFF : (int) bits & 0xFF);
            exitCount++;
        }
        closed = true;
        out.flush();
    }
}
