/*
 * Describes one field of a DBF table by reading and writing its 32-byte descriptor directly inside
 * the header's shared byte array, so name, type, length and decimals are fetched from those bytes
 * on each call rather than kept in fields. One constructor checks a descriptor already present in
 * the header bytes; the other validates given parameters and then writes them there. The
 * descriptor then builds and initializes record data: createField returns the typed field view
 * over a record, and clearRecordData writes that type's empty value at recordOffset. Text
 * conversion goes through the header, so names and values use its charset.
 */
package com.torvibex.toolx.dbf;

import com.torvibex.tool.message.Message;

import java.io.IOException;

public class DBFFieldDescriptor {
	
	public static final byte     BINARY  = (byte) 'B';
    public static final byte     CHARACTER = (byte) 'C';
    public static final byte     DATE = (byte) 'D';
    public static final byte     FLOATING = (byte) 'F';
    public static final byte     GENERAL = (byte) 'G';
    public static final byte     LOGICAL = (byte) 'L';
    public static final byte     MEMO = (byte) 'M';
    public static final byte     NUMERIC = (byte) 'N';
    /**
     * Accepted type codes; isValidType scans this array, and validateParameters, createField and
     * clearRecordData each have a branch for exactly these eight.
     */
    private static final byte[]  VALID_TYPES = { BINARY,   CHARACTER,   DATE,   FLOATING,   GENERAL,   LOGICAL,   MEMO,   NUMERIC };
    /**
     * Owner of the header byte array that every getter and setName read or write at offset.
     */
    private DBFHeader    header;
    private int          index;
    /**
     * Start of this field's descriptor in the header bytes; for index 2 it is 32 + 64 = 96.
     */
    private int          offset;
    /**
     * Start of this field's value inside a record's data; the field classes add it to the record's
     * data offset.
     */
    private int          recordOffset;

    /**
     * Wraps a descriptor already present in the header bytes by reading them back through the
     * getters and validating leniently, so odd fixed lengths for B, G, L and M are only printed,
     * while every other failure becomes an IOException.
     */
    DBFFieldDescriptor(DBFHeader header, int index, int recordOffset, boolean strictParse) throws IOException {
        String exMsg;
        this.header = header;
        this.index = index;
        // 32-byte file header, then one 32-byte descriptor per field
        offset = 32 + (index << 5);
        this.recordOffset = recordOffset;
        exMsg = validateParameters(getName(), getType(), getLength(), getDecimalCount(), true);
        if (exMsg != null) {
            throw new IOException("DBFFieldDescriptor : " + exMsg);
        }
    }

    /**
     * Creates a new descriptor. The parameters are validated strictly before anything is written,
     * so a rejected call leaves the header bytes untouched. The name then fills bytes 0..10, the
     * type goes in byte 11, the length in byte 16 and the decimal count in byte 17.
     */
    DBFFieldDescriptor(DBFHeader header, int index, int recordOffset, String name, byte type, int length, int decimalCount)
            throws IllegalArgumentException {
        String exMsg;
        this.header = header;
        this.index = index;
        // 32-byte file header, then one 32-byte descriptor per field
        offset = 32 + (index << 5);
        this.recordOffset = recordOffset;
        exMsg = validateParameters(name, type, length, decimalCount, false);
        if (exMsg != null) {
            throw new IllegalArgumentException("DBFFieldDescriptor : " + exMsg);
        }
        setName(name);
        this.header.getHeaderBytes()[offset + 11] = type;
        // The cast keeps the low 8 bits, and validation limited length to 0..255, so the mask in
        // getLength recovers it; for example, 200 is stored as -56 and read back as 200.
        this.header.getHeaderBytes()[offset + 16] = (byte) length;
        this.header.getHeaderBytes()[offset + 17] = (byte) decimalCount;
    }

    /**
     * Scans from offset+10 down to offset+1 for the last non-zero byte and decodes from offset
     * through it, dropping the zero padding that setName writes. At least one byte is always
     * decoded; the bytes 'ID' followed by nine zeros give length 2.
     */
    public String getName() {
        byte[] headerArr;
        int start, till, ctr;
        headerArr = header.getHeaderBytes();
        start = offset;
        till = offset + 10;
        for (ctr = till; (ctr > start) && (headerArr[ctr] == 0); ctr--) {
            continue;
        }
        return (header.decodeString(headerArr, offset, ctr - start + 1));
    }

    /**
     * Writes at most 11 bytes of the name's header-charset encoding and zero-fills the rest of
     * the 11 bytes.
     */
    private void setName(String name) {
        byte[] headerArr;
        int start, till;
        byte[] nameBytes;
        int ctr,nameCtr;
        headerArr = header.getHeaderBytes();
        start = offset;
        till = offset + 10;
        nameBytes = header.encodeString(name);
        nameCtr = 0;
        while ((nameCtr < nameBytes.length) && (start <= till)) {
            headerArr[start++] = nameBytes[nameCtr++];
        }
        while (start <= till) {
            headerArr[start++] = 0;
        }
    }

    public byte getType() {
        return (header.getHeaderBytes()[offset + 11]);
    }

    /**
     * Masked so the stored byte reads as unsigned 0..255.
     */
    public int getLength() {
        return (header.getHeaderBytes()[offset + 16]  & 0xFF);
    }

    public int getDecimalCount() {
        return (header.getHeaderBytes()[offset + 17]  & 0xFF);
    }

    /**
     * Linear search over VALID_TYPES; any byte not in it, such as 'X', returns false.
     */
    public static boolean isValidType(byte type) {
        for (int ctr=0; ctr<VALID_TYPES.length; ctr++) {
            if (VALID_TYPES[ctr] == type) {
                return (true);
            }
        }
        return (false);
    }

    /**
     * Returns null when the parameters are acceptable, otherwise a message. lenient only affects
     * the fixed lengths of B, G, L and M. A length outside 0..255, which one byte cannot hold, is
     * always rejected; other out-of-range C, F and N lengths are only printed.
     * A short DATE and bad NUMERIC decimals are always rejected. The name is measured in chars.
     */
    static String validateParameters(String name, byte type, int length, int decimalCount, boolean lenient) {
        if (name == null) {
            return ("Field name null");
        }
        if (name.length() == 0) {
            return ("Empty field name");
        }
        if (name.length() > 11) {
            return ("The field name '" + name + "' should have no more than 11 characters");
        }
        if (!isValidType(type)) {
            return ("Unknown field type '" + (char) type + "'");
        }
        if ((length < 0) || (length > 255)) {
            return ("Field length should be 0..255, not " + length);
        }
        if (type == BINARY) {
            if (length != 10) {
            	if(lenient) {
            		Message.print("DBFFieldDescriptor", "BINARY field length should be 10, not " + length);
            	} else {
                	return ("BINARY field length should be 10, not " + length);
            	}
            }
        }
        else if (type == CHARACTER) {
            if ((length <= 0) || (length > 254)) {
            	Message.print("DBFFieldDescriptor", "CHARACTER field length should be 1..254, not " + length);
            }
        }
        else if (type == DATE) {
            // Only a lower bound is applied, so a DATE of length 10 passes.
            if (length < 8) {
                return ("DATE field length should be at least 8, not " + length);
            }
        }
        else if (type == FLOATING) {
            if ((length <= 0) || (length > 20)) {
            	Message.print("DBFFieldDescriptor", "FLOATING field length should be 1..20, not " + length);
            }
        }
        else if (type == GENERAL) {
            if (length != 10) {
            	if(lenient){
            		Message.print("DBFFieldDescriptor", "GENERAL field length should be 10, not " + length);
            	} else {
                    return ("GENERAL field length should be 10, not " + length);
            	}
            }
        }
        else if (type == LOGICAL) {
            if (length != 1) {
            	if(lenient){
            		Message.print("DBFFieldDescriptor", "LOGICAL field length should be 1, not " + length);
            	} else {
                    return ("LOGICAL field length should be 1, not " + length);
            	}
            }
        }
        else if (type == MEMO) {
            if (length != 10) {
            	if(lenient){
            		Message.print("DBFFieldDescriptor", "MEMO field length should be 10, not " + length);
            	} else {
                    return ("MEMO field length should be 10, not " + length);
            	}
            }
        }
        else if (type == NUMERIC) {
            if ((length <= 0) || (length > 20)) {
            	Message.print("DBFFieldDescriptor", "NUMERIC field length should be 1..20, not " + length);
            }
        }
        else {
            // isValidType has already rejected any byte not handled above, so this branch runs
            // only if VALID_TYPES gains a code that has no branch here.
            throw (new RuntimeException("DBFFieldDescriptor : Field type '" + (char) type + "' not supported to check parameters"));
        }
        // Decimals are checked only for NUMERIC; FLOATING and every other type accept any
        // decimalCount, including negative values.
        if (type == NUMERIC) {
            if (decimalCount < 0) {
                return ("Illegal number of decimals " + decimalCount);
            }
            if (decimalCount > 0) {
                // At least two positions must remain for an integer digit and the point. Length 5
                // allows up to 3 decimals ('0.000') and rejects 4, and zero decimals skips the
                // check.
                if (decimalCount >= (length - 1)) {
                    return ("Decimal count " + decimalCount + " too big for NUMERIC field length " + length);
                }
            }
        }
        return (null);
    }

    final int getRecordOffset() {
        return (recordOffset);
    }

    /**
     * Picks the class from the type byte currently in the header, so the returned view always
     * matches the stored descriptor.
     */
    final DBFField createField(DBFRecord record) {
        switch (getType()) {
            case BINARY: {
                return (new DBFFieldBinary(record, this));
            }
            case CHARACTER: {
                return (new DBFFieldCharacter(record, this));
            }
            case DATE: {
                return (new DBFFieldDate(record, this));
            }
            case FLOATING: {
                return (new DBFFieldFloating(record, this));
            }
            case GENERAL: {
                return (new DBFFieldGeneral(record, this));
            }
            case LOGICAL: {
                return (new DBFFieldLogical(record, this));
            }
            case MEMO: {
                return (new DBFFieldMemo(record, this));
            }
            case NUMERIC: {
                return (new DBFFieldNumeric(record, this));
            }
            default : {
                throw (new RuntimeException("DBFFieldDescriptor : Field type '" + (char) getType() + "' not supported to get value"));
            }
        }
    }

    /**
     * recordData is indexed so that the record begins at position 0, because only recordOffset is
     * added. G and M are filled with spaces, L gets '?', F gets a right-aligned '0' and N a zero
     * with its decimals, while B, C and D use helpers of their own field classes.
     */
    final void clearRecordData(byte[] recordData) {
        switch (getType()) {
            case BINARY: {
                DBFFieldBinary.fillWithSpaces(this, recordData, recordOffset);
                break;
            }
            case CHARACTER: {
                DBFFieldCharacter.fillWithSpaces(this, recordData, recordOffset);
                break;
            }
            case DATE: {
                DBFFieldDate.fillDefaultDate(recordData, recordOffset);
                break;
            }
            case FLOATING: {
                DBFFieldFloating.writeEmptyValue(this, recordData, recordOffset);
                break;
            }
            case GENERAL: {
                DBFFieldGeneral.writeEmptyValue(this, recordData, recordOffset);
                break;
            }
            case LOGICAL: {
                DBFFieldLogical.writeUnknownValue(recordData, recordOffset);
                break;
            }
            case MEMO: {
                DBFFieldMemo.writeEmptyValue(this, recordData, recordOffset);
                break;
            }
            case NUMERIC: {
                DBFFieldNumeric.writeZeroValue(this, recordData, recordOffset);
                break;
            }
            default : {
                throw (new RuntimeException("DBFFieldDescriptor : Field type '" + (char) getType() + "' not supported to clear record data"));
            }
        }
    }

    /**
     * Maps a type byte to its constant name and returns 'UNKNOWN' for any other byte instead of
     * throwing.
     */
    public static String getTypeDescription(byte type) {
        switch (type) {
            case BINARY: {
                return ("BINARY");
            }
            case CHARACTER: {
                return ("CHARACTER");
            }
            case DATE: {
                return ("DATE");
            }
            case FLOATING: {
                return ("FLOATING");
            }
            case GENERAL: {
                return ("GENERAL");
            }
            case LOGICAL: {
                return ("LOGICAL");
            }
            case MEMO: {
                return ("MEMO");
            }
            case NUMERIC: {
                return ("NUMERIC");
            }
            default : {
                return ("UNKNOWN");
            }
        }
    }

    final DBFHeader getHeader() {
        return (header);
    }

    /**
     * Decodes with the header's charset, as getName does, so field text and names stay consistent.
     */
    final String readString(byte[] data, int dataOffset, int length) {
        return (header.decodeString(data, dataOffset, length));
    }

    final byte[] toBytes(String value) {
        return (header.encodeString(value));
    }

    public String toString() {
        return ("[FieldDescriptor:name='" + getName() + "',type='" + (char) getType() + "',length=" + getLength() + ",decimals="
                + getDecimalCount() + ",recordOffset=" + recordOffset + "]");
    }

}
