package com.torvibex.tool.setting;

/**
 * Encoded strings in settings files. The encoding is not part of this library.
 */
public final class StringEncoder {
    private StringEncoder() {
    }

    /**
     * Decoding is not available: always throws, so that an encoded value is never used as plain text.
     */
    public static String decode(String encoded) {
        throw new UnsupportedOperationException(
                "StringEncoder : encoded strings cannot be decoded by this library; remove the encoded file to use the default");
    }
}
