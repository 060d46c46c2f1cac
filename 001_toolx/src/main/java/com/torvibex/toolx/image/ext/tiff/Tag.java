package com.torvibex.toolx.image.ext.tiff;

import com.torvibex.tool.itemio.RandomItemInput;

import java.io.ByteArrayOutputStream;

/**
 * One TIFF directory entry: its id, type, count and value bytes (in the byte order of the file).
 */
public final class Tag implements Comparable<Tag> {

    /** Byte size of each TIFF type (1 BYTE .. 18 IFD8). */
    private static final int[] TYPE_SIZES = {0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8, 4, 0, 0, 8, 8, 8};

    /** True when the file is little endian. */
    private boolean littleEndian;

    /** Tag identifier. */
    private int id;

    /** TIFF type. */
    private int type;

    /** Number of values. */
    private int count;

    /** The value bytes, in file byte order. */
    private byte[] data;

    /** True for BigTIFF. */
    private boolean bigTiff;

    /**
     * Creates a tag.
     * @param littleEndian True when the value bytes are little endian.
     * @param id The tag identifier.
     * @param type The TIFF type.
     * @param count The number of values.
     * @param valueBytes The value bytes, in file byte order.
     * @param bigTiff True for BigTIFF.
     */
    public Tag(boolean littleEndian, int id, int type, int count, byte[] valueBytes, boolean bigTiff) {
        this.littleEndian = littleEndian;
        this.id = id;
        this.type = type;
        this.count = count;
        this.data = valueBytes;
        this.bigTiff = bigTiff;
    }

    /** Creates a tag of integer values (SHORT, LONG or LONG8) or doubles (type 12). */
    static Tag create(boolean le, int id, int type, long[] values, boolean bigTiff) {
        int size = TYPE_SIZES[type];
        byte[] b = new byte[values.length * size];
        for (int i = 0; i < values.length; i++)
            put(b, i * size, size, values[i], le);
        return new Tag(le, id, type, values.length, b, bigTiff);
    }

    /** Creates a tag of doubles. */
    static Tag create(boolean le, int id, double[] values, boolean bigTiff) {
        long[] bits = new long[values.length];
        for (int i = 0; i < values.length; i++)
            bits[i] = Double.doubleToLongBits(values[i]);
        return create(le, id, 12, bits, bigTiff);
    }

    /** Stores an unsigned value of size bytes. */
    static void put(byte[] b, int off, int size, long v, boolean le) {
        for (int i = 0; i < size; i++)
            b[off + (le ? i : size - 1 - i)] = (byte)(v >>> (8 * i));
    }

    /** Reads an unsigned value of size bytes. */
    static long get(byte[] b, int off, int size, boolean le) {
        long v = 0;
        for (int i = 0; i < size; i++)
            v |= (b[off + (le ? i : size - 1 - i)] & 0xFFL) << (8 * i);
        return v;
    }

    /**
     * Reads a directory entry (12 bytes, or 20 for BigTIFF) at the current position of the input
     * and its out-of-line value; the input is left after the entry.
     */
    static Tag read(RandomItemInput in, long entryPos, boolean le, boolean bigTiff) throws Exception {
        int n = bigTiff ? 20 : 12, inline = bigTiff ? 8 : 4;
        byte[] e = new byte[n];
        in.seek(entryPos);
        in.readBytes(e, 0, n);
        int id = (int)get(e, 0, 2, le), type = (int)get(e, 2, 2, le);
        long count = get(e, 4, bigTiff ? 8 : 4, le);
        int size = type < TYPE_SIZES.length ? TYPE_SIZES[type] : 1;
        if (count * size > Integer.MAX_VALUE)
            throw new RuntimeException("Tag : Tag " + id + " is too large (" + count + " values)");
        byte[] v = new byte[(int)count * size];
        if (v.length <= inline) {
            System.arraycopy(e, bigTiff ? 12 : 8, v, 0, v.length);
        } else {
            in.seek(get(e, bigTiff ? 12 : 8, inline, le));
            in.readBytes(v, 0, v.length);
        }
        return new Tag(le, id, type, (int)count, v, bigTiff);
    }

    /**
     * Writes the directory entry into a buffer; a value too large for the entry is appended to
     * the out-of-line data (starting at file position dataPos) and its offset stored instead.
     */
    final void write(byte[] entry, int off, ByteArrayOutputStream outOfLine, long dataPos) {
        int inline = bigTiff ? 8 : 4;
        put(entry, off, 2, id, littleEndian);
        put(entry, off + 2, 2, type, littleEndian);
        put(entry, off + 4, bigTiff ? 8 : 4, count, littleEndian);
        int v = off + (bigTiff ? 12 : 8);
        if (data.length <= inline) {
            System.arraycopy(data, 0, entry, v, data.length);
        } else {
            put(entry, v, inline, dataPos + outOfLine.size(), littleEndian);
            outOfLine.write(data, 0, data.length);
            if ((outOfLine.size() & 1) != 0)
                outOfLine.write(0);
        }
    }

    /** Returns the tag identifier. */
    final int getId() {
        return id;
    }

    /** Returns the number of values. */
    final int getCount() {
        return count;
    }

    /**
     * Returns the raw value bytes, in file byte order.
     * @return The byte array.
     */
    public final Object getRawData() {
        return data;
    }

    /** Returns value i as a long (integer types; rationals give numerator / denominator). */
    final long getLong(int i) {
        return (long)getDouble(i);
    }

    /** Returns value i as an int. */
    final int getInt(int i) {
        return (int)getLong(i);
    }

    /** Returns value i as a double, for every numeric type. */
    final double getDouble(int i) {
        int size = TYPE_SIZES[type];
        long v = get(data, i * size, size, littleEndian);
        switch (type) {
            case 5:
            case 10:
                long num = get(data, i * 8, 4, littleEndian), den = get(data, i * 8 + 4, 4, littleEndian);
                return type == 5 ? (double)num / den : (double)(int)num / (int)den;
            case 6:
                return (byte)v;
            case 8:
                return (short)v;
            case 9:
                return (int)v;
            case 11:
                return Float.intBitsToFloat((int)v);
            case 12:
                return Double.longBitsToDouble(v);
            default:
                return v;
        }
    }

    /** Returns an ASCII value without its trailing zero. */
    final String getString() {
        int n = data.length;
        while (n > 0 && data[n - 1] == 0)
            n--;
        return new String(data, 0, n, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /** Orders tags by id, as a directory requires. */
    @Override
    public final int compareTo(Tag o) {
        return Integer.compare(id, o.id);
    }
}
