package com.torvibex.toolx.dbf;

/**
 * Class to represent a record in the DBF. A record is composed by:
 * <ul>
 * <li>DBFFile file - Dbf file that contains this record.</li>
 * <li>int index - Index of the record</li>
 * <li>byte[] dataBytes - Data array</li>
 * <li>int dataOffset -  Offset of the data in the array</li>
 * </ul>
 *
 */
public class DBFRecord {
    private DBFFile file;
    private int index;
    private byte[] dataBytes;
    /**
     * This is the index of the deletion flag within dataBytes, with fields following it, so a
     * record may sit inside a larger array.
     */
    private int dataOffset;

    /**
     * Instance a DBF record.
     *
     * @param file dbf
     * @param index index of the new record
     * @param data
     * @param dataOffset
     */
    DBFRecord(DBFFile file, int index, byte[] data, int dataOffset) {
        this.file = file;
        this.index = index;
        // The array is referenced, not copied, so field values created from this record read the
        // same bytes.
        this.dataBytes = data;
        this.dataOffset = dataOffset;
    }

    /**
     * Set by DBFFile.readRecord(int, DBFRecord) after a successful read.
     */
    final void setIndex(int index) {
        this.index = index;
    }

    /**
     * Get data array bytes.
     * @return 
     */
    public byte[] getDataBytes() {
        return dataBytes;
    }

    /**
     * Get the data offset in the array data.
     * @return 
     */
    public int getDataOffset() {
        return dataOffset;
    }

    /**
     * Set the data array of the DBFRecord.
     * @param data
     * @param dataOffset 
     */
    public void setDataBytes(byte[] data, int dataOffset) {
        dataBytes = data;
        this.dataOffset = dataOffset;
    }

    /**
     * Get the file which contain this record.
     *
     * @return the file
     */
    public DBFFile getFile() {
        return file;
    }

    /**
     * Check if records is deleted or not.
     *
     * @return true if the record is deleted, false otherwise.
     */
    public boolean isDeleted() {
        // Only '*' counts as deleted. Any other flag byte, including 0, reads as not deleted.
        if (dataBytes[dataOffset] == '*') {
            return true;
        }
        return false;
    }

    /**
     * Set the record to deleted or not.
     *
     * @param deleted set to true to delete this record, false to restore it
     */
    public void setDeleted(boolean deleted) {
        // This changes the bytes in memory only. The file changes when the record is written or
        // appended.
        if (deleted) {
            dataBytes[dataOffset] = '*';
        } else {
            dataBytes[dataOffset] = ' ';
        }
    }

    /**
     * Get field value using the index of it.
     *
     * @param fieldNumber index of the field that we want the value
     * @return an DBFField
     */
    public DBFField getField(int fieldNumber) {
        DBFFieldDescriptor descriptor = file.getHeader().getFieldDescriptor(fieldNumber);
        return descriptor.createField(this);
    }

    /**
     * Get field value using the field descriptor.
     *
     * @param descriptor the field descriptor
     * @return an DBFField
     */
    public DBFField getField(DBFFieldDescriptor descriptor) {
        return descriptor.createField(this);
    }
}
