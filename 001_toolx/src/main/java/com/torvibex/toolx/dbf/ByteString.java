package com.torvibex.toolx.dbf;

/**
 * Byte based string object supporting trimming and number parsing without creating String instances.
 */
final class ByteString {
    /** The data represented by this ByteString. */
    private byte[] data;
    /** The offset of the content of this ByteString. */
    private int offset;
    /** The length of the content of this ByteString. */
    private int length;

    /**
     * Attach the specified data to this ByteString object.
     * @param data The byte data represented by this ByteString.
     * @param offset The offset of the actual string content.
     * @param length The length of the actual content.
     */
    final void set(byte[] data, int offset, int length) {
        // The array is stored, not copied; later changes to it show through this ByteString.
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    /**
     * Retrieve the data of this String. It should be associated with the offset and the length of this string.
     * @return The holder bytes.
     */
    final byte[] getData() {
        return data;
    }

    /**
     * Retrieve the valid length associated to this ByteString object.
     * @return The valid length.
     */
    final int getLength() {
        return length;
    }

    /**
     * True if the specified character is 0 or 32.
     * @param c The character to test.
     * @return True if the character is a whitespace (0 or ' ').
     */
    private static boolean isSpaceOrNull(int c) {
        if(c == ' ' || c == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Remove all spaces and null bytes in front and behind this byte string object.
     */
    final void trim() {
        int c;
        // Bytes are masked to 0..255. The leading loop moves offset forward, and the trailing loop
        // only shrinks length, e.g. " 12 " with offset 0 and length 4 becomes offset 1 and length
        // 2.
        while(length > 0 && isSpaceOrNull(c = data[offset] & 0xFF)) {
            offset++;
            length--;
        }
        // Computed after the leading trim, so that it points at the current last byte.
        int index = offset+length-1;
        while(length > 0 && isSpaceOrNull(c = data[index] & 0xFF)) {
            index--;
            length--;
        }
    }

    /**
     * Remove all the spaces and null bytes behind this byte string object.
     */
    final void trimTrailing() {
        int index = offset+length-1;
        int c;
        while(length > 0 && isSpaceOrNull(c = data[index] & 0xFF)) {
            index--;
            length--;
        }
    }

    /**
     * Parse this byte string object as a double value.
     * @return The parsed value.
     * @throws NumberFormatException If the content is not a valid double value.
     */
    final double parseDouble() throws NumberFormatException {
        // Empty or fully trimmed content is rejected instead of parsing as 0.
        if(length <= 0) {
            throw new NumberFormatException("ByteString : Cannot parse "+length+" digits");
        }
        double value = 0;
        int c;
        double coef = 1;
        int index = offset+length-1;
        double exponant = 0;
        // Parses right to left, weighting each digit by the current power of ten. '.' divides out
        // the digits already read as the fraction, e.g. "12.5": 5 gives 5 with coef 10, '.' gives
        // 0.5 with coef 1, then 2.5, then 12.5.
        while(index >= offset) {
            c = data[index--] & 0xFF;
            if(c >= '0' && c <= '9') {
                value = value+(c-48)*coef;
                coef = coef*10;
            } else if(c == '.') {
                value = value/coef;
                coef = 1;
            } else if(c == '+') {
            } else if(c == '-') {
                // '-' negates everything accumulated to its right, so it works in front of the
                // exponent or the mantissa. E.g. "1.5e-2": the exponent becomes -2, value resets,
                // then the mantissa gives 1.5 and the result is 0.015.
                value = -value;
            } else if(c == 'e' || c == 'E') {
                exponant = value;
                value = 0;
                coef = 1;
            } else {
                throw new NumberFormatException("ByteString : Invalid numeric character '"+(char)c+"'");
            }
        }
        if (exponant != 0) {
            // Scales by 10^exponant.
            value = value*Math.pow(10, exponant);
        }
        return value;
    }

    /**
     * Parse this byte string object as a integer value.
     * @return The parsed value.
     * @throws NumberFormatException If the content is not a valid integer value.
     */
    final int parseInt() throws NumberFormatException {
        if(length <= 0) {
            throw new NumberFormatException("ByteString : Cannot parse "+length+" digits");
        }
        int value = 0;
        int c;
        int coef = 1;
        int index = offset+length-1;
        final int endIndex = index;
        // Same right-to-left scheme as parseDouble. A '.' is accepted only as the very last
        // character, e.g. "42." gives 42 and "4.2" throws. Out-of-range input is not rejected; int
        // arithmetic wraps.
        while(index >= offset) {
            c = data[index--] & 0xFF;
            if(c >= '0' && c <= '9') {
                value = value+(c-48)*coef;
                coef = coef*10;
            } else if(c == '+') {
            } else if(c == '-') {
                value = -value;
            } else if(c == '.' && index+1 == endIndex) {
            } else {
                throw new NumberFormatException("ByteString : Invalid numeric character '"+(char)c+"'");
            }
        }
        return value;
    }

    /**
     * Parse this byte string object as a long value.
     * @return The parsed value.
     * @throws NumberFormatException If the content is not a valid long value.
     */
    final long parseLong() throws NumberFormatException {
        if(length <= 0) {
            throw new NumberFormatException("ByteString : Cannot parse "+length+" digits");
        }
        long value = 0;
        int c;
        long coef = 1;
        int index = offset+length-1;
        final int endIndex = index;
        // Same rules as parseInt, with long arithmetic; a '.' is allowed only at the end.
        while(index >= offset) {
            c = data[index--] & 0xFF;
            if(c >= '0' && c <= '9') {
                value = value+(c-48)*coef;
                coef = coef*10;
            } else if(c == '+') {
            } else if(c == '-') {
                value = -value;
            } else if(c == '.' && index+1 == endIndex) {
            } else {
                throw new NumberFormatException("ByteString : Invalid numeric character '"+(char)c+"'");
            }
        }
        return value;
    }

    /**
     * Convert the content of this byte string object to a String.
     * @return The String representation of this byte string object as a String ("ISO-8859-1" encoding).
     */
    public final String toString() {
        // Each byte maps to the char with the same code 0..255, which is ISO-8859-1 decoding
        // without a charset lookup.
        char[] chars = new char[length];
        for(int i=0,j=offset; i<chars.length; i++) {
            chars[i] = (char)(data[j++] & 0xFF);
        }
        return new String(chars);
    }
}
