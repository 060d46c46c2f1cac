/*
 * Builds uncompressed BMP files byte by byte from a fixed colour pattern and reads them through
 * ImageReadManager, checking every pixel. One file grows its info header from 40 to 108 bytes to
 * test where the palette starts. Images written through ImageWriteManager are read back, and
 * BMPWriter's stream output must match the file byte for byte. A 13×7 size forces row padding, and
 * at 1 bit per pixel a partly filled last byte.
 */
package com.torvibex.toolx.image.ext.bmp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.images.WrapperBufferedImage;
import com.torvibex.tool.start.Start;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BMPTest {
    @TempDir
    Path dir;

    @BeforeAll
    static void init() {
        Start.init(new String[0]);
    }

    /** Colour of pixel (x, y) in the test images (at most 8 colours). */
    static int color(int x, int y) {
        // Three independent parts: red when x+y is even, green when y is a multiple of 3, and blue
        // 0x80 when x%4 == 1. For example, (0,0) gives 0xFFFFFF00.
        return 0xFF000000 | ((x + y) % 2 == 0 ? 0xFF0000 : 0) | (y % 3 == 0 ? 0xFF00 : 0) | (x % 4 == 1 ? 0x80 : 0);
    }

    /** An uncompressed bottom-up BMP of 1, 8, 24 or 32 bits per pixel of the test colours. */
    static byte[] bmp(int bpp, int w, int h) {
        // At 1 bit, index 0 is black and index 1 is white.
        int[] palette = {0xFF000000, 0xFFFFFFFF};
        if (bpp == 8) {
            palette = new int[8];
            for (int i = 0; i < 8; i++)
                palette[i] = 0xFF000000 | ((i & 1) != 0 ? 0xFF0000 : 0) | ((i & 2) != 0 ? 0xFF00 : 0) | ((i & 4) != 0 ? 0x80 : 0);
        }
        // Each row is rounded up to a multiple of 4 bytes: at 24 bpp, 13 pixels take 39 bytes and
        // round to 40, and at 1 bpp they round to 4. The pixel data follows the 14-byte file
        // header, the 40-byte info header and the 4-byte palette entries.
        int row = ((w * bpp + 31) >> 5) << 2, paletteSize = bpp <= 8 ? palette.length * 4 : 0, offset = 54 + paletteSize;
        byte[] b = new byte[offset + row * h];
        // Pairs of a value and its byte width, in file order. A positive height marks the rows as
        // bottom-up, and compression 0 means uncompressed.
        int[] header = {0x4D42, 2, b.length, 4, 0, 4, offset, 4, 40, 4, w, 4, h, 4, 1, 2, bpp, 2, 0, 4, row * h, 4, 0, 4, 0, 4,
            bpp <= 8 ? palette.length : 0, 4, 0, 4};
        // o advances by each field's width and each value is written low byte first, so the fields
        // land at offsets 0, 2, 6, 10 and 14 onwards.
        for (int i = 0, o = 0; i < header.length; o += header[i + 1], i += 2)
            for (int k = 0; k < header[i + 1]; k++)
                b[o + k] = (byte)(header[i] >> (8 * k));
        for (int i = 0; i < paletteSize / 4; i++)
            for (int k = 0; k < 4; k++)
                b[54 + i * 4 + k] = (byte)(palette[i] >> (8 * k));
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                // Image row y is stored as file row h-1-y because the file is bottom-up.
                int c = color(x, y), o = offset + (h - 1 - y) * row;
                if (bpp == 1) {
                    // A pixel becomes white exactly when its colour has red, with the highest bit
                    // being the leftmost pixel.
                    if ((c & 0xFF0000) != 0)
                        b[o + x / 8] |= 0x80 >> (x % 8);
                } else if (bpp == 8) {
                    // Stores the palette index whose entry equals the colour.
                    for (int i = 0; i < palette.length; i++)
                        if (palette[i] == c)
                            b[o + x] = (byte)i;
                } else {
                    // Low byte first, so blue, green, red, plus alpha at 32 bpp.
                    for (int k = 0; k < bpp / 8; k++)
                        b[o + x * bpp / 8 + k] = (byte)(c >> (8 * k));
                }
            }
        return b;
    }

    @Test
    void readsOneEightTwentyFourAndThirtyTwoBitFiles() throws Exception {
        for (int bpp : new int[] {1, 8, 24, 32}) {
            Path file = dir.resolve("in" + bpp + ".bmp");
            Files.write(file, bmp(bpp, 13, 7));
            BufferedImage bi = ImageReadManager.readBufferedImage(file.toString());
            for (int y = 0; y < 7; y++)
                for (int x = 0; x < 13; x++) {
                    int c = color(x, y);
                    // At 1 bpp only black and white exist, so the expected value collapses by the
                    // red part.
                    assertEquals(bpp == 1 ? ((c & 0xFF0000) != 0 ? 0xFFFFFFFF : 0xFF000000) : c, bi.getRGB(x, y), bpp + " bpp at " + x + "," + y);
                }
        }
    }

    /** The palette follows the whole info header, here a 108-byte (version 4) one. */
    @Test
    void readsThePaletteAfterALongerInfoHeader() throws Exception {
        // Moves everything after the 54 header bytes 68 bytes further on. The file size at offset
        // 2, the data offset at 10 (+68) and the info header size at 14 (108) are then patched, so
        // the palette must be read at 14 + 108.
        byte[] b = bmp(8, 13, 7), v4 = new byte[b.length + 68];
        System.arraycopy(b, 0, v4, 0, 54);
        System.arraycopy(b, 54, v4, 54 + 68, b.length - 54);
        ByteBuffer.wrap(v4).order(ByteOrder.LITTLE_ENDIAN).putInt(2, v4.length).putInt(10, BMPReader.readInt(b, 10) + 68).putInt(14, 108);
        Path file = dir.resolve("v4.bmp");
        Files.write(file, v4);
        BufferedImage bi = ImageReadManager.readBufferedImage(file.toString());
        for (int y = 0; y < 7; y++)
            for (int x = 0; x < 13; x++)
                assertEquals(color(x, y), bi.getRGB(x, y), "at " + x + "," + y);
    }

    @Test
    void writesTwentyFourAndEightBitFilesAndStreams() throws Exception {
        BufferedImage src = new BufferedImage(13, 7, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 7; y++)
            for (int x = 0; x < 13; x++)
                src.setRGB(x, y, color(x, y));
        // 24 bits with grayscale set still returns the colours, while 8-bit grayscale turns each
        // pixel grey.
        String[][] cases = {{"24", "true"}, {"8", "true"}, {"8", "false"}};
        for (String[] c : cases) {
            Properties p = new Properties();
            p.setProperty("pixelsize", c[0]);
            p.setProperty("grayscale", c[1]);
            Path file = dir.resolve("out" + c[0] + c[1] + ".bmp");
            // A null return means the write succeeded.
            assertNull(ImageWriteManager.write(file.toString(), src, p, null));
            BufferedImage back = ImageReadManager.readBufferedImage(file.toString());
            for (int y = 0; y < 7; y++)
                for (int x = 0; x < 13; x++) {
                    // Grey is the plain average of the three parts: 0xFFFF00 gives (255+255+0)/3 =
                    // 170, i.e. 0xFFAAAAAA.
                    int v = color(x, y), gray = ((v >> 16 & 255) + (v >> 8 & 255) + (v & 255)) / 3;
                    assertEquals(c[1].equals("true") && c[0].equals("8") ? 0xFF000000 | gray * 0x010101 : v, back.getRGB(x, y), c[0] + "/" + c[1] + " at " + x + "," + y);
                }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The stream writer is also told the type, and its bytes must equal the file just
            // written with the same properties.
            p.setProperty("type", "bmp");
            assertNull(new BMPWriter().writeStream(stream, new WrapperBufferedImage(src), p, null));
            assertArrayEquals(Files.readAllBytes(file), stream.toByteArray());
        }
        Properties p = new Properties();
        p.setProperty("pixelsize", "16");
        // A 16-bit pixel size makes the write return a non-null result.
        assertNotNull(ImageWriteManager.write(dir.resolve("x.bmp").toString(), src, p, null));
    }
}
