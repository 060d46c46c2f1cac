/*
 * Decodes the tagged value tree that BinaryWriter produces. readObject reads the int version and
 * then calls readValue, which switches on a one-byte tag and calls itself for array elements and
 * object properties. Every length goes through readLength, so a negative or oversized count is
 * refused before any array is allocated. An object's (name, value) pairs are buffered first and
 * then applied by the initializer given to PropertyValue.createObject. counter sits under the data
 * stream, so getByteCount reports every byte consumed, across calls too.
 */
package com.torvibex.tool.dataobject.binary;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyValue;
import com.torvibex.tool.itemio.InputStreamWrapper;
import com.torvibex.tool.stream.CountedInputStream;

/**
 * Reads data objects written by BinaryWriter. The class of each object is instantiated by name (old package
 * names are mapped by Classes.checkClassName). A stream that ends before the object is complete raises
 * java.io.EOFException.
 */
public class BinaryReader {

    private final CountedInputStream counter;
    private final DataInputStream in;
    private final String source;
    /**
     * Holds the version from the most recent readObject; it is 0 before the first call.
     */
    private int version;

    /** Creates a reader. */
    public BinaryReader(InputStreamWrapper in) {
        this.source = in.getDescription();
        this.counter = new CountedInputStream(in);
        this.in = new DataInputStream(counter);
    }

    /** Reads the version and one object (may be null). */
    public I_DataObject readObject() throws Exception {
        // The version is stored before the value is read, so getVersion reports it even when
        // reading the value then fails.
        version = in.readInt();
        Object v = readValue();
        // A stream whose top value is, for example, a string decodes without error but is refused
        // here; a NULL tag passes through as a null object.
        if (v != null && !(v instanceof I_DataObject)) {
            throw new IOException("BinaryReader : " + source + " holds no data object");
        }
        return (I_DataObject) v;
    }

    /** Returns the format version of the last object read. */
    public int getVersion() {
        return version;
    }

    /** Returns the number of bytes read so far. */
    public long getByteCount() {
        return counter.getCount();
    }

    private int readLength() throws IOException {
        int n = in.readInt();
        // Checked before allocating: a corrupt -1 would otherwise throw
        // NegativeArraySizeException, and a huge count could exhaust memory. The limit is 1 << 28
        // = 268435456.
        if (n < 0 || n > BinaryFormat.MAX_LENGTH) throw new IOException("BinaryReader : Invalid length " + n + " in " + source);
        return n;
    }

    private String readString() throws IOException {
        byte[] b = new byte[readLength()];
        // readFully throws EOFException if the stream ends before b is full.
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private Object readValue() throws Exception {
        // The tag is one unsigned byte, 0 to 255; anything above BYTES (10) reaches the default
        // branch.
        int tag = in.readUnsignedByte();
        switch (tag) {
            case BinaryFormat.NULL: return null;
            // Primitives come back boxed as Boolean, Byte, Integer, Long or Double; PropertyValue
            // converts them later for the property type.
            case BinaryFormat.BOOLEAN: return in.readBoolean();
            case BinaryFormat.BYTE: return in.readByte();
            case BinaryFormat.INT: return in.readInt();
            case BinaryFormat.LONG: return in.readLong();
            case BinaryFormat.DOUBLE: return in.readDouble();
            case BinaryFormat.STRING: return readString();
            case BinaryFormat.BYTES: {
                byte[] b = new byte[readLength()];
                in.readFully(b);
                return b;
            }
            case BinaryFormat.STRING_ARRAY:
            case BinaryFormat.OBJECT_ARRAY: {
                // The array type follows the tag, and only the chosen branch calls readLength, so
                // the length is read exactly once.
                Object[] a = (tag == BinaryFormat.STRING_ARRAY) ? new String[readLength()]
                        : new I_DataObject[readLength()];
                for (int i = 0; i < a.length; i++) {
                    Object e = readValue();
                    // Every element is a fully tagged value. The component check refuses, for
                    // example, an object inside a string array, while null elements are kept.
                    if (e != null && !a.getClass().getComponentType().isInstance(e)) {
                        throw new IOException("BinaryReader : Invalid array element " + e + " in " + source);
                    }
                    a[i] = e;
                }
                return a;
            }
            case BinaryFormat.OBJECT: {
                String className = readString();
                int count = readLength();
                ArrayList<String> names = new ArrayList<>();
                ArrayList<Object> values = new ArrayList<>();
                // All pairs, nested objects included, are read before createObject, so the stream
                // is already past this object when its constructor runs.
                for (int i = 0; i < count; i++) {
                    names.add(readString());
                    values.add(readValue());
                }
                // The lambda is the initializer; it runs once the new object's constructor hands
                // itself over, as ExceptionDataObject does.
                return PropertyValue.createObject(className, object -> {
                    DataPropertyDefinitionList list = object.getPropertyDefinitions();
                    for (int i = 0; i < names.size(); i++) {
                        DataPropertyDefinition d = list.find(names.get(i));
                        // An unknown name aborts the whole read instead of skipping the pair.
                        if (d == null) {
                            throw new InvalidPropertyValueException("BinaryReader : Class " + className + " in " + source
                                    + " has no property '" + names.get(i) + "'");
                        }
                        // A pair naming an obsolete property loads without error, but its value is
                        // dropped.
                        if (!list.isObsolete(d)) object.setPropertyValue(d, new PropertyValue(values.get(i)));
                    }
                });
            }
            default:
                throw new IOException("BinaryReader : Invalid value tag " + tag + " in " + source);
        }
    }
}
