package com.torvibex.toolx.dbf;

/**
 * Binary field of a DBF file.
 */
public class DBFFieldBinary extends DBFField {
    /**
     * Constructor of a binary field of a DBF file.
     * @param record DBFRecord this field belongs to.
     * @param descriptor Type descriptor of this field.
     */
    DBFFieldBinary(DBFRecord record, DBFFieldDescriptor descriptor) {
        super(record, descriptor);
    }

    /**
     * Clear a field value by filling it with spaces.
     * @param descriptor FieldDescriptor that gives the length of the field.
     * @param data Data bytes of the DBFRecord.
     * @param offset Offset in the DBFRecord of this field's value (oldOffset+fieldDescriptor.recordOffset).
     */
    static void fillWithSpaces(DBFFieldDescriptor descriptor, byte[] data, int offset) {
        // Writes exactly the field length; the offset must already include the field's position in
        // the record.
        int length = descriptor.getLength();
        for(int i=0; i<length; i++) {
            data[offset+i] = ' ';
        }
    }

    /**
     * Clear this field value by filling it with spaces.
     */
    public void clearValue() {
        // A cleared binary field holds spaces, not zero bytes.
        fillWithSpaces(descriptor, record.getDataBytes(), record.getDataOffset()+descriptor.getRecordOffset());
    }

    /**
     * Getter for the value of this DBFFieldBinary as a generic DBFFieldValue object.
     * @return The value of the DBFFieldBinary.
     */
    public DBFFieldValue getFieldValue() {
        // 66 is the ASCII code of 'B', the type character of this field. The full field length is
        // used, trailing spaces included.
        return new DBFFieldValue(getHeader(), (byte) 66, record.getDataBytes(), record.getDataOffset()+descriptor.getRecordOffset(), descriptor.getLength());
    }

    /**
     * Write the DBFFieldBinary value into the specified object.
     * @param value Object into which the value will be written.
     */
    public void getFieldValue(DBFFieldValue value) {
        value.set((byte) 66, record.getDataBytes(), record.getDataOffset()+descriptor.getRecordOffset(), descriptor.getLength());
    }

    /**
     * Getter for the DBFFieldBinary value as a String object.
     * @return The DBFFieldBinary value as a String object.
     */
    public String getStringValue() {
        // Decodes the whole field with the platform default charset, without trimming.
        return new String(record.getDataBytes(), record.getDataOffset()+descriptor.getRecordOffset(), descriptor.getLength());
    }

    /**
     * Return a String representation of this DBFFieldBinary.
     * @return A String representation of this DBFFieldBinary.
     */
    public String toString() {
        // The content is not included in this representation.
        StringBuilder buffer = new StringBuilder();
        buffer.append("[Binary:]");
        return buffer.toString();
    }
}
