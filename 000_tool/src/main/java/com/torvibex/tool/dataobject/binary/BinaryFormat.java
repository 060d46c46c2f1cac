package com.torvibex.tool.dataobject.binary;

/**
 * Value tags of the binary data object format. A stream holds an int version, then one tagged value. An object
 * value is its class name, a property count and (short name, tagged value) pairs. Strings are an int byte
 * length and UTF-8 bytes; arrays an int length and their elements (tagged for string and object arrays).
 */
final class BinaryFormat {

    static final int NULL = 0;
    static final int BOOLEAN = 1;
    static final int BYTE = 2;
    static final int INT = 3;
    static final int LONG = 4;
    static final int DOUBLE = 5;
    static final int STRING = 6;
    static final int OBJECT = 7;
    static final int STRING_ARRAY = 8;
    static final int OBJECT_ARRAY = 9;
    static final int BYTES = 10;

    /** The largest string, array or property count accepted by the reader. */
    static final int MAX_LENGTH = 1 << 28;

    private BinaryFormat() {
    }
}
