/*
 * Builds a small hierarchical image file byte by byte and checks that ImageReadManager reads it.
 * The file has a header tag, a type dictionary and a root entry with two layer entries, one of
 * 8-bit and one of 1-bit samples. Each layer has the same shape: 5x3 pixels in four uncompressed
 * 4x2 blocks, plus map information that gives the geo transform. The helpers write every entry's
 * fixed 128-byte slot by absolute position and append its data at the buffer's current position.
 * One test checks values and transforms, and the other sets one block's compression type to 1 and
 * expects reading that block to throw.
 */
package com.torvibex.toolx.image.ext.erdas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.start.Start;

import java.awt.geom.AffineTransform;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IMGTest {
    @TempDir
    Path dir;

    /**
     * The dictionary the file carries at offset 40: each "{...}Name" lists the fields of a type
     * whose data the entries below must match byte for byte. In the pixel type list u1 is index 0
     * and u8 is index 3, which are the values that layer receives.
     */
    static final String DICTIONARY = "{1:Lnext,1:Lprev,1:Lparent,1:Lchild,1:Ldata,1:ldataSize,64:cname,32:ctype,1:tmodTime,}Ehfa_Entry,"
        + "{1:lwidth,1:lheight,1:e2:thematic,athematic,layerType,1:e13:u1,u2,u4,u8,s8,u16,s16,u32,s32,f32,f64,c64,c128,pixelType,"
        + "1:lblockWidth,1:lblockHeight,}Eimg_Layer,{1:e2:raster,vector,type,1:LdictionaryPtr,}Ehfa_Layer,"
        + "{1:sfileCode,1:Loffset,1:lsize,1:e2:false,true,logvalid,1:e2:no compression,ESRI GRID compression,compressionType,}Edms_VirtualBlockInfo,"
        + "{1:lnumvirtualblocks,0:poEdms_VirtualBlockInfo,blockinfo,}Edms_State,{1:dx,1:dy,}Eprj_Coordinate,{1:dwidth,1:dheight,}Eprj_Size,"
        + "{1:*oEprj_Coordinate,upperLeftCenter,1:*oEprj_Size,pixelSize,}Eprj_MapInfo,.";

    /**
     * Writes s zero-padded to exactly length bytes; a longer s makes arraycopy throw.
     */
    static void text(ByteBuffer b, String s, int length) {
        byte[] t = new byte[length];
        System.arraycopy(s.getBytes(), 0, t, 0, s.length());
        b.put(t);
    }

    /** Writes an entry (128 bytes) at pos, its data at the data position of b. */
    static void entry(ByteBuffer b, int pos, int next, int parent, int child, int dataSize, String name, String type) {
        // Slot layout: next at +0, previous (0) at +4, parent at +8, child at +12, data pointer at
        // +16, data size at +20, name at +24 (64 bytes), type at +88 (32 bytes). The data pointer
        // is the buffer's current position, or 0 when there is no data.
        b.putInt(pos, next).putInt(pos + 4, 0).putInt(pos + 8, parent).putInt(pos + 12, child)
            .putInt(pos + 16, dataSize == 0 ? 0 : b.position()).putInt(pos + 20, dataSize);
        // Absolute puts leave the position alone, but text() advances it, so the data position is
        // saved and restored. The caller must then write exactly dataSize bytes there.
        int at = b.position();
        b.position(pos + 24);
        text(b, name, 64);
        text(b, type, 32);
        b.position(at);
    }

    /** A 5x3 layer of 4x2 blocks, uncompressed, of 8-bit (value y*5+x+1) or 1-bit ((x+y)%2) pixels. */
    static void layer(ByteBuffer b, int pos, int next, int pixelType) {
        // blockSize is bytes per 4-pixel row, rounded up, times 2 rows: 8 bytes for 8-bit samples
        // ((32+7)/8*2) and 2 bytes for 1-bit samples ((4+7)/8*2).
        int bits = pixelType == 0 ? 1 : 8, blockSize = (4 * bits + 7) / 8 * 2;
        // Layer data, 20 bytes: width 5, height 3, layer type 1, pixel type, block width 4, block
        // height 2. The parent is the root at 1024 and the first child sits in the next slot.
        entry(b, pos, next, 1024, pos + 128, 20, pixelType == 0 ? "bits" : "bytes", "Eimg_Layer");
        b.putInt(5).putInt(3).putShort((short)1).putShort((short)pixelType).putInt(4).putInt(2);
        // Six bytes: layer type 0 (first of its enum) and a dictionary pointer of 0.
        entry(b, pos + 128, pos + 256, pos, 0, 6, "Ehfa_Layer", "Ehfa_Layer");
        b.putShort((short)0).putInt(0);
        // 12 bytes hold the block count 4 and the count and offset of the block info array. Each
        // of the 4 infos then takes 14 bytes: file code, offset, size, valid flag 1 and
        // compression type 0.
        entry(b, pos + 256, pos + 384, pos, 0, 12 + 4 * 14, "RasterDMS", "Edms_State");
        // Block data of the 1-bit layer starts at 3600 (4 x 2 bytes) and that of the 8-bit layer
        // at 3700 (4 x 8 bytes), so they cannot overlap.
        int blocks = 3600 + (pixelType == 0 ? 0 : 100);
        b.putInt(4).putInt(4).putInt(0);
        for (int i = 0; i < 4; i++)
            b.putShort((short)0).putInt(blocks + i * blockSize).putInt(blockSize).putShort((short)1).putShort((short)0);
        // 48 bytes: a pointer header (count 1, offset 0) before each of the upper-left centre
        // (101, 199) and the pixel size (2, 2). Half a pixel from that centre gives the expected
        // origin (100, 200).
        entry(b, pos + 384, 0, pos, 0, 48, "Map_Info", "Eprj_MapInfo");
        b.putInt(1).putInt(0).putDouble(101).putDouble(199).putInt(1).putInt(0).putDouble(2).putDouble(2);
        for (int i = 0; i < 4; i++)
            for (int y = 0; y < 2; y++)
                for (int x = 0; x < 4; x++) {
                    // Block i sits at block column i%2 and block row i/2. For example, block 3 at
                    // x=0, y=0 is pixel (4, 2), which holds 2*5+4+1 = 15 in the 8-bit layer. Cells
                    // beyond 5x3 stay zero.
                    int ix = i % 2 * 4 + x, iy = i / 2 * 2 + y, o = blocks + i * blockSize;
                    // 8-bit samples are stored row by row in the block. 1-bit samples put row y in
                    // byte o+y, with pixel x at bit 0x80>>x and the highest bit first, set only
                    // where x+y is odd.
                    if (ix < 5 && iy < 3 && bits == 8)
                        b.put(o + y * 4 + x, (byte)(iy * 5 + ix + 1));
                    else if (ix < 5 && iy < 3 && (ix + iy) % 2 == 1)
                        b.put(o + y, (byte)(b.get(o + y) | 0x80 >> x));
                }
    }

    /** The file with an 8-bit layer and a 1-bit layer. */
    static ByteBuffer file() {
        // ByteBuffer.allocate zero-fills, so every field not written, such as modification times
        // and padding, reads as 0.
        ByteBuffer b = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        text(b, "EHFA_HEADER_TAG", 16);
        // At 16 the header pointer 20 is written, followed by the header fields. Among them are
        // 1024, where the root slot is written, and 40, where the dictionary is written; the 128
        // matches the slot spacing used below.
        b.putInt(20).putInt(1).putInt(0).putInt(1024).putShort((short)128).putInt(40);
        b.position(40);
        text(b, DICTIONARY, DICTIONARY.length());
        // Data goes from 2560 on, past the nine slots at 1024..2175, and two layers need 2 *
        // (20+6+68+48) = 284 bytes, ending before the blocks at 3600.
        b.position(2560);
        // The root carries no data; its child list starts with the 8-bit layer and continues
        // through the next links 1152 -> 1664 -> 0.
        entry(b, 1024, 0, 0, 1152, 0, "root", "root");
        layer(b, 1152, 1664, 3);
        layer(b, 1664, 0, 0);
        return b;
    }

    @Test
    void readsUncompressedEightAndOneBitLayers() throws Exception {
        Start.init(new String[0]);
        ByteBuffer b = file();
        Path file = dir.resolve("a.img");
        Files.write(file, b.array());
        I_ImageReader r = ImageReadManager.read(file.toString());
        try {
            // Image 0 is the 8-bit layer and image 1 the 1-bit layer, in child-list order.
            assertEquals(2, r.getImageCount());
            for (int image = 0; image < 2; image++) {
                assertEquals(new AffineTransform(2, 0, 0, -2, 100, 200), r.getImageInfo(image).getTransform());
                // A window at (1, 1) of 4x2 pixels, read without zoom, spans parts of all four
                // blocks, and the cursor walks it row by row.
                ImageSampleRaster raster = r.getImage(image, 1, 1, 4, 2, null).grab(0, 0, 4, 2);
                RasterCursor c = raster.createCursor();
                for (int y = 1; y < 3; y++)
                    for (int x = 1; x < 5; x++, c.next())
                        assertEquals(image == 0 ? y * 5 + x + 1 : (x + y) % 2, raster.getInt1(c, 0), "layer " + image + " at " + x + "," + y);
            }
        } finally {
            r.close();
        }
    }

    @Test
    void failsOnACompressedBlock() throws Exception {
        Start.init(new String[0]);
        ByteBuffer b = file();
        // The compression type of the first block of the 8-bit layer (its RasterDMS entry's data)
        b.putShort(b.getInt(1152 + 256 + 16) + 12 + 12, (short)1);
        Path file = dir.resolve("c.img");
        Files.write(file, b.array());
        // Opening stays outside assertThrows, so the changed file must still open; only reading
        // the block may fail.
        I_ImageReader r = ImageReadManager.read(file.toString());
        try {
            // The window (0, 0, 4, 2) covers exactly the first block, the one marked compressed.
            assertThrows(RuntimeException.class, () -> r.getImage(0, 0, 0, 4, 2, null).grab(0, 0, 4, 2));
        } finally {
            r.close();
        }
    }
}
