/*
 * Reads one structured record from the image file's input, using an object definition that lists
 * item types in order, and holds the decoded values in an array parallel to that item list. readAt
 * seeks to a position and decodes each item in sequence; nested object items build child HFAObject
 * instances that read on from the same stream position. The typed getters then find a value by
 * case-insensitive reference name and cast it, so readAt must run before any getter.
 */
package com.torvibex.toolx.image.ext.erdas;

import com.torvibex.tool.itemio.RandomItemInput;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

class HFAObject {
  private HFAFile file;
  private MIFObjectDefinition definition;
  /**
   * Stream position passed to readAt, where this object's first item begins.
   */
  private long offset;
  /**
   * Same length and order as definition.getItems(); getValue relies on that index match.
   */
  private Object []values;
  static {
    new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
  }
  /**
   * Both arguments are required because readItems reads the layout from the definition and nested
   * objects reuse the same file.
   */
  HFAObject(HFAFile file,MIFObjectDefinition definition) {
    if (file==null) {
      throw new IllegalArgumentException("HFAObject : File is null");
    } else if (definition==null) {
      throw new IllegalArgumentException("HFAObject : Object definition is null");
    }
    this.file=file;
    this.definition=definition;
  }
  final HFAFile getFile() {
    return file;
  }
  //Read raw items
  private static long toUnsigned(Integer n) {
    // Widens to long and masks, so the 32-bit pattern becomes non-negative, for example -1 becomes
    // 4294967295.
    return ((long)(int)n)&0xFFFFFFFFL;
  }
  private static byte []readRawBytes(RandomItemInput input,int len)
      throws Exception {
    // A negative length here comes from a stream-read count, and is rejected before the array is
    // allocated.
    if (len<0) {
      throw new RuntimeException("HFAObject : Invalid read size "+len);
    }
    byte []buffer=new byte[len];
    input.readBytes(buffer,0,len);
    return buffer;
  }
  private static Integer readShort(RandomItemInput input,boolean sgn)
    throws Exception {
    // The first byte goes in the low bits: bytes 0x34 then 0x12 give 0x1234.
    int val=input.read();
    val|=input.read()<<8;
    if (sgn) {
      // Casting to short sign-extends bit 15, so 0x8000 becomes -32768; unsigned reads keep 32768.
      val=(int)((short)val);
    }
    return Integer.valueOf(val);
  }
  private static Integer readInt(RandomItemInput input) throws Exception {
    // Assembles four bytes with the first byte lowest, so 01 00 00 80 gives 0x80000001, which is
    // negative as an int.
    int val=input.read();
    val|=input.read()<<8;
    val|=input.read()<<16;
    val|=input.read()<<24;
    return Integer.valueOf(val);
  }
  //Read all items
  private void readItems(RandomItemInput input) throws Exception {
    MIFItemDefinition []items = definition.getItems();
    values = new Object[items.length];
    for (int i = 0; i < items.length; i++) {
      String type = items[i].getItemType();
      // With a modifier, the layout is a 4-byte count, four further bytes, then the bytes
      // themselves; with no modifier, the item's offset value is the fixed byte length.
      if (type.equals("c") || type.equals("C")) {
        // Uninterpreted bytes
        if (items[i].getModifier() != null) {
          // Indirect
          int len = readInt(input);
          // For the "*" modifier, the count already read from the stream is replaced by the
          // definition's offset value.
          if (items[i].getModifier().equals("*")) {
            // External
            len = items[i].getOffset();
          }
          // Reads four bytes so that the raw bytes are taken from after them.
          toUnsigned(readInt(input));
          values[i] = readRawBytes(input,len);
        } else {
          values[i] = readRawBytes(input,items[i].getOffset());
        }
      } else if (type.equals("s") || type.equals("S")) {
        // Short
        if (items[i].getModifier() != null) {
          throw new RuntimeException("HFAObject : Indirect item type '"
              + type + "' (" + items[i].getOffset() + ") not yet possible");
        }
        // Only upper-case "S" is sign-extended; lower-case "s" stays in 0 to 65535.
        boolean sgn=type.equals("S");
        if (items[i].getOffset() == 1) {
          values[i] = readShort(input, sgn);
        } else {
          throw new RuntimeException("HFAObject : Reading item type '"
              + type + "' array (" + items[i].getOffset()
              + ") not yet possible");
        }
      } else if (type.equals("l") || type.equals("L")) {
        // Int
        if (items[i].getModifier() != null) {
          throw new RuntimeException("HFAObject : Indirect item type '"
              + type + "' (" + items[i].getOffset() + ") not yet possible");
        } else if (items[i].getOffset() == 1) {
          // "l" and "L" are stored the same way; getUnsignedInt gives the unsigned view when
          // needed.
          values[i] = readInt(input);
        } else {
          throw new RuntimeException("HFAObject : Reading item type '"
              + type + "' array (" + items[i].getOffset()
              + ") not yet possible");
        }
      } else if (type.equals("f")) {
        // Float
        if (items[i].getModifier() != null) {
          throw new RuntimeException("HFAObject : Indirect item type '"
              + type + "' (" + items[i].getOffset() + ") not yet possible");
        }
        if (items[i].getOffset() == 1) {
          // The four bytes are taken as the IEEE bit pattern, not as a number to convert.
          values[i] = new Float(Float.intBitsToFloat(readInt(input)));
        } else {
          throw new RuntimeException("HFAObject : Reading item type '"
              + type + "' array (" + items[i].getOffset()
              + ") not yet possible");
        }
      } else if (type.equals("d")) {
        // Double
        if (items[i].getModifier() != null) {
          throw new RuntimeException("HFAObject : Indirect item type '"
              + type + "' (" + items[i].getOffset() + ") not yet possible");
        }
        if (items[i].getOffset() == 1) {
          // The low word is masked so its sign bit does not fill the upper 32 bits; bytes for 1.0
          // give low 0 and high 0x3FF00000, which combine to 0x3FF0000000000000.
          long low = ((long) (int) readInt(input)) & 0xffffffffL;
          long high= ((long) (int) readInt(input));
          long bits=(high<<32)|low;
          values[i] = new Double(Double.longBitsToDouble(bits));
        } else {
          throw new RuntimeException("HFAObject : Reading item type '"
              + type + "' array (" + items[i].getOffset()
              + ") not yet possible");
        }
      } else if (type.equals("e")) {
        // Enum
        if (items[i].getModifier() != null) {
          throw new RuntimeException("HFAObject : Indirect item type '"
              + type + "' (" + items[i].getOffset() + ") not yet possible");
        }
        if (items[i].getOffset() == 1) {
          // Enum values are kept as the unsigned 16-bit code, not as a name.
          values[i] = readShort(input, false);
        } else {
          throw new RuntimeException("HFAObject : Reading item type '"
              + type + "' array (" + items[i].getOffset()
              + ") not yet possible");
        }
      } else if (type.equals("t")) {
        // Date
        if (items[i].getModifier() != null) {
          throw new RuntimeException("HFAObject : Indirect item type '"
              + type + "' (" + items[i].getOffset() + ") not yet possible");
        } else {
          int date=readInt(input);
          if (items[i].getOffset() == 1) {
            values[i] = date;
          } else {
            throw new RuntimeException("HFAObject : Reading item type '"
                + type + "' array (" + items[i].getOffset()
                + ") not yet possible");
          }
        }
      } else if (type.equals("b")) {
        // Basedata
        if (items[i].getModifier() != null) {
          throw new RuntimeException("HFAObject : Indirect item type '"
              + type + "' (" + items[i].getOffset() + ") not yet possible");
        } else if (items[i].getOffset() == 1) {
          // Consumes 12 bytes in all (two ints, then two shorts), so the next item starts after
          // the whole basedata header.
          int unk1;
          int unk2;
          unk1=readInt(input);
          unk2=readInt(input);
          int unk3=readShort(input, false);
          int unk6=readShort(input, false);
          //Only empty basedata is supported
          if ((unk1!=0)||(unk2!=0)) {
            throw new RuntimeException("HFAObject : Non-empty basedata"
              +" not yet supported");
          }
          // An accepted basedata item always stores null, so getValue cannot tell it apart from a
          // missing name.
          values[i] = null;
        } else {
          throw new RuntimeException("HFAObject : Reading item type '"
              + type + "' array (" + items[i].getOffset()
              + ") not yet possible");
        }
      } else if (type.equals("o")) {
        // Object(s)
        int howmany = (items[i].getModifier() == null)
            ? items[i].getOffset() : readInt(input);
        // As with byte items, "*" replaces the count read from the stream with the definition's
        // offset value.
        if ("*".equals(items[i].getModifier())) {
          howmany = items[i].getOffset();
        }
        if (howmany < 0) {
          throw new RuntimeException("HFAObject : Invalid object count "
              + howmany);
        }
        if (items[i].getModifier() != null) {
          // With a modifier, four more bytes follow the count and come before the first child
          // object.
          toUnsigned(readInt(input));
        }
        //Get the object definition
        MIFObjectDefinition objdef = items[i].getObjectDefinition();
        //Collect the objects as they are read
        ArrayList<HFAObject> objs = new ArrayList<HFAObject>();
        // Children are read back to back from the current stream position, so each child's item
        // sizes decide where the next one starts.
        for (int j=0; j<howmany; j++) {
          HFAObject obj = new HFAObject(file, objdef);
          obj.readItems(input);
          objs.add(obj);
        }
        values[i] = objs.toArray(new HFAObject[objs.size()]);
      } else {
        throw new RuntimeException("HFAObject : Reading item type '"
            + type + "' not yet possible in item '"
            + items[i].getName() + "'");
      }
    }
  }
  /**
   * Storing the position before seeking keeps offset even if decoding fails partway.
   */
  final void readAt(RandomItemInput input,long pos) throws Exception {
    offset=pos;
    input.seek(offset);
    readItems(input);
  }
  final Object getValue(String objectReferenceName) {
    MIFItemDefinition []items=definition.getItems();
    for (int i=0;i<items.length;i++) {
      // The first case-insensitive match wins, and no match gives null.
      if (items[i].getReferenceName().equalsIgnoreCase(objectReferenceName)) {
        return values[i];
      }
    }
    return null;
  }
  final String getString(String name) {
    byte []val = (byte[])getValue(name);
    int len=val.length;
    // The string ends at the first zero byte, or at the array end if there is none: 'A','B',0,'C'
    // gives "AB".
    for (int i=0;i<val.length;i++) {
      if (val[i]==0) {
        len=i;
        break;
      }
    }
    char []carr=new char[len];
    for (int i=0;i<carr.length;i++) {
      // Each byte maps straight to the char with the same 0 to 255 code, with no charset decoding.
      carr[i] = (char)(val[i]&0xFF);
    }
    return new String(carr);
  }
  final int getInt(String name) {
    // Unboxing throws NullPointerException when the name is not found.
    return ((Integer)getValue(name)).intValue();
  }
  final double getDouble(String name) {
    return ((Double)getValue(name)).doubleValue();
  }
  final long getUnsignedInt(String name) {
    // The same masking as toUnsigned: a stored -2 gives 4294967294.
    return (long)getInt(name)&0xffffffffL;
  }
  final HFAObject []getObjects(String name) {
    return (HFAObject[])getValue(name);
  }
  final HFAObject getObject(String name) {
    HFAObject []objs=getObjects(name);
    // Gives the first element, or null when the item is missing or holds zero objects.
    return ((objs==null)||(objs.length==0))?null:(objs[0]);
  }
}
