/*
 * Treats a LOGICAL field as the single first byte of its slot in a record. getValue reads that
 * byte as a character, isTrue and isFalse classify it, and setValue writes it after checking it
 * against an allowed set. Cleared fields hold '?', for which both isTrue and isFalse return false.
 */
package com.torvibex.toolx.dbf;

public class DBFFieldLogical extends DBFField {

    DBFFieldLogical(DBFRecord record, DBFFieldDescriptor fieldDesc) {
        super(record, fieldDesc);
    }

    static void writeUnknownValue(byte[] data, int offset) {
        data[offset] = '?';
    }

    public void clearValue() {
        writeUnknownValue(this.record.getDataBytes(), this.record.getDataOffset() + this.descriptor.getRecordOffset());
    }

    public DBFFieldValue getFieldValue() {
        return (new DBFFieldValue(getHeader(), DBFFieldDescriptor.LOGICAL, this.record.getDataBytes(), this.record.getDataOffset()
                + this.descriptor.getRecordOffset(), this.descriptor.getLength()));
    }

    public void getFieldValue(DBFFieldValue fldVal) {
        fldVal.set(DBFFieldDescriptor.LOGICAL, this.record.getDataBytes(), this.record.getDataOffset() + this.descriptor.getRecordOffset(),
                this.descriptor.getLength());
    }

    /**
     * Returns all length bytes of the field, while getValue reads only the first one.
     */
    public String getStringValue() {
        return (new String(this.record.getDataBytes(), this.record.getDataOffset() + this.descriptor.getRecordOffset(), this.descriptor
                .getLength()));
    }

    /**
     * Accepts Y, y, T and t; any other byte, including '?' or a space, is not true.
     */
    public boolean isTrue() {
        char chr;
        chr = getValue();
        if ((chr == 'Y') || (chr == 'y') || (chr == 'T') || (chr == 't')) {
            return (true);
        }
        return (false);
    }

    public boolean isFalse() {
        char chr;
        chr = getValue();
        if ((chr == 'N') || (chr == 'n') || (chr == 'F') || (chr == 'f')) {
            return (true);
        }
        return (false);
    }

    public char getValue() {
        return ((char) (this.record.getDataBytes()[this.record.getDataOffset() + this.descriptor.getRecordOffset()] & 0xFF));
    }

    /**
     * Only the characters in allowed can be written, and all of them are ASCII, so the byte cast
     * loses nothing; a space is accepted as well as '?'.
     */
    public void setValue(char value) throws IllegalArgumentException {
        String allowed;
        allowed = "YyNnTtFf? ";
        if (allowed.indexOf(value) < 0) {
            throw (new IllegalArgumentException("DBFFieldLogical : Invalid logical-character ('" + allowed + "') value '" + value + "'"));
        }
        this.record.getDataBytes()[this.record.getDataOffset() + this.descriptor.getRecordOffset()] = (byte) value;
    }

    public String toString() {
        return ("[Logical:'" + getValue() + "']");
    }

}
