package com.torvibex.tool;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Number utilities: parsing with defaults, formatting and integer arithmetic helpers.
 */
public final class Numbers {
    private Numbers() {
    }

    /** Parse a boolean ("true"/"false", any case); the default when null or other text. */
    public static boolean getBoolean(String s, boolean defaultValue) {
        if (s != null) {
            s = s.trim();
            if (s.equalsIgnoreCase("true")) {
                return true;
            }
            if (s.equalsIgnoreCase("false")) {
                return false;
            }
        }
        return defaultValue;
    }

    /** Parse an integer; the default when null or not a number. */
    public static int getInteger(String s, int defaultValue) {
        try {
            return s == null ? defaultValue : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** Parse a double; the default when null or not a number. */
    public static double getDouble(String s, double defaultValue) {
        try {
            return s == null ? defaultValue : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** Parse a float; the default when null or not a number. */
    public static float getFloat(String s, float defaultValue) {
        try {
            return s == null ? defaultValue : Float.parseFloat(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** Format with the number of decimals and a '.' as decimal separator. */
    public static String doubleToString(double value, int decimals) {
        return String.format(Locale.ROOT, "%." + decimals + "f", value);
    }

    /** Base64 text of the bytes. */
    public static String encodeBase64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** Inflate the ZLIB data of length bytes at offset. */
    public static byte[] decodeZLIB(byte[] data, int offset, int length) throws DataFormatException {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(data, offset, length);
            ByteArrayOutputStream out = new ByteArrayOutputStream(length * 4);
            byte[] buffer = new byte[8192];
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new DataFormatException("Numbers : truncated ZLIB data");
                }
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            inflater.end();
        }
    }

    /** The unsigned value of the byte at the index. */
    public static int getArrayByteAsInt(byte[] bytes, int index) {
        return bytes[index] & 0xff;
    }

    /** Store the low 8 bits of the value at the index. */
    public static void setArrayByteAsInt(byte[] bytes, int index, int value) {
        bytes[index] = (byte) value;
    }

    /** Copy bytes (as System.arraycopy). */
    public static void byteArrayCopy(byte[] src, int srcIndex, byte[] dst, int dstIndex, int length) {
        System.arraycopy(src, srcIndex, dst, dstIndex, length);
    }

    /** The long made of a 16-bit high part and a 32-bit low part. */
    public static long createLong(int highShort, int lowInt) {
        return ((long) (highShort & 0xffff) << 32) | (lowInt & 0xffffffffL);
    }

    /** The int as long. */
    public static long intToLong(int value) {
        return value;
    }

    /** The long as int (low 32 bits). */
    public static int longToInt(long value) {
        return (int) value;
    }

    /** a + b. */
    public static long addLong(long a, long b) {
        return a + b;
    }

    /** a * b. */
    public static long mulLong(long a, long b) {
        return a * b;
    }

    /** Negative, zero or positive as a is less than, equal to or greater than b. */
    public static int compareLong(long a, long b) {
        return Long.compare(a, b);
    }

    /** Integer division a / b (rounding towards zero). */
    public static int divInt(int a, int b) {
        return a / b;
    }

    /** The number of groups of groupSize needed for count items. */
    public static int countGroupsInt(int count, int groupSize) {
        return (count + groupSize - 1) / groupSize;
    }

    /** The smallest power of two not below value (1 for value below 2). */
    public static int getNextPowerOfTwo(int value) {
        return value <= 1 ? 1 : Integer.highestOneBit(value - 1) << 1;
    }

    /** The larger of a and b. */
    public static int maxInt(int a, int b) {
        return Math.max(a, b);
    }

    /** value * value. */
    public static double square(double value) {
        return value * value;
    }

    /** A random int from 0 (inclusive) to bound (exclusive). */
    public static int nextRandomInt(int bound) {
        return ThreadLocalRandom.current().nextInt(bound);
    }
}
