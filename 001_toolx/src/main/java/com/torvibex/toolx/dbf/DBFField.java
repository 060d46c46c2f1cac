package com.torvibex.toolx.dbf;

/**
 * Field of a DBFRecord.
 */
public abstract class DBFField {
    /** The DBFRecord this field value belongs to. */
    protected DBFRecord record;
    /** The FieldDescriptor this field's type descriptor belongs to. */
    protected DBFFieldDescriptor descriptor;

    /**
     * Base constructor for every field of a DBFRecord.
     * @param record DBFRecord this field value belongs to.
     * @param descriptor FieldDescriptor this field's type descriptor belongs to.
     */
    protected DBFField(DBFRecord record, DBFFieldDescriptor descriptor) {
        this.record = record;
        this.descriptor = descriptor;
    }

    /**
     * Getter for the DBFRecord of this DBFField.
     * @return The DBFRecord of this DBFField.
     */
    public DBFRecord getRecord() {
        return record;
    }

    /**
     * Getter for the FieldDescriptor of this DBFField.
     * @return The FieldDescriptor of this DBFField.
     */
    public DBFFieldDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * Getter for the DBFHeader of this DBFField.
     * @return The DBFHeader of this DBFField.
     */
    public DBFHeader getHeader() {
        return descriptor.getHeader();
    }

    /**
     * Getter for the value of this field as a generic DBFFieldValue object.
     * @return The value of the DBFField.
     */
    public abstract DBFFieldValue getFieldValue();

    /**
     * Write the value of this DBFField into the specified DBFFieldValue object.
     * @param value Object into which the value will be written.
     */
    public abstract void getFieldValue(DBFFieldValue value);

    /**
     * Getter for the DBFField value as a String object.
     * @return The DBFField value as a String object.
     */
    public abstract String getStringValue();

    /**
     * Reset the value of this DBFField.
     */
     public abstract void clearValue();

    /**
     * Copy the value of the specified DBFField into this one.
     * @param field DBFField to read the value from.
     */
     public void copyValue(DBFField field) {
         // The copy is raw bytes, so both fields must have the same type, length and decimal
         // count, e.g. a C field of length 10 into one of length 12 is rejected.
         if(field.descriptor.getType() != this.descriptor.getType()) {
             throw new IllegalArgumentException("DBFField : Different types");
         }
         if(field.descriptor.getLength() != this.descriptor.getLength()) {
             throw new IllegalArgumentException("DBFField : Different lengths");
         }
         if(field.descriptor.getDecimalCount() != this.descriptor.getDecimalCount()) {
             throw new IllegalArgumentException("DBFField : Different decimal count");
         }
         byte[] srcData = field.record.getDataBytes();
         // Absolute position is the record's data offset plus the field's offset within the
         // record.
         int srcOffset = field.record.getDataOffset()+field.descriptor.getRecordOffset();
         byte[] destData = record.getDataBytes();
         int destOffset = record.getDataOffset()+descriptor.getRecordOffset();
         final int length = field.descriptor.getLength();
         for(int i=0; i<length; i++) {
             destData[destOffset++] = srcData[srcOffset++];
         }
    }
}
