package com.torvibex.toolx.dbf;

import com.torvibex.tool.Files;
import com.torvibex.tool.Strings;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Date;

/**
 * Class to represent the header of DBF. An DBF Header is composed by:
 * <ul>
 * <li>byte[] headerBytes - header of the DBF table.</li>
 * <li>int fieldCount -  fieldCount</li>
 * <li>DBFFieldDescriptor[] fieldDescriptors - Array of field descriptors</li>
 * <li>Charset charset - Charset of the file</li>
 * </ul>
 *
 */
public class DBFHeader {

    /**
     * Record count and size are read from and written into these bytes directly, so they stay the
     * source of those values.
     */
    private byte[] headerBytes;
    private int fieldCount;
    private DBFFieldDescriptor[] fieldDescriptors;
    private Charset charset;

    /**
     * Instance a DBFHeader.
     *
     * @param fileName name of the file
     * @param headerBytes
     * @param charset
     * @throws Exception
     */
    private DBFHeader(String fileName, byte[] headerBytes, Charset charset) throws Exception {
        this.headerBytes = headerBytes;
        this.charset = charset;
        // Each field descriptor takes 32 bytes after a 32-byte file header, plus one terminator
        // byte. For example, 97 bytes give (96 >> 5) - 1 = 2 fields.
        fieldCount = (this.headerBytes.length - 1 /* terminator */) >> 5;
        fieldCount--; /* first 32 bytes are the file header */
        // A wrong terminator is only warned about, and reading continues.
        if (this.headerBytes[this.headerBytes.length - 1] != 13) {
            Message.printWarning("DBFHeader", "DBF file header (terminator character)"
                    + " should be #13, not #" + ((int) this.headerBytes[this.headerBytes.length - 1] & 0xFF));
        }
        // Record size and count are checked before any descriptor is built.
        if (getRecordSize() <= 0) {
            throw new RuntimeException("DBFHeader : Invalid record size "
                    + "in file '" + fileName + "'");
        }
        if (getRecordCount() < 0) {
            throw new RuntimeException("DBFHeader : Invalid record count "
                    + "in file '" + fileName + "'");
        }
        fieldDescriptors = new DBFFieldDescriptor[fieldCount];
        // Offset 0 of each record is the deletion flag, so the first field starts at 1 and each
        // later one starts after the previous length.
        int recordOffset = 1;
        for (int fieldNumber = 0; fieldNumber < fieldCount; fieldNumber++) {
            fieldDescriptors[fieldNumber] = new DBFFieldDescriptor(this, fieldNumber, recordOffset, true);
            recordOffset += fieldDescriptors[fieldNumber].getLength();
        }
    }

    /**
     * Instance the DBFHeader with specific sizes array for attribute fields
     * @param version 
     * @param fieldNames
     * @param fieldTypes
     * @param fieldLengths
     * @param fieldDecimalCounts
     * @param charset
     * @throws IllegalArgumentException 
     */
    DBFHeader(final int version,
            final String[] fieldNames,
            final byte[] fieldTypes,
            final int[] fieldLengths,
            final int[] fieldDecimalCounts,
            Charset charset) throws IllegalArgumentException {
        // Only 3, 4 and 5 are accepted, and the same value is stored in header byte 0.
        boolean okVersion = (version == DBFFile.VERSION_3 || version == DBFFile.VERSION_4 || version == DBFFile.VERSION_5) ? true : false;
        if (!okVersion) {
            throw new IllegalArgumentException("DBFHeader : Incorrect version " + version);
        }
        this.charset = charset;
        int fc;
        fieldCount = fc = fieldNames.length;
        // All four arrays must have the same length as fieldNames.
        if (!(fieldTypes.length == fc && fieldLengths.length == fc && fieldDecimalCounts.length == fc)) {
            throw new IllegalArgumentException("DBFHeader : Field parameter array sizes different");
        }
        // Fields of 10 and 8 bytes give a record size of 19.
        int recordSize = 1; /* include record flag */
        for (int f = 0; f < fc; f++) {
            String errorString;
            if ((errorString = DBFFieldDescriptor.validateParameters(
                    fieldNames[f], fieldTypes[f], fieldLengths[f], fieldDecimalCounts[f], false)) != null) {
                throw new IllegalArgumentException("DBFHeader : Field " + f + ", " + errorString);
            }
            recordSize += fieldLengths[f];
        }
        // Two fields give 32 + 64 + 1 = 97 bytes. Every byte not set below stays 0, including the
        // record count.
        int headerSize = 32 + 32 * fc + 1;
        headerBytes = new byte[headerSize];
        if (version == DBFFile.VERSION_3) {
            headerBytes[0] = 3;
        } else if (version == DBFFile.VERSION_4) {
            headerBytes[0] = 4;
        } else if (version == DBFFile.VERSION_5) {
            headerBytes[0] = 5;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // The year is stored as years since 1900, and the month is shifted from Calendar's 0-based
        // value to 1-12.
        headerBytes[1] = (byte) (year - 1900);
        headerBytes[2] = (byte) (month + 1);
        headerBytes[3] = (byte) day;
        // Header size and record size are little-endian 16-bit values; only their low 16 bits are
        // kept.
        headerBytes[8] = (byte) headerSize;
        headerBytes[9] = (byte) (headerSize >> 8);
        headerBytes[10] = (byte) recordSize;
        headerBytes[11] = (byte) (recordSize >> 8);
        // The reading constructor expects this terminator.
        headerBytes[headerSize - 1] = 13;
        fieldDescriptors = new DBFFieldDescriptor[fc];
        int recordOffset = 1;
        for (int fieldNumber = 0; fieldNumber < fieldNames.length; fieldNumber++) {
            fieldDescriptors[fieldNumber] = new DBFFieldDescriptor(
                    this, fieldNumber, recordOffset,
                    fieldNames[fieldNumber], fieldTypes[fieldNumber],
                    fieldLengths[fieldNumber], fieldDecimalCounts[fieldNumber]);
            recordOffset += fieldLengths[fieldNumber];
        }
    }

    /**
     * Get the header bytes.
     *
     * @return header bytes
     */
    final byte[] getHeaderBytes() {
        return headerBytes;
    }

    /**
     * Get the number of fields.
     *
     * @return the number of fields
     */
    public int getFieldCount() {
        return fieldCount;
    }

    /**
     * Get field descriptor from the index of it.
     *
     * @param fieldNumber index of the field
     * @return the field descriptor
     */
    public DBFFieldDescriptor getFieldDescriptor(int fieldNumber) {
        if (fieldNumber >= 0 && fieldNumber < fieldCount) {
            return fieldDescriptors[fieldNumber];
        }
        throw new RuntimeException("DBFHeader : Invalid field number "
                + fieldNumber + " for " + fieldCount + " fields");
    }

    /**
     * Find the field descriptor corresponding to the name.
     * @param fieldName name of the field
     * @return the field descriptor
     */
    public DBFFieldDescriptor findFieldDescriptor(String fieldName) {
        // Case-insensitive prefix match on the query: a field NAME matches the query "NAME_2". The
        // first matching field in order wins, and null is returned when none matches.
        String fieldNameUpper = fieldName.toUpperCase();
        for (int f = 0, fc = fieldDescriptors.length; f < fc; f++) {
            /* Check the name from the beginning. */
            if (fieldNameUpper.startsWith(fieldDescriptors[f].getName().toUpperCase())) {
                return fieldDescriptors[f];
            }
        }
        return null;
    }

    /**
     * Get the field descriptor corresponding to the name. If the field name cannot be
     * find, throw an exception.
     * @param fieldName name of the field
     * @return the field descriptor named fieldName
     */
    public DBFFieldDescriptor getFieldDescriptor(String fieldName) {
        DBFFieldDescriptor descriptor;
        if ((descriptor = findFieldDescriptor(fieldName)) == null) {
            throw new RuntimeException("DBFHeader : Unable to find DBF field '" + fieldName + "'");
        }
        return descriptor;
    }

    /**
     * Get the number of records in the file.
     *
     * @return the number of records in the file
     */
    public int getRecordCount() {
        // The count is read from the in-memory header bytes, not from the file.
        return DBFFile.readRecordCount(headerBytes, 4);
    }

    /**
     * Set the number of records in the file to <code>recordCount</code>.
     *
     * @param recordCount number of records
     */
    public void setRecordCount(int recordCount) {
        DBFFile.writeRecordCount(headerBytes, 4, recordCount);
    }

    /**
     * Get the record size.
     *
     * @return record size
     */
    public int getRecordSize() {
        return DBFFile.readRecordSize(headerBytes, 10);
    }

    /**
     * Get new record bytes.
     *
     * @return new record bytes
     */
    final byte[] newRecordBytes() {
        // A header without fields cannot produce a record.
        if (fieldDescriptors.length == 0) {
            throw new RuntimeException("DBFHeader"
                    + " : No fields in header when creating new record");
        }
        byte[] recordBytes = new byte[getRecordSize()];
        // A space marks the record as not deleted, the same byte DBFRecord.setDeleted(false)
        // writes.
        recordBytes[0] = 32; /* record is not deleted */
        for (int fieldNumber = 0, fc = fieldDescriptors.length;
                fieldNumber < fc; fieldNumber++) {
            fieldDescriptors[fieldNumber]
                    .clearRecordData(recordBytes);
        }
        return recordBytes;
    }

    /**
     * Add records to the header.
     *
     * @param file file
     * @param recordCount number of records to add
     * @throws Exception
     */
    final void addRecords(DBFFile file, int recordCount) throws Exception {
        // The in-memory count is changed first, then the same four bytes are copied to the file.
        setRecordCount(getRecordCount() + recordCount);
        file.updateRecordCount(4, 4, headerBytes, 4);
    }

    /**
     * Get the Charset.
     * @return the charset
     */
    final Charset getCharset() {
        return charset;
    }

    /**
     * Decode the data array into String.
     * @param data 
     * @param offset the offset corresponding to the position of the field in the dbf file.
     * @param size the size of the value.
     * @return 
     */
    final String decodeString(byte[] data, int offset, int size) {
        // Even with a charset, pure 7-bit text is decoded byte by byte. The charset is used only
        // when some byte has its top bit set.
        if (charset != null) {
            boolean isAscii = true;
            for (int i = 0, pos = offset; i < size; i++) {
                if ((data[pos++] & 0x80) != 0) {
                    isAscii = false;
                    break;
                }
            }
            if (!isAscii) {
                return new String(data, offset, size, charset);
            }
        }
        // Each byte becomes the char with the same code, 0 to 255.
        char[] chars = new char[size];
        for (int i = 0; i < size; i++) {
            chars[i] = (char) (data[offset++] & 0xFF);
        }
        return new String(chars);
    }

    /**
     * Encode the String into array byte.
     * @param s 
     */
    final byte[] encodeString(String s) {
        // This uses the same 7-bit shortcut as decodeString, so text encodes and decodes the same
        // way for a given charset.
        if (charset != null) {
            boolean isAscii = true;
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) > 0x7F) {
                    isAscii = false;
                    break;
                }
            }
            if (!isAscii) {
                return s.getBytes(charset);
            }
        }
        // Each char keeps only its low 8 bits, so without a charset any character above 0xFF is
        // not preserved.
        byte[] bytes = new byte[s.length()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) s.charAt(i);
        }
        return bytes;
    }

    /**
     * Read the charset file to get the charset of the file.
     *
     * @param dbfFileName name of the dbf file
     * @return the charset set 
     * @throws Exception
     */
    private static Charset readCharset(String dbfFileName) throws Exception {
        try {
            String tmpCharsetFileName;
            // The codepage file is the .dbf name with its extension replaced by cpg. When it is
            // absent, the system charset is used.
            if (!FileSystem.fileExists(tmpCharsetFileName = Files.replaceExtension(dbfFileName, "cpg"))) {
                return Strings.getSystemCharset();
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(FileSystem.openInputStream(tmpCharsetFileName)));
            // Only the first line is used.
            String charsetCodePageName;
            try {
                charsetCodePageName = in.readLine();
            } finally {
                in.close();
            }
            String charsetName;
            // An unmapped codepage name falls back to the system charset.
            if ((charsetName = Strings.getCharsetJavaName(charsetCodePageName)) == null) {
                return Strings.getSystemCharset();
            }
            Message.print("DBFHeader",
                    "Using codepage '" + charsetCodePageName + "' (" + charsetName + ") "
                    + "for DBF file '" + dbfFileName + "'");
            Charset charset = null;
            try {
                charset = Charset.forName(charsetName);
            } catch (Exception e) {
                Message.printError("DBFHeader", e, "Error while get charset for name '" + charsetName + "'");
            }
            // An unsupported charset name is logged and also falls back. Other failures are
            // rethrown as IOException.
            return charset != null ? charset : Strings.getSystemCharset();
        } catch (Exception e) {
            throw new IOException("DBFHeader"
                    + " : Error while reading codepage file '" + dbfFileName + "'", e);
        }
    }

    /**
     * Write the charset name to the charset file of this dbf file.
     * @param dbfFileName name of the dbf file
     * @param charset charset of the dbf file
     * @throws Exception 
     */
    static void writeCharsetFile(String dbfFileName, Charset charset) throws Exception {
        // A null charset writes no .cpg file.
        if (charset == null) {
            return;
        }
        try {

            // The name must contain ".dbf" in any case. Otherwise substring fails and the error
            // surfaces as IOException.
            String canonicDbfFileName = dbfFileName.substring(0, dbfFileName.toLowerCase().lastIndexOf(".dbf"));
            String tmpCharsetFileName = canonicDbfFileName + ".cpg";
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(FileSystem.openOutputStream(tmpCharsetFileName)));
            // The Java charset name is stored, not the codepage name read by readCharset.
            try {
                out.write(charset.name());
            } finally {
                out.close();
            }
        } catch (Exception e) {
            throw new IOException("DBFHeader"
                    + " : Error while writing codepage file '" + dbfFileName + "'", e);
        }
    }

    static DBFHeader readHeader(DBFFile file) throws Exception {
        byte[] bytes = file.readBytes(8, 2);
        // Little-endian header size at bytes 8 and 9.
        int headerSize = ((int) bytes[0] & 0xFF) | (((int) bytes[1] & 0xFF) << 8);
        int fieldCount = ((headerSize - 1 /* terminator */) >> 5) - 1;
        // Only sizes of the form 32 * (fields + 1) + 1 are accepted. 97 passes; 100 gives 2
        // fields, expects 97 and is rejected.
        int expectedHeaderSize = ((fieldCount + 1) << 5 /* size of each field */) + 1 /* terminator */;
        if (expectedHeaderSize != headerSize) {
            throw new IOException(DBFHeader.class.getSimpleName() + " : Incorrect DBF file header size " + headerSize);
        }
        byte[] buffer = file.readBytes(0, headerSize);
        // The charset must be known before the header is built, because string values are decoded
        // through it.
        Charset c = DBFHeader.readCharset(file.getFileName());
        return new DBFHeader(file.getFileName(), buffer, c);
    }
}
