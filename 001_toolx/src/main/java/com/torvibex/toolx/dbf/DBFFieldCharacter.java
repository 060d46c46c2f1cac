package com.torvibex.toolx.dbf;

/**
 * Character field of a DBFRecord.
 */
public class DBFFieldCharacter extends DBFField {
    /** Length of the character string in the field (counted without trailing spaces). */
    private int valueLength;

    /**
     * Constructor of a character field of a DBFRecord. Remember the length of the character string but not the content itself.
     * @param record DBFRecord this field belongs to.
     * @param descriptor Type descriptor of this field.
     */
    DBFFieldCharacter(DBFRecord record, DBFFieldDescriptor descriptor) {
        super(record, descriptor);
        // valueLength is computed up front, so that it matches the bytes already present in the
        // record.
        computeLength();
    }

    /**
     * Clear a DBFFieldCharacter data by filling it with spaces.
     * @param descriptor FieldDescriptor that gives the length of the field.
     * @param data Data bytes of the DBFRecord.
     * @param offset Offset in the DBFRecord of this field's value (oldOffset+fieldDescriptor.recordOffset).
     */
    static void fillWithSpaces(DBFFieldDescriptor descriptor, byte[] data, int offset) {
        int length = descriptor.getLength();
        for(int i=0; i<length; i++) {
            data[offset+i] = ' ';
        }
    }

    /**
     * Compute the length of the text written in the field excluding trailing spaces.
     */
    private void computeLength() {
        byte[] data = record.getDataBytes();
        int startOffset = record.getDataOffset()+descriptor.getRecordOffset();
        int endOffset = startOffset+descriptor.getLength()-1;
        // Scans back from the last byte over spaces, stopping at the first byte. E.g. for length
        // 5, "ab   " gives 2, "a    " gives 1, and all spaces gives 0. Only spaces are skipped,
        // not zero bytes.
        for(; endOffset>startOffset && data[endOffset]==' '; endOffset--);
        if(startOffset == endOffset && data[endOffset] == ' ') {
            this.valueLength = 0;
        } else {
            this.valueLength = endOffset-startOffset+1;
        }
    }

    /**
     * Clear this field value by filling it with spaces.
     */
    public void clearValue() {
        fillWithSpaces(descriptor, record.getDataBytes(), record.getDataOffset()+descriptor.getRecordOffset());
        // Sets valueLength directly, since the field now holds only spaces.
        valueLength = 0;
    }

    /**
     * Getter for the value of this DBFFieldCharacter as a generic DBFFieldValue object.
     * @return The value of the DBFFieldCharacter.
     */
    public DBFFieldValue getFieldValue() {
        // 67 is the ASCII code of 'C'. The length is valueLength, so trailing spaces are excluded.
        return new DBFFieldValue(getHeader(), (byte) 67, record.getDataBytes(), record.getDataOffset()+descriptor.getRecordOffset(), valueLength);
    }

    /**
     * Write the value of this DBFFieldCharacter into the specified object.
     * @param value Object into which the value will be written.
     */
    public void getFieldValue(DBFFieldValue value) {
        value.set((byte) 67, record.getDataBytes(), record.getDataOffset()+descriptor.getRecordOffset(), valueLength);
    }

    /**
     * Getter for the DBFFieldCharacter value as a String object.
     * @return The DBFFieldCharacter value as a String object.
     */
    public String getStringValue() {
        return getValue();
    }

    /**
     * Getter for the value of the DBFFieldCharacter without trailing spaces.
     * @return String representation of the DBFFieldCharacter value.
     */
    public String getValue() {
        byte[] data = record.getDataBytes();
        int offset = record.getDataOffset()+descriptor.getRecordOffset();
        return descriptor.readString(data, offset, valueLength);
    }

    /**
     * Setter for the value of the DBFFieldCharacter (it is padded with spaces).
     * @param value String representation of the DBFFieldCharacter value.
     */
    public void setValue(String value) throws IllegalArgumentException {
        byte[] text = descriptor.toBytes(value);

        byte[] data = record.getDataBytes();
        int offset = record.getDataOffset()+descriptor.getRecordOffset();
        int length = descriptor.getLength();
        // Longer text is cut at the field length and shorter text is padded with spaces, e.g.
        // length 4 gives "abcd" for "abcdef" and "ab  " for "ab".
        for(int i=0; i<length; i++) {
            data[offset+i] = i < text.length ? text[i] : (byte) ' ';
        }
        // Recomputed because the written text may itself end with spaces.
        computeLength();
    }

    /**
     * Return a String representation of this DBFFieldCharacter.
     * @return A String representation of this DBFFieldCharacter.
     */
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("[Character:'");
        buffer.append(getValue());
        buffer.append("']");
        return buffer.toString();
    }
}
