/*
 * Decodes an LZW code stream into bytes, reading codes of a growing bit width in the bit order
 * given at construction. decode() turns one code into its string pushed in reverse onto stack, and
 * both read methods pop it, so the bytes come out in order. The table is rebuilt from the codes
 * themselves and reset by a clear code; the end code or the end of the input ends the stream for
 * good. The parameters must match those used to compress.
 */
package com.torvibex.tool.mapcompression;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the data written by CompressorStream (LZW) back.
 */
public class DecompressorStream extends InputStream {

    private final InputStream in;
    private final int initialBits;
    private final int maxBits;
    private final boolean msbFirst;
    private final int clear;
    /**
     * Each code above the end code is a shorter code (prefix) plus one last symbol (suffix); codes
     * below clear are the symbols themselves, set in the constructor.
     */
    private final int[] prefix;
    private final byte[] suffix;
    private final byte[] stack;
    private int stackSize;
    private int width;
    private int next;
    /**
     * -1 right after a clear code, when the next code must be a plain symbol and adds no entry.
     */
    private int previous = -1;
    private long bits;
    private int bitCount;
    private boolean ended;

    /** Creates a decompressor of 8-bit symbols, codes up to 12 bits, most significant bit first. */
    public DecompressorStream(InputStream in) {
        this(in, 8, 12, true);
    }

    /** Creates a decompressor with the parameters given to the CompressorStream. */
    public DecompressorStream(InputStream in, int initialBits, int maxBits, boolean msbFirst) {
        this.in = in;
        this.initialBits = initialBits;
        this.maxBits = maxBits;
        this.msbFirst = msbFirst;
        this.clear = 1 << initialBits;
        this.prefix = new int[1 << maxBits];
        this.suffix = new byte[1 << maxBits];
        this.stack = new byte[1 << maxBits];
        for (int i = 0; i < clear; i++) suffix[i] = (byte) i;
        resetTable();
    }

    private void resetTable() {
        width = initialBits + 1;
        next = clear + 2;
        previous = -1;
    }

    /**
     * Example, msb order, width 9, bytes 0x80 0x40: bits = 0x8040, code = 0x8040 >> 7 = 0x100,
     * leaving the 7 bits 0x40. An input ending in a partial code returns -1, which decode() treats
     * like the end code.
     */
    private int readCode() throws IOException {
        while (bitCount < width) {
            int b = in.read();
            if (b < 0) return -1;
            if (msbFirst) bits = (bits << 8) | b;
            else bits |= ((long) b) << bitCount;
            bitCount += 8;
        }
        int code;
        if (msbFirst) {
            code = (int) (bits >> (bitCount - width)) & ((1 << width) - 1);
        } else {
            code = (int) bits & ((1 << width) - 1);
            bits >>>= width;
        }
        bitCount -= width;
        if (msbFirst) bits &= (1L << bitCount) - 1;
        return code;
    }

    private int firstSymbol(int code) {
        while (code >= clear) code = prefix[code];
        return code;
    }

    private boolean decode() throws IOException {
        while (!ended) {
            int code = readCode();
            if (code < 0 || code == clear + 1) {
                ended = true;
                return false;
            }
            if (code == clear) {
                resetTable();
                continue;
            }
            if (previous < 0) {
                if (code >= clear) throw new IOException("DecompressorStream : Invalid first code " + code);
                stack[stackSize++] = (byte) code;
                previous = code;
                return true;
            }
            int c = code;
            // A code may name an existing entry or the one about to be added; anything higher, or
            // next when the table is full, is refused.
            if (code > next || code == next && next >= prefix.length) {
                throw new IOException("DecompressorStream : Invalid code " + code);
            }
            int first = firstSymbol(code < next ? code : previous);
            // A code equal to next is the previous string plus its own first symbol, e.g. previous
            // "ab" gives "aba"; that symbol ends the string, so it is pushed first.
            if (code == next) {
                stack[stackSize++] = (byte) first;
                c = previous;
            }
            while (c >= clear) {
                stack[stackSize++] = suffix[c];
                c = prefix[c];
            }
            stack[stackSize++] = (byte) c;
            // The new entry is the previous string plus this string's first symbol; with a full
            // table none is added and the width stays until a clear code.
            if (next < prefix.length) {
                prefix[next] = previous;
                suffix[next] = (byte) first;
                next++;
            }
            if (next >= (1 << width) && width < maxBits) width++;
            previous = code;
            return true;
        }
        return false;
    }

    @Override
    public int read() throws IOException {
        // Decodes only when the stack is empty; popping gives the symbols in string order.
        if (stackSize == 0 && !decode()) return -1;
        return stack[--stackSize] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) return 0;
        int n = 0;
        while (n < len) {
            if (stackSize == 0 && !decode()) break;
            while (stackSize > 0 && n < len) b[off + n++] = stack[--stackSize];
        }
        return (n == 0) ? -1 : n;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
