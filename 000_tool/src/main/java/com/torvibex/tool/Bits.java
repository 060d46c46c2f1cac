package com.torvibex.tool;

/**
 * Bit operations on byte arrays; bits are numbered from the most significant bit of byte 0.
 */
public final class Bits {
    private static final byte[] REVERSE = new byte[256];

    static {
        for (int i = 0; i < 256; i++) {
            REVERSE[i] = (byte) (Integer.reverse(i) >>> 24);
        }
    }

    private Bits() {
    }

    /**
     * Copy count bits from src at bit offset srcBit to dst at bit offset dstBit.
     */
    public static void copyBits(byte[] src, int srcBit, byte[] dst, int dstBit, int count) {
        if ((srcBit & 7) == 0 && (dstBit & 7) == 0) {
            int bytes = count >> 3;
            System.arraycopy(src, srcBit >> 3, dst, dstBit >> 3, bytes);
            srcBit += bytes << 3;
            dstBit += bytes << 3;
            count &= 7;
        }
        for (int i = 0; i < count; i++, srcBit++, dstBit++) {
            int mask = 0x80 >> (dstBit & 7);
            if ((src[srcBit >> 3] & (0x80 >> (srcBit & 7))) != 0) {
                dst[dstBit >> 3] |= mask;
            } else {
                dst[dstBit >> 3] &= ~mask;
            }
        }
    }

    /**
     * The table that gives each byte value with its bits in reverse order.
     */
    public static byte[] getReverseBitsTable() {
        return REVERSE.clone();
    }

    /**
     * Reverse the bit order of each of length bytes from offset.
     */
    public static void reverseBits(byte[] data, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            data[i] = REVERSE[data[i] & 0xff];
        }
    }

    /**
     * Set the bit at the bit index.
     */
    public static void setBit(byte[] data, int bit) {
        data[bit >> 3] |= (byte) (0x80 >> (bit & 7));
    }
}
