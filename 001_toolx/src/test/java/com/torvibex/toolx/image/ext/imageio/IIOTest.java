/*
 * Checks the ImageIO-backed reader and writer. A 37x21 RGB image written as PNG by
 * ImageWriteManager must read back unchanged through ImageIO. A binary image written as WBMP by
 * ImageIO must open in ImageReadManager as an IIOReader, and a windowed image from it must match
 * the source both as a BufferedImage and through grabARGB. A second test writes a small image once
 * for each ImageIO writer suffix that one of IIOWriter's formats accepts.
 */
package com.torvibex.toolx.image.ext.imageio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.start.Start;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IIOTest {
    @TempDir
    Path dir;

    @BeforeAll
    static void init() {
        // Start.init runs once before all tests, ahead of any manager call.
        Start.init(new String[0]);
    }

    @Test
    void writesPngAndReadsWbmpThroughImageIo() throws Exception {
        BufferedImage src = new BufferedImage(37, 21, BufferedImage.TYPE_INT_RGB);
        BufferedImage binary = new BufferedImage(37, 21, BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < 21; y++)
            for (int x = 0; x < 37; x++) {
                // Red x*6 reaches 216, green y*12 reaches 240 and blue (x+y)*4 reaches 224, so no
                // channel overflows into the next.
                src.setRGB(x, y, x * 6 << 16 | y * 12 << 8 | (x + y) * 4);
                // White where x*y is a multiple of 3, black elsewhere; getRGB then gives
                // 0xFFFFFFFF or 0xFF000000.
                binary.setRGB(x, y, (x * y) % 3 == 0 ? 0xFFFFFF : 0);
            }
        String png = dir.resolve("a.png").toString();
        // The test requires write to return null; PNG is lossless, so the comparison below is
        // exact.
        assertNull(ImageWriteManager.write(png, src, new Properties(), null));
        BufferedImage back = ImageIO.read(new File(png));
        for (int y = 0; y < 21; y++)
            for (int x = 0; x < 37; x++)
                assertEquals(src.getRGB(x, y), back.getRGB(x, y));

        String wbmp = dir.resolve("b.wbmp").toString();
        ImageIO.write(binary, "wbmp", new File(wbmp));
        I_ImageReader r = ImageReadManager.read(wbmp);
        try {
            // The WBMP file must be served by this package's IIOReader.
            assertTrue(r instanceof IIOReader);
            assertEquals(1, r.getImageCount());
            // A 20x10 window starting at (5, 3), with no zoom, so output (x, y) is source (x+5,
            // y+3).
            StandardImage window = r.getImage(0, 5, 3, 20, 10, null);
            BufferedImage bi = window.asBufferedImage();
            int[] argb = new int[20 * 10];
            ((IIOImage)window).grabARGB(0, 0, 20, 10, argb);
            for (int y = 0; y < 10; y++)
                for (int x = 0; x < 20; x++) {
                    assertEquals(binary.getRGB(x + 5, y + 3), bi.getRGB(x, y));
                    assertEquals(binary.getRGB(x + 5, y + 3), argb[y * 20 + x]);
                }
        } finally {
            r.close();
        }
    }

    /** Every format that the ImageIO writer offers writes. */
    @Test
    void writesEveryFormatItOffers() throws Exception {
        IIOWriter w = new IIOWriter();
        for (String s : ImageIO.getWriterFileSuffixes())
            if (Arrays.stream(w.getFormats()).anyMatch(f -> f.acceptsFile(s)))
                assertNull(w.write(dir.resolve("c." + s).toString(), new BufferedImage(9, 5, BufferedImage.TYPE_INT_RGB), new Properties(), null), s);
    }
}
