/*
 * Holds a FLOATING value as right-aligned ASCII text in a record's bytes, where leading spaces are
 * padding. valueLength tracks how many trailing bytes form the value, so the getters return it
 * without the padding. The constructor measures it from the existing bytes, and clearValue and
 * setValue keep it in step with what they write.
 */
package com.torvibex.toolx.dbf;

import java.math.BigDecimal;

public class DBFFieldFloating extends DBFField {
    /**
     * Count of bytes at the end of the field that hold the value; the value starts at fieldStart +
     * length - valueLength.
     */
    private int valueLength;

    DBFFieldFloating(DBFRecord record, DBFFieldDescriptor fieldDesc) {
        super(record, fieldDesc);
        byte[] data;
        int ctr, till;
        data = this.record.getDataBytes();
        ctr = till = (this.record.getDataOffset() + this.descriptor.getRecordOffset());
        till = till + this.descriptor.getLength() - 1;
        // Stops one byte short of the end, so an all-space field gives valueLength 1 (the last
        // space), while '   1.5' in 6 bytes gives 3.
        while ((ctr < till) && (data[ctr] == 0x20)) {
            ctr++;
        }
        valueLength = (till - ctr) + 1;
    }

    static void writeEmptyValue(DBFFieldDescriptor fieldDesc, byte[] data, int offset) {
        int ctr, length;
        length = fieldDesc.getLength();
        for (ctr = 0; ctr < (length - 1); ctr++) {
            data[offset + ctr] = 0x20;
        }
        // '0' goes in the last byte, matching the valueLength of 1 that clearValue sets.
        data[offset + length - 1] = '0';
    }

    public void clearValue() {
        writeEmptyValue(this.descriptor, this.record.getDataBytes(), record.getDataOffset() + this.descriptor.getRecordOffset());
        valueLength = 1;
    }

    public DBFFieldValue getFieldValue() {
        return (new DBFFieldValue(getHeader(), DBFFieldDescriptor.FLOATING, this.record.getDataBytes(), this.record.getDataOffset()
                + this.descriptor.getRecordOffset() + this.descriptor.getLength() - valueLength, valueLength));
    }

    public void getFieldValue(DBFFieldValue fldVal) {
        fldVal.set(DBFFieldDescriptor.FLOATING, this.record.getDataBytes(), this.record.getDataOffset()
                + this.descriptor.getRecordOffset() + this.descriptor.getLength() - valueLength, valueLength);
    }

    public String getStringValue() {
        return (getValue());
    }

    public String getValue() {
        return (new String(this.record.getDataBytes(), this.record.getDataOffset() + this.descriptor.getRecordOffset()
                + this.descriptor.getLength() - valueLength, valueLength));
    }

    public void setValue(String value) throws IllegalArgumentException {
        int ctr, length, buf;
        BigDecimal bdVal;
        byte[] data;
        // parsed only to reject values that are not numbers
        bdVal = new BigDecimal(value);
        length = value.length();
        if (length > this.descriptor.getLength()) {
            throw (new IllegalArgumentException("DBFFieldFloating : Numeric value '" + value
                    + "' too long to fit in FLOATING field of size " + this.descriptor.getLength()));
        }
        // Width of the padding: with field length 8 and value '-2.5', 4 spaces precede the 4
        // characters.
        buf = this.descriptor.getLength() - length;
        data = this.record.getDataBytes();
        for (ctr = 0; ctr < this.descriptor.getLength(); ctr++) {
            data[this.record.getDataOffset() + this.descriptor.getRecordOffset() + ctr] = (ctr < buf)
                    ? (byte) 0x20 : (byte) value.charAt(ctr - buf);
        }
        valueLength = length;
    }

    public String toString() {
        return ("[Floating:'" + getValue() + "']");
    }

}
