/*
 * Opens an existing DBF table or creates a new one, and reads, overwrites and appends fixed-size
 * records by byte offset. Opening checks that the file exists, takes the version from the first
 * byte, has DBFHeader parse the header and then checks the file length. Creating builds a
 * DBFHeader, writes its bytes plus a trailing byte 26 and writes a .cpg charset file. Record N
 * always starts at header length + N * record size. Appends grow the file, write the records and
 * then the 26 terminator, and only then call header.addRecords to raise the stored count.
 */
package com.torvibex.toolx.dbf;

import com.torvibex.tool.Strings;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

/**
 * Class to represent DBF file.
 * Read information from the file in order to fill the header :
 * <ul>
 * <li>number of records</li>
 * <li>record size</li>
 * <li>type</li>
 * <li>file name</li>
 * <li>version</li>
 * <li>...</li>
 * </ul>
 *
 */
public class DBFFile {

    /** DBF version 3. */
    public static final int VERSION_3 = 3;
    /** DBF version 4. */
    public static final int VERSION_4 = 4;
    /** DBF version 5. */
    public static final int VERSION_5 = 5;
    
    private String fileName;
    private int version;
    /**
     * Holds the header bytes, so the record count used by every range check here is the in-memory
     * copy that addRecords keeps in step with the file.
     */
    private DBFHeader header;

    /**
     * Construct an DBF file.
     *
     * @param fileName file name
     * @throws Exception
     */
    public DBFFile(String fileName) throws Exception {
        // Forwards with hasMemoFile false.
        this(fileName, false);
    }

    /**
     * Construct an DBF file.
     *
     * @param fileName file name
     * @throws Exception
     */
    public DBFFile(String fileName,
            boolean hasMemoFile) throws Exception {
        String fileName1 = Settings.replaceMetaMappings(fileName);
        this.fileName = fileName1;
        if (!FileSystem.fileExists(fileName1)) {
            throw new IOException("DBFFile : File not found '" + fileName1 + "'");
        }
        // Only one byte is read, so bytes[1] and bytes[2] fall back to 0 and only the first byte
        // shapes the version.
        byte[] bytes = readBytes(0, 1);

        // Shifting the first byte left 13 and masking to 16 bits keeps its low three bits. For
        // example, 0x83 << 13 = 0x106000, & 0xFFFF = 0x6000, and >> 13 = 3, so VERSION_3 is
        // chosen.
        int version = ((0 < bytes.length ? (int) bytes[0] & 0xFF : 0)
                << (2 * 6 + 1))
                | ((1 < bytes.length ? (int) bytes[1] & 0xFF : 0)
                << 5)
                | ((2 < bytes.length ? (int) bytes[2] & 0xFF : 0) >> 3);
        version = version & 0xFFFF;

        int dbfVersion = version >> (2 * 6 + 1);
        if (dbfVersion == VERSION_3) {
            this.version = VERSION_3;
        } else if (dbfVersion == VERSION_4) {
            this.version = VERSION_4;
        } else if (dbfVersion == VERSION_5) {
            this.version = VERSION_5;
        } else {
            throw new IOException("DBFFile : Unsupported DBF version ("
                    + dbfVersion + ") or invalid DBF file '" + fileName1 + "'");
        }

        // Must run after the version check, because readHeader reads the header size at offset 8
        // through readBytes on this instance.
        header = DBFHeader.readHeader(this);

        checkFileLength();
    }

    /**
     * Wraps an already built header without touching the disk and without checking the file
     * length.
     */
    public DBFFile(String fileName, int version, DBFHeader header, boolean closeAfterUse) throws Exception {
        this.fileName = fileName;
        this.version = version;
        this.header = header;
    }

    /**
     * Construct an DBF file using configuration arguments.
     *
     * @param fileName file name
     * @param version DBF version
     * @param fieldNames names of fields
     * @param fieldTypes types of fields
     * @param fieldLengths lengths of fields
     * @param fieldDecimalCounts decimal counts of fields
     * @throws Exception
     */
    public DBFFile(final String fileName,
            final int version,
            final String[] fieldNames,
            final byte[] fieldTypes,
            final int[] fieldLengths,
            final int[] fieldDecimalCounts) throws Exception {
        initialize(fileName, version, fieldNames, fieldTypes, fieldLengths, fieldDecimalCounts, Strings.getSystemCharset());
    }

    /**
     * Construct an DBF file using configuration arguments and header.
     *
     * @param fileName file name
     * @param version DBF version
     * @param header descriptor header
     * @throws Exception
     */
    public DBFFile(final String fileName,
            final int version,
            final DBFHeader header) throws Exception {
        int fc;
        // Copies the field layout from the given header but not its record count, so the new file
        // starts with zero records.
        String[] fieldNames = new String[fc = header.getFieldCount()];
        byte[] fieldTypes = new byte[fc];
        int[] fieldLengths = new int[fc];
        int[] fieldDecimalCounts = new int[fc];
        for (int f = 0; f < fc; f++) {
            DBFFieldDescriptor fieldDescriptor = header.getFieldDescriptor(f);
            fieldNames[f] = fieldDescriptor.getName();
            fieldTypes[f] = fieldDescriptor.getType();
            fieldLengths[f] = fieldDescriptor.getLength();
            fieldDecimalCounts[f] = fieldDescriptor.getDecimalCount();
        }
        initialize(fileName, version, fieldNames, fieldTypes, fieldLengths, fieldDecimalCounts, header.getCharset());
    }

    /**
     * Shared by both creating constructors. It overwrites fileName with just the header and a
     * terminator.
     */
    private void initialize(final String fileName,
            final int version,
            final String[] fieldNames,
            final byte[] fieldTypes,
            final int[] fieldLengths,
            final int[] fieldDecimalCounts,
            Charset charset) throws Exception {
        this.fileName = fileName;
        this.version = version;
        header = new DBFHeader(version, fieldNames, fieldTypes, fieldLengths, fieldDecimalCounts, charset);
        byte[] headerBytes = header.getHeaderBytes();
        byte[] bytes = new byte[headerBytes.length + 1];
        System.arraycopy(headerBytes, 0, bytes, 0, headerBytes.length);
        // Byte 26 ends the data. With zero records the file length is header length + 1, which
        // equals the size checkFileLength expects.
        bytes[headerBytes.length] = 26;
        FileSystem.writeFile(this.fileName, bytes);
        checkFileLength();
        // The .cpg name is cut at the last ".dbf" in any letter case. A name without that
        // extension makes writeCharsetFile throw an IOException.
        DBFHeader.writeCharsetFile(fileName, charset);
    }

    /**
     * No file handle is held by this class, so there is nothing to release.
     */
    public void close() throws Exception {
    }

    /**
     * Expected size counts the header, all records and one terminator byte. A length one byte
     * shorter, with no terminator, is also accepted. For example, a 65-byte header with 10 records
     * of 11 bytes gives 176, so 175 or 176 pass, 174 throws and 180 only warns.
     */
    private void checkFileLength() throws Exception {
        long expectedSize = header.getHeaderBytes().length + (long) header.getRecordCount() * (long) header.getRecordSize() + 1L;
        long fileLength;
        if ((fileLength = FileSystem.getFileLength(fileName)) != expectedSize - 1L) {
            if (fileLength < expectedSize) {
                throw new RuntimeException("DBFFile : DBF file '" + fileName
                        + "' should have size " + expectedSize + " instead of smaller " + fileLength);
            } else if (fileLength > expectedSize) {
                Message.printWarning("DBFFile", "DBF file '" + fileName
                        + "' should have size " + expectedSize + " instead of larger " + fileLength);
            }
        }
    }

    private void readInto(long offset, int length, byte[] dest, int destOffset) throws Exception {
        FileSystem.readFilePartInto(fileName, offset, length, dest, destOffset);
    }

    final byte[] readBytes(long offset, int length) throws Exception {
        byte[] bytes = new byte[length];
        readInto(offset, length, bytes, 0);
        return bytes;
    }

    final void updateRecordCount(long offset, int length, byte[] array, int arrayOffset) throws Exception {
        // Copies bytes 4 to 7 of the array to file offset 4, the little-endian record count that
        // readRecordCount decodes.
        FileSystem.modifyFile(fileName, 4, array, 4, 4);
    }

    /**
     * Decodes the little-endian 16-bit record size from bytes 10 and 11. For example, 0x2C and
     * 0x01 give 300.
     */
    static int readRecordSize(byte[] ds, int offset) {
        return (((int) ds[10] & 0xFF))
                | (((int) ds[11] & 0xFF) << (8 * 1));
    }

    /**
     * Decodes the 32-bit little-endian count from bytes 4 to 7. A set top bit gives a negative
     * value, which the DBFHeader reading constructor rejects.
     */
    static int readRecordCount(byte[] ds, int offset) {
        return (((int) ds[4] & 0xFF))
                | (((int) ds[5] & 0xFF) << (8 * 1))
                | (((int) ds[6] & 0xFF) << (8 * 2))
                | (((int) ds[7] & 0xFF) << (8 * 3));
    }

    /**
     * Inverse of readRecordCount, writing the low byte first into bytes 4 to 7.
     */
    static void writeRecordCount(byte[] ds, int offset, int recordCount) {
        int c = recordCount;
        ds[4] = (byte) c;
        ds[5] = (byte) (c >> (8 * 1));
        ds[6] = (byte) (c >> (8 * 2));
        ds[7] = (byte) (c >>> (8 * 3));
    }

    public String getFileName() {
        return fileName;
    }

    public int getVersion() {
        return version;
    }

    public DBFHeader getHeader() {
        return header;
    }

    private void readRecordInto(int recordNumber, byte[] dest, int destOffset) throws Exception {
        int recordCount = header.getRecordCount();
        if (recordNumber < 0 || recordNumber >= recordCount) {
            throw new RuntimeException("DBFFile : Invalid record number "
                    + recordNumber + ", 0.." + recordCount);
        }
        int recordSize = header.getRecordSize();
        // The offset is computed in long, so large record numbers times record size cannot wrap
        // around int.
        readInto((long) header.getHeaderBytes().length + (long) recordNumber * (long) recordSize, recordSize, dest, destOffset);
    }

    public DBFRecord readRecord(int recordNumber) throws Exception {
        byte[] dest = new byte[header.getRecordSize()];
        readRecordInto(recordNumber, dest, 0);
        return new DBFRecord(this, recordNumber, dest, 0);
    }

    /**
     * Reuses the caller's record buffer instead of allocating one, and moves its index to the
     * record that was read.
     */
    public void readRecord(int recordNumber, DBFRecord dest) throws Exception {
        readRecordInto(recordNumber, dest.getDataBytes(), dest.getDataOffset());
        dest.setIndex(recordNumber);
    }

    public void readRecords(int startRecordNumber, int recordCount, byte[] dest, int destOffset) throws Exception {
        int totalRecordCount = header.getRecordCount();
        if (startRecordNumber < 0 || startRecordNumber >= totalRecordCount) {
            throw new RuntimeException("DBFFile : Invalid record number "
                    + startRecordNumber + ", 0.." + totalRecordCount);
        }
        // The start index is checked first, so a zero-length range is still rejected when the
        // start is past the last record.
        if (startRecordNumber + recordCount > totalRecordCount) {
            throw new RuntimeException("DBFFile : Invalid record range "
                    + startRecordNumber + "->" + (startRecordNumber + recordCount) + ", 0.." + totalRecordCount);
        }
        int recordSize = header.getRecordSize();
        long readOffset = header.getHeaderBytes().length + (long) startRecordNumber * recordSize;
        int recordBytes = recordCount * recordSize;
        // Checks the destination buffer before any file access, so no partial copy occurs.
        if (destOffset + recordBytes > dest.length) {
            throw new RuntimeException("DBFFile : Read buffer too small "
                    + destOffset + "->" + (destOffset + recordBytes)
                    + ", 0.." + dest.length);
        }
        byte[] data = FileSystem.readFilePart(fileName, readOffset, recordBytes);
        System.arraycopy(data, 0, dest, destOffset, recordBytes);
    }

    /**
     * Only overwrites existing records. New records go through appendRecord or append.
     */
    public void writeRecord(int recordNumber, DBFRecord record) throws Exception {
        if (recordNumber < 0 || recordNumber >= header.getRecordCount()) {
            throw new IllegalArgumentException("DBFFile : Illegal record number "
                    + recordNumber + " for range 0.." + (header.getRecordCount() - 1));
        }
        // Checks the file length before writing, so a file shorter than the header says fails
        // before any write.
        checkFileLength();
        int headerSize = header.getHeaderBytes().length;
        int recordSize = header.getRecordSize();
        FileSystem.modifyFile(fileName, (long) headerSize + (long)recordNumber * (long)recordSize,
                record.getDataBytes(), record.getDataOffset(), recordSize);
    }

    /**
     * newRecordBytes marks the record as not deleted and clears each field. It throws when the
     * header has no fields. Index 0 stays until the record is read into or written.
     */
    public DBFRecord createEmptyRecord() {
        byte[] data = header.newRecordBytes();
        return new DBFRecord(this, 0, data, 0);
    }

    /**
     * Wraps the caller's buffer as is, so later changes to that buffer show through the record.
     */
    public DBFRecord createRecord(byte[] buffer, int offset) {
        return new DBFRecord(this, 0, buffer, offset);
    }

    /**
     * For example, with a 65-byte header and 10 records of 11 bytes: oldLength is 176 and
     * newLength 187. The record goes at 175, over the old terminator, and the new 26 goes at 186.
     */
    public void appendRecord(DBFRecord record) throws Exception {
        checkFileLength();
        int headerSize = header.getHeaderBytes().length;
        int recordCount = header.getRecordCount();
        int recordSize = header.getRecordSize();
        long oldLength = (long) headerSize + (long) recordCount * recordSize + 1L;
        long newLength = oldLength + recordSize;
        FileSystem.setFileLength(fileName, newLength);
        long recordOffset = (long) headerSize + (long) recordCount * recordSize;
        FileSystem.modifyFile(fileName, recordOffset, record.getDataBytes(), record.getDataOffset(), recordSize);
        FileSystem.modifyFile(fileName, recordOffset + recordSize, new byte[]{26}, 0, 1);
        // The count on disk is raised last, after the data and terminator are in place.
        header.addRecords(this, 1);
    }

    public void append(int count) throws Exception {
        if (count < 0) {
            throw new RuntimeException("DBFFile"
                    + " : Cannot append " + count + " records (negative amount)");
        }
        // Zero is a no-op, so the file length is not even checked.
        if (count == 0) {
            return;
        }
        checkFileLength();
        int headerSize = header.getHeaderBytes().length;
        int recordCount = header.getRecordCount();
        int recordSize = header.getRecordSize();
        long oldLength = (long) headerSize + (long) recordCount * recordSize + 1L;
        DBFRecord emptyRecord = createEmptyRecord();
        long newLength = oldLength + recordSize * count;
        FileSystem.setFileLength(fileName, newLength);
        // Writes every empty record through one handle, which the finally block closes even when a
        // write fails.
        RandomAccessFile raf = new RandomAccessFile(fileName, "rw");
        try {
            raf.seek((long) headerSize + (long) recordCount * recordSize);
            byte[] dataBytes = emptyRecord.getDataBytes();
            for (int i = 0; i < count; i++) {
                raf.write(dataBytes, 0, recordSize);
            }
            // Ends the data with the terminator right after the last new record, matching the
            // newLength set above.
            raf.write(new byte[]{26}, 0, 1);
        } finally {
            raf.close();
        }
        header.addRecords(this, count);
    }

    /**
     * The records array must hold count * recordSize contiguous bytes starting at recordsOffset.
     */
    public void append(int count, byte[] records, int recordsOffset) throws Exception {
        if (count < 0) {
            throw new RuntimeException("DBFFile"
                    + " : Cannot append " + count + " records (negative amount)");
        }
        if (count == 0) {
            return;
        }
        checkFileLength();
        int headerSize = header.getHeaderBytes().length;
        int recordCount = header.getRecordCount();
        int recordSize = header.getRecordSize();
        long oldLength = (long) headerSize + (long) recordCount * recordSize + 1L;
        long newLength = oldLength + ((long) recordSize) * count;
        FileSystem.setFileLength(fileName, newLength);
        long recordOffset = (long) headerSize + (long) recordCount * recordSize;
        // One write covers all new records, and the terminator follows at the byte after them.
        FileSystem.modifyFile(fileName, recordOffset, records, recordsOffset, count * recordSize);
        FileSystem.modifyFile(fileName, recordOffset + count * recordSize, new byte[]{26}, 0, 1);
        header.addRecords(this, count);
    }
}
