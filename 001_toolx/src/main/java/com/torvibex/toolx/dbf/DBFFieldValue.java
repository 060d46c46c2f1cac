package com.torvibex.toolx.dbf;

import com.torvibex.tool.message.Message;

/**
 * Class to represent a value of an DBFField. An DBFField Value is composed by:
 * <ul>
 * <li>DBFFileHeader header - header of the DBF table.</li>
 * <li>byte[] data - Data array</li>
 * <li>in offset - DBFField offset in the data array.</li>
 * <li>int size -  DBFField size</li>
 * <li>byte type - DBFField type</li>
 * </ul>
 *
 */
final public class DBFFieldValue {

    
    private DBFHeader header;
    private byte type;
    private byte[] buffer;
    private int offset;
    private int size;
    /**
     * Shared by every numeric and string getter. Each call resets it, so one instance must not be
     * read from two threads at once.
     */
    private ByteString parser;

    /**
     * Instance a DBFFieldValue with the header as a parameter.
     * @param header 
     */
    public DBFFieldValue(DBFHeader header) {
        this.header = header;
        parser = new ByteString();
    }

    /**
     * Instance a DBFFieldValue with the header describing et value.
     * Set the type, offset, the size of the value and the data array into this field.
     * @param header
     * @param type
     * @param buffer
     * @param offset
     * @param size 
     */
    public DBFFieldValue(DBFHeader header, byte type, byte[] buffer, int offset, int size) {
        this.header = header;
        parser = new ByteString();
        set(type, buffer, offset, size);
    }

    /**
     * Set the type, data array( buffer), offset and size of this field.
     * @param type
     * @param buffer
     * @param offset
     * @param size 
     */
    final public void set(byte type, byte[] buffer, int offset, int size) {
        this.type = type;
        this.buffer = buffer;
        this.offset = offset;
        this.size = size;
    }

    /**
     * Set the DBFField Value from the record and the field descriptor.
     * @param record
     * @param fieldDescriptor 
     */
    final public void set(DBFRecord record, DBFFieldDescriptor fieldDescriptor) {
        // The value keeps a reference to the record's array, not a copy, so later reads see any
        // change made to the record bytes.
        this.type = fieldDescriptor.getType();
        this.buffer = record.getDataBytes();
        // Field offsets are relative to the record start, where byte 0 is the deletion flag. A
        // field at record offset 1 in a record at array offset 40 reads from index 41.
        this.offset = record.getDataOffset() + fieldDescriptor.getRecordOffset();
        this.size = fieldDescriptor.getLength();
    }

    /**
     * Get the type of this value.
     * @return the type
     */
    final public byte getType() {
        return type;
    }

    /**
     * Get the data array.
     * @return 
     */
    final public byte[] getBuffer() {
        return buffer;
    }

    /**
     * Get the offset of this value.
     * @return the offset
     */
    final public int getOffset() {
        return offset;
    }

    /**
     * Get the size of this value.
     * @return the size
     */
    final public int getSize() {
        return size;
    }

    /**
     * Convert the value contain in the data into an boolean.
     * @return 
     */
    final public boolean getBoolean() {
        // Only the first byte is examined. Y, y, T and t are true; every other byte, including a
        // blank, is false.
        final char c = (char) (buffer[offset] & 0xFF);
        if (c == 'Y' || c == 'y' || c == 'T' || c == 't') {
            return true;
        }
        return false;
    }

    /**
     * Convert the value contain in the data into an char.
     * @return 
     */
    final public char getBooleanChar() {
        return (char) (buffer[offset] & 0xFF);
    }

    /**
     * Convert the value contain in the data into an byte.
     * @return 
     */
    final public byte getByte() {
        // Narrowing keeps only the low bits, so a stored 300 returns 44 as a byte.
        return (byte) getInt();
    }

    /**
     * Convert the value contain in the data into an short.
     * @return 
     */
    final public short getShort() {
        return (short) getInt();
    }

    /**
     * Convert the value contain in the data into an int.
     * @return 
     */
    final public int getInt() {
        try {
            parser.set(buffer, offset, size);
            parser.trim();
            // A field of only spaces reads as 0, the same as a stored zero.
            if (parser.getLength() == 0) {
                return 0;
            }
            // A leading '*' is treated as blank and yields 0.
            if (parser.getData()[0] == '*') { // is a blank field query for default
                return 0;
            }
            return parser.parseInt();
        } catch (RuntimeException re) {
            // Parse failures are logged with the raw text and reported as 0, so callers cannot
            // tell a bad value from zero.
            Message.printError(this.getClass().getSimpleName(), "Error while reading integer value '" + getString() + "'");
            return 0;
        }
    }

    /**
     * Convert the value contain in the data into an long.
     * @return 
     */
    final public long getLong() {
        try {
            parser.set(buffer, offset, size);
            parser.trim();
            if (parser.getLength() == 0) {
                return 0;
            }
            if (parser.getData()[0] == '*') { // field is blank query default
                return 0;
            }
            return parser.parseLong();
        } catch (RuntimeException re) {
            Message.printError(this.getClass().getSimpleName(), "Error while reading long value '" + getString() + "'");
            return 0;
        }
    }

    /**
     * Convert the value contain in the data into an float.
     * @return 
     */
    final public float getFloat() {
        // The value is parsed at double precision, then rounded to the nearest float.
        return (float) getDouble();
    }

    /**
     * Convert the value contain in the data into an double.
     * @return 
     */
    final public double getDouble() {
        try {
            parser.set(buffer, offset, size);
            parser.trim();
            if (parser.getLength() == 0) {
                return 0;
            }
            if (parser.getData()[0] == '*') { // field is blank query default
                return 0;
            }
            return parser.parseDouble();
        } catch (RuntimeException re) {
            Message.printError(this.getClass().getSimpleName(), "Error while reading floating value '" + getString() + "'");
            return 0;
        }
    }

    /**
     * Convert the value contain in the data into an String.
     * @return 
     */
    final public String getString() {
        parser.set(buffer, offset, size);
        // Only trailing padding is removed, so leading spaces stay in the result.
        parser.trimTrailing();
        int size1;
        if ((size1 = parser.getLength()) == 0) {
            return "";
        }
        // This decodes size1 bytes from the original offset, which is the field with its trailing
        // padding cut off.
        return header.decodeString(buffer, offset, size1);
    }

    /**
     * Dates are eight ASCII digits: year at 0-3, month at 4-5, day at 6-7. Nothing is checked. A
     * blank field gives ' ' minus '0' = -16 per digit, so the year becomes -17776.
     */
    final public int getYear() {
        int year = 0;
        year += 1000 * (buffer[offset] - '0');
        year += 100 * (buffer[offset + 1] - '0');
        year += 10 * (buffer[offset + 2] - '0');
        year += 1 * (buffer[offset + 3] - '0');
        return year;
    }

    final public int getMonth() {
        int month = 0;
        month += 10 * (buffer[offset + 4] - '0');
        month += 1 * (buffer[offset + 5] - '0');
        return month;
    }

    final public int getDay() {
        int day = 0;
        day += 10 * (buffer[offset + 6] - '0');
        day += 1 * (buffer[offset + 7] - '0');
        return day;
    }
}
