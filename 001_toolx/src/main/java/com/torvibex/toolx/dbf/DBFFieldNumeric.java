/*
 * Stores a NUMERIC value as right-aligned decimal text in a record's bytes, with exactly the
 * descriptor's decimal count after the point. setValue parses any BigDecimal string, rounds it
 * half away from zero to that many decimals and pads it with leading spaces. valueLength then
 * marks the trailing bytes that form the value, which the getters return without padding. The
 * constructor measures valueLength from the existing bytes, and clearValue resets it along with
 * the zero it writes.
 */
package com.torvibex.toolx.dbf;

import java.math.BigDecimal;
import java.math.BigInteger;

public class DBFFieldNumeric extends DBFField {
    /**
     * Trailing bytes holding the value; it is 0 for an all-space field, so getValue then returns
     * no characters.
     */
    private int valueLength;

    DBFFieldNumeric(DBFRecord record, DBFFieldDescriptor fieldDesc) {
        super(record, fieldDesc);
        byte[] data;
        int ctr, till;
        data = this.record.getDataBytes();
        ctr = till = (this.record.getDataOffset() + this.descriptor.getRecordOffset());
        till = till + this.descriptor.getLength() - 1;
        while ((ctr < till) && (data[ctr] == 0x20)) {
            ctr++;
        }
        // Unlike the FLOATING field, an all-space field counts as no value at all rather than as a
        // one-byte value.
        if ((ctr == till) && (data[till] == 0x20)) {
            valueLength = 0;
        }
        else {
            valueLength = (till - ctr) + 1;
        }
    }

    /**
     * Fills from the right: the decimal zeros, a point if decimals > 0, one '0', then spaces.
     * Length 6 with 2 decimals gives '  0.00'.
     */
    static void writeZeroValue(DBFFieldDescriptor fieldDesc, byte[] data, int offset) {
        int ctr, length, decimals;
        length = fieldDesc.getLength();
        decimals = fieldDesc.getDecimalCount();
        ctr = length - 1;
        for (int ctr2 = decimals; ctr2 > 0; ctr2--) {
            data[offset + ctr] = '0';
            ctr--;
        }
        if (decimals > 0) {
            data[offset + ctr] = '.';
            ctr--;
        }
        data[offset + ctr] = '0';
        ctr--;
        while (ctr >= 0) {
            data[offset + ctr] = 0x20;
            ctr--;
        }
    }

    public void clearValue() {
        writeZeroValue(this.descriptor, this.record.getDataBytes(), record.getDataOffset() + this.descriptor.getRecordOffset());
        // Matches what writeZeroValue wrote: '0.00' is 4 bytes for 2 decimals, and '0' is 1 byte
        // with none.
        valueLength = (this.descriptor.getDecimalCount() > 0) ? (this.descriptor.getDecimalCount() + 2) : 1;
    }

    public DBFFieldValue getFieldValue() {
        return (new DBFFieldValue(getHeader(), DBFFieldDescriptor.NUMERIC, this.record.getDataBytes(), this.record.getDataOffset()
                + this.descriptor.getRecordOffset() + this.descriptor.getLength() - valueLength, valueLength));
    }

    public void getFieldValue(DBFFieldValue fldVal) {
        fldVal.set(DBFFieldDescriptor.NUMERIC, this.record.getDataBytes(), this.record.getDataOffset() + this.descriptor.getRecordOffset()
                + this.descriptor.getLength() - valueLength, valueLength);
    }

    public String getStringValue() {
        return (getValue());
    }

    public String getValue() {
        return (new String(this.record.getDataBytes(), this.record.getDataOffset() + this.descriptor.getRecordOffset()
                + this.descriptor.getLength() - valueLength, valueLength));
    }

    public void setValue(String value) throws IllegalArgumentException {
        int ctr, length, buf, decimals, signum;
        BigDecimal bdVal;
        BigInteger biVal;
        byte[] data;
        bdVal = new BigDecimal(value);
        decimals = this.descriptor.getDecimalCount();
        if (decimals > 0) {
            // Scales the value to a whole count of the last decimal place, so '3.14159' with 2
            // decimals becomes 314.159.
            bdVal = bdVal.movePointRight(decimals);
        }
        signum = bdVal.signum();
        // Adding 0.5 away from zero and then truncating with toBigInteger rounds half away from
        // zero. 314.659 truncates to 314, and -1.5 with no decimals becomes -2.
        if (signum < 0) {
            bdVal = bdVal.add(new BigDecimal(-0.5));
        }
        else if (signum > 0) {
            bdVal = bdVal.add(new BigDecimal(0.5));
        }
        biVal = bdVal.toBigInteger();
        value = biVal.toString();
        length = value.length();
        if (decimals > 0) {
            String sign = "";
            if (value.startsWith("-")) {
                // pad and split the digits only, the sign goes in front afterwards
                sign = "-";
                value = value.substring(1);
                length = value.length();
            }
            // Left-pads with zeros so that at least one digit precedes the point: '5' with 2
            // decimals becomes '005', then '0.05'.
            if (length <= decimals) {
                StringBuffer newValue;
                newValue = new StringBuffer();
                while (length <= decimals) {
                    newValue.append('0');
                    length++;
                }
                newValue.append(value);
                value = newValue.toString();
                length = value.length();
            }
            buf = length - decimals;
            value = sign + value.substring(0, buf) + "." + value.substring(buf);
            length = value.length();
        }
        // The check is made on the formatted text, including sign and point, so '-12.34' needs 6
        // bytes.
        if (length > this.descriptor.getLength()) {
            throw (new IllegalArgumentException("DBFFieldNumeric : Numeric value '" + value + "' too long to fit in NUMERIC field of size "
                    + this.descriptor.getLength() + "," + decimals));
        }
        buf = this.descriptor.getLength() - length;
        data = this.record.getDataBytes();
        for (ctr = 0; ctr < this.descriptor.getLength(); ctr++) {
            data[this.record.getDataOffset() + this.descriptor.getRecordOffset() + ctr] = (ctr < buf)
                    ? (byte) 0x20 : (byte) value.charAt(ctr - buf);
        }
        valueLength = length;
    }

    public String toString() {
        return ("[Numeric:'" + getValue() + "']");
    }

}
