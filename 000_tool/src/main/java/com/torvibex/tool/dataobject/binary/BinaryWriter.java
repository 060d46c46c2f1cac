/*
 * Encodes an object graph in the form BinaryReader decodes. writeObject writes the int version,
 * then writeValue writes a one-byte tag and a payload, calling itself for array elements and for
 * each property of a data object. Properties are taken in definition-list order through
 * PropertyValue.get and stored under their short names. A value of a type not listed in writeValue
 * raises an IOException, and the bytes already written stay in the stream.
 */
package com.torvibex.tool.dataobject.binary;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.PropertyValue;
import com.torvibex.tool.itemio.OutputStreamWrapper;

/**
 * Writes data objects (with all their properties, nested objects included) to a stream in binary form; read
 * back with BinaryReader.
 */
public class BinaryWriter {

    /**
     * Written at the start of every writeObject call, so each object in a stream carries its own
     * version.
     */
    private final int version;
    private final DataOutputStream out;
    private final String target;

    /** Creates a writer of the given format version. */
    public BinaryWriter(int version, OutputStreamWrapper out) {
        this.version = version;
        this.out = new DataOutputStream(out);
        this.target = out.getDescription();
    }

    /** Writes the version and an object (may be null). The caller flushes the stream. */
    public void writeObject(I_DataObject object) throws Exception {
        out.writeInt(version);
        writeValue(object);
    }

    /** Returns the number of bytes written so far. */
    public long getByteCount() {
        // DataOutputStream.size counts the bytes written through out, including earlier
        // writeObject calls; on overflow it stays at Integer.MAX_VALUE.
        return out.size();
    }

    private void writeString(String s) throws IOException {
        // The prefix is the UTF-8 byte count, not the char count: "é" is 1 char but 2 bytes, so 2
        // is written.
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }

    private void writeValue(Object v) throws Exception {
        if (v == null) {
            out.writeByte(BinaryFormat.NULL);
        } else if (v instanceof Boolean) {
            out.writeByte(BinaryFormat.BOOLEAN);
            out.writeBoolean((Boolean) v);
        } else if (v instanceof Byte) {
            out.writeByte(BinaryFormat.BYTE);
            out.writeByte((Byte) v);
        } else if (v instanceof Integer) {
            out.writeByte(BinaryFormat.INT);
            out.writeInt((Integer) v);
        } else if (v instanceof Long) {
            out.writeByte(BinaryFormat.LONG);
            out.writeLong((Long) v);
        } else if (v instanceof Double) {
            out.writeByte(BinaryFormat.DOUBLE);
            out.writeDouble((Double) v);
        } else if (v instanceof String) {
            out.writeByte(BinaryFormat.STRING);
            writeString((String) v);
        } else if (v instanceof byte[]) {
            out.writeByte(BinaryFormat.BYTES);
            out.writeInt(((byte[]) v).length);
            out.write((byte[]) v);
        } else if (v instanceof String[] || v instanceof I_DataObject[]) {
            Object[] a = (Object[]) v;
            out.writeByte(v instanceof String[] ? BinaryFormat.STRING_ARRAY : BinaryFormat.OBJECT_ARRAY);
            out.writeInt(a.length);
            for (Object e : a) writeValue(e);
        } else if (v instanceof I_DataObject) {
            I_DataObject o = (I_DataObject) v;
            DataPropertyDefinitionList list = o.getPropertyDefinitions();
            out.writeByte(BinaryFormat.OBJECT);
            writeString(o.getClass().getName());
            // The count covers every definition, obsolete ones included; the reader drops obsolete
            // values on its side.
            out.writeInt(list.getCount());
            for (int i = 0; i < list.getCount(); i++) {
                DataPropertyDefinition d = list.get(i);
                writeString(d.getShortName());
                writeValue(PropertyValue.get(o, d));
            }
        } else {
            // Reached by unsupported types such as Float, Character or int[].
            throw new IOException("BinaryWriter : Cannot write a value of " + v.getClass().getName() + " to " + target);
        }
    }
}
