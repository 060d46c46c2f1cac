/*
 * Describes a field's type, length and decimal count apart from any header, validated strictly at
 * construction. It converts that to and from a short text form: the type letter, then the length
 * for C, F and N, then '.' and decimals for N, as in 'C20' or 'N8.2'. Types B, D, G, L and M are
 * written as the bare letter and read back with fixed lengths.
 */
package com.torvibex.toolx.dbf;

public final class DBFFieldFormat {
    private byte        type;
    private int         length;
    private int         decimalCount;

    public DBFFieldFormat(byte type, int length, int decimalCount) {
        String exMsg;
        // Strict validation; the fixed name passes the name checks, so only type, length and
        // decimals can fail.
        exMsg = DBFFieldDescriptor.validateParameters("name", type, length, decimalCount, false);
        if (exMsg != null) {
            throw (new IllegalArgumentException("DBFFieldFormat : Invalid DBF field : " + exMsg));
        }
        this.type = type;
        this.length = length;
        this.decimalCount = decimalCount;
    }

    public final byte getType() {
        return (type);
    }

    public final int getLength() {
        return (length);
    }

    public final int getDecimalCount() {
        return (decimalCount);
    }

    public final String toFormatString() {
        StringBuffer formatBuf;
        formatBuf = new StringBuffer();
        formatBuf.append((char) type);
        // Lengths of the other types are implied by the letter, and FLOATING leaves out its
        // decimals.
        if ((type == DBFFieldDescriptor.CHARACTER)
                || (type == DBFFieldDescriptor.FLOATING) || (type == DBFFieldDescriptor.NUMERIC)) {
            formatBuf.append(length);
        }
        if (type == DBFFieldDescriptor.NUMERIC) {
            formatBuf.append('.');
            formatBuf.append(decimalCount);
        }
        return (formatBuf.toString());
    }

    public static DBFFieldFormat fromFormatString(String formatStr) {
        byte type;
        if ((formatStr == null) || (formatStr.length() == 0)) {
            return (null);
        }
        // Lowercase letters are accepted, so 'n8.2' parses as NUMERIC with length 8 and 2
        // decimals.
        type = (byte) Character.toUpperCase(formatStr.charAt(0));
        if (!DBFFieldDescriptor.isValidType(type)) {
            return (null);
        }
        if ((type == DBFFieldDescriptor.BINARY)
                || (type == DBFFieldDescriptor.DATE) || (type == DBFFieldDescriptor.GENERAL)
                || (type == DBFFieldDescriptor.LOGICAL) || (type == DBFFieldDescriptor.MEMO)) {
            int length;
            // A bare letter is required; 'D8' returns null rather than a format.
            if (formatStr.length() != 1) {
                return (null);
            }
            // The default of 10 covers B, G and M, while DATE gets 8 and LOGICAL gets 1, which
            // satisfies strict validation for each.
            length = 10;
            if (type == DBFFieldDescriptor.DATE) {
                length = 8;
            }
            else if (type == DBFFieldDescriptor.LOGICAL) {
                length = 1;
            }
            return (new DBFFieldFormat(type, length, 0));
        }
        else if ((type == DBFFieldDescriptor.CHARACTER)
                || (type == DBFFieldDescriptor.FLOATING) || (type == DBFFieldDescriptor.NUMERIC)) {
            int length;
            int decimals = 0;
            if (formatStr.length() < 2) {
                return (null);
            }
            formatStr = formatStr.substring(1);
            if (type == DBFFieldDescriptor.NUMERIC) {
                int pos;
                pos = formatStr.indexOf('.');
                if (pos >= 0) {
                    // Text that is not a number makes Integer.parseInt throw NumberFormatException
                    // instead of returning null. A decimal part on C or F stays in the length text
                    // and fails there; for example, 'F8.2' throws.
                    decimals = Integer.parseInt(formatStr.substring(pos + 1));
                    formatStr = formatStr.substring(0, pos);
                }
            }
            length = Integer.parseInt(formatStr);
            // Combinations that fail validation, such as 'N5.4', reach the constructor and raise
            // IllegalArgumentException.
            return (new DBFFieldFormat(type, length, decimals));
        }
        // Not reached for the eight valid letters, since the two branches above cover them all.
        throw (new RuntimeException("DBFFieldFormat : Invalid DBF field format"));
    }
}
