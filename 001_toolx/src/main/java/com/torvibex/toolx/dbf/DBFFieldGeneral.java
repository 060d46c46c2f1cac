/*
 * Exposes a GENERAL field as an opaque block of bytes in a record, spanning the descriptor's full
 * length, with spaces as its empty value. The value is handed out whole, without trimming, either
 * as a DBFFieldValue over the record bytes or as a String.
 */
package com.torvibex.toolx.dbf;

public class DBFFieldGeneral extends DBFField {

    DBFFieldGeneral(DBFRecord record, DBFFieldDescriptor fieldDesc) {
        super(record, fieldDesc);
    }

    /**
     * Fills every byte of the field with spaces; offset must be the absolute position of the
     * field's first byte in data.
     */
    static void writeEmptyValue(DBFFieldDescriptor fieldDesc, byte[] data, int offset) {
        int ctr, length;
        length = fieldDesc.getLength();
        for (ctr = 0; ctr < length; ctr++) {
            data[offset + ctr] = 0x20;
        }
    }

    public void clearValue() {
        writeEmptyValue(this.descriptor, this.record.getDataBytes(), record.getDataOffset() + this.descriptor.getRecordOffset());
    }

    public DBFFieldValue getFieldValue() {
        return (new DBFFieldValue(getHeader(), DBFFieldDescriptor.GENERAL, this.record.getDataBytes(), this.record.getDataOffset()
                + this.descriptor.getRecordOffset(), this.descriptor.getLength()));
    }

    public void getFieldValue(DBFFieldValue fldVal) {
        fldVal.set(DBFFieldDescriptor.GENERAL, this.record.getDataBytes(), this.record.getDataOffset() + this.descriptor.getRecordOffset(),
                this.descriptor.getLength());
    }

    /**
     * new String(byte[], int, int) decodes with the platform default charset, whereas the memo
     * field decodes through the header.
     */
    public String getStringValue() {
        return (new String(this.record.getDataBytes(), this.record.getDataOffset() + this.descriptor.getRecordOffset(), this.descriptor
                .getLength()));
    }

    public String toString() {
        return ("[General:" + "]");
    }

}
