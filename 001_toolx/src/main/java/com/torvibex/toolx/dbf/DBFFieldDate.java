package com.torvibex.toolx.dbf;

import java.text.SimpleDateFormat;

/**
 * Date field of a DBFRecord.
 */
public class DBFFieldDate extends DBFField {
    /** Format for a date stored in "yyyymmdd" */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
    /** String returned when the date is null. */
    public static final String NULL_DATE = "00000000";

    /**
     * Constructor of a date field of a DBFRecord.
     * @param record DBFRecord this field belongs to.
     * @param descriptor Type descriptor of this field.
     */
    DBFFieldDate(DBFRecord record, DBFFieldDescriptor descriptor) {
        super(record, descriptor);
    }

    /**
     * Write the default date "19700101" to an 8 bytes buffer.
     *@param data Array for data storage.
     *@param offset Write the default date beginning with data[offset].
     */
    static void fillDefaultDate(byte[] data, int offset) {
        // Always writes 8 bytes, whatever the descriptor length, so the field must be at least 8
        // bytes long.
        data[offset++] = '1';
        data[offset++] = '9';
        data[offset++] = '7';
        data[offset++] = '0';
        data[offset++] = '0';
        data[offset++] = '1';
        data[offset++] = '0';
        data[offset++] = '1';
    }

    /**
     * Clear this field value by writing the default date. It will not appear as blank when calling getStringValue().
     */
    public void clearValue() {
        // A cleared date reads "19700101", not blanks or NULL_DATE.
        fillDefaultDate(record.getDataBytes(), record.getDataOffset()+descriptor.getRecordOffset());
    }

    /**
     * Getter for the value of this DBFFieldDate as a generic DBFFieldValue object.
     * @return The value of the DBFFieldDate.
     */
    public DBFFieldValue getFieldValue() {
        // 68 is the ASCII code of 'D'; the full field length is used.
        return new DBFFieldValue(getHeader(), (byte) 68, record.getDataBytes(), record.getDataOffset()+descriptor.getRecordOffset(), descriptor.getLength());
    }

    /**
     * Write the value of this DBFFieldDate into the specified object.
     * @param value Object into which the value will be written.
     */
    public void getFieldValue(DBFFieldValue value) {
        value.set((byte) 68, record.getDataBytes(), record.getDataOffset()+descriptor.getRecordOffset(), descriptor.getLength());
    }

    /**
     * Getter for the DBFFieldDate value as a String object.
     * @return The DBFFieldDate value as a String object.
     */
    public String getStringValue() {
        return getValue();
    }

    /**
     * Getter for the value of the DBFFieldDate in ISO-formatted string: "yyyymmdd".
     * @return String representation of the DBFFieldDate value.
     */
    public String getValue() {
        // Returns the raw field bytes without trimming, decoded with the platform default charset.
        return new String(record.getDataBytes(), record.getDataOffset()+descriptor.getRecordOffset(), descriptor.getLength());
    }

    /**
     * Setter for the value of the DBFFieldDate in ISO-formatted string: "yyyymmdd".
     * @param value String representation of the DBFFieldDate value.
     * @throws IllegalArgumentException If value is null or not ISO-formatted String: "yyyymmdd".
     */
    public void setValue(String value) throws IllegalArgumentException {
        if(value == null) {
            throw new IllegalArgumentException("DBFFieldDate : Date string null");
        }
        // Only the shape is checked (8 ASCII digits); month and day ranges are not validated.
        if(value.length() != 8) {
            throw new IllegalArgumentException("DBFFieldDate : Invalid 'yyyymmdd' date string '"+value+"'");
        }
        for(int i=-0; i<8; i++) {
            if(value.charAt(i) < '0' || value.charAt(i) > '9') {
                throw new IllegalArgumentException("DBFFieldDate : Invalid 'yyyymmdd' date string '"+value+"'");
            }
        }
        byte[] text = value.getBytes();

        byte[] data = record.getDataBytes();
        int offset = record.getDataOffset()+descriptor.getRecordOffset();
        int length = descriptor.getLength();
        // A field longer than 8 bytes is padded with spaces, and a shorter one keeps only the
        // leading digits.
        for(int i=0; i<length; i++) {
            data[offset+i] = i < text.length ? text[i] : (byte) ' ';
        }
    }

    /**
     * Return a String representation of this DBFFieldDate.
     * @return A String representation of this DBFFieldDate.
     */
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("[Date:'");
        buffer.append(getValue());
        buffer.append("']");
        return buffer.toString();
    }
}
