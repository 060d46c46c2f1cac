/*
 * Exposes a MEMO field as the descriptor's full-length run of bytes in a record, filled with
 * spaces when empty. Its string form is decoded with the header's charset through the descriptor,
 * and the DBFFieldValue views cover the whole field without trimming padding.
 */
package com.torvibex.toolx.dbf;

public class DBFFieldMemo extends DBFField {

    DBFFieldMemo(DBFRecord record, DBFFieldDescriptor fieldDesc) {
        super(record, fieldDesc);
    }

    /**
     * Writes spaces over every byte of the field, starting at the absolute offset given.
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
        return (new DBFFieldValue(getHeader(), DBFFieldDescriptor.MEMO, this.record.getDataBytes(), this.record.getDataOffset()
                + this.descriptor.getRecordOffset(), this.descriptor.getLength()));
    }

    public void getFieldValue(DBFFieldValue fldVal) {
        fldVal.set(DBFFieldDescriptor.MEMO, this.record.getDataBytes(), this.record.getDataOffset() + this.descriptor.getRecordOffset(),
                this.descriptor.getLength());
    }

    public String getStringValue() {
        return (this.descriptor.readString(this.record.getDataBytes(), this.record.getDataOffset()
                + this.descriptor.getRecordOffset(), this.descriptor.getLength()));
    }

    public String toString() {
        return ("[Memo:" + "]");
    }

}
