/*
 * Writes images through ImageWriteManager and reads them back through ImageReadManager, checking
 * GIF with a transparent colour, JPEG at two qualities, and PNG and JPEG files made by ImageIO. It
 * also checks that a StandardReader reopened on a second file reports that file's size, and that
 * the JPEG options editor gives back a stored quality. The tests share the blocks test image, the
 * difference measure and the write helper. Start.init runs once before any test, ahead of every
 * manager call.
 */
package com.torvibex.toolx.image.ext.standard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.start.Start;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StandardTest {
    /**
     * JUnit injects a fresh temporary directory for each test, so file names only need to be
     * unique within one test.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void init() {
        Start.init(new String[0]);
    }

    /** Four-colour blocks of 8x8 pixels. */
    static BufferedImage blocks() {
        BufferedImage bi = new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB);
        int[] colors = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFFFF};
        // The colour index is (x / 8 + y / 8) % 4, so the 48x32 image holds 6x4 blocks. For
        // example, pixel (20, 9) gives 2 + 1 = 3, which is white.
        for (int y = 0; y < 32; y++)
            for (int x = 0; x < 48; x++)
                bi.setRGB(x, y, colors[(x / 8 + y / 8) % 4]);
        return bi;
    }

    /**
     * Returns the mean absolute difference per channel over red, green and blue only, because the
     * shifts stop before the alpha byte. The result lies between 0 and 255; if every channel is
     * off by 3, the result is 3.0. Image b must be at least as large as a.
     */
    static double difference(BufferedImage a, BufferedImage b) {
        long d = 0;
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = 0; x < a.getWidth(); x++)
                for (int s = 0; s < 24; s += 8)
                    d += Math.abs((a.getRGB(x, y) >> s & 255) - (b.getRGB(x, y) >> s & 255));
        return (double)d / (a.getWidth() * a.getHeight() * 3);
    }

    /**
     * Takes its arguments as alternating key, value pairs, so an odd count runs past the array. A
     * null result from ImageWriteManager.write counts as success; TIFFTest expects a non-null
     * result for a rejected combination. The path is returned as a string so that calls can pass
     * it straight to a reader.
     */
    static String write(Path file, BufferedImage bi, String... kv) throws Exception {
        Properties p = new Properties();
        for (int i = 0; i < kv.length; i += 2)
            p.setProperty(kv[i], kv[i + 1]);
        assertNull(ImageWriteManager.write(file.toString(), bi, p, null));
        return file.toString();
    }

    @Test
    void writesAndReadsGifWithATransparentColour() throws Exception {
        BufferedImage src = blocks();
        // Both settings are written to separate files, false.gif and true.gif, so one run cannot
        // overwrite the other.
        for (String interlaced : new String[] {"false", "true"}) {
            BufferedImage back = ImageReadManager.readBufferedImage(write(dir.resolve(interlaced + ".gif"), src,
                "interlaced", interlaced, "transparent", "#0000FF"));
            for (int y = 0; y < 32; y++)
                for (int x = 0; x < 48; x++) {
                    int c = src.getRGB(x, y);
                    // Blue source pixels must come back fully transparent; >>> 24 isolates alpha
                    // without sign extension. Every other pixel must match exactly, including the
                    // opaque alpha that a TYPE_INT_RGB getRGB returns, because four colours fit a
                    // palette without loss.
                    if ((c & 0xFFFFFF) == 0x0000FF)
                        assertEquals(0, back.getRGB(x, y) >>> 24, "alpha at " + x + "," + y);
                    else
                        assertEquals(c, back.getRGB(x, y), interlaced + " at " + x + "," + y);
                }
        }
    }

    @Test
    void writesJpgAtTheGivenQualityAndReadsJpegAndPng() throws Exception {
        BufferedImage src = new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 32; y++)
            for (int x = 0; x < 48; x++)
                src.setRGB(x, y, x * 5 << 16 | y * 7 << 8 | 128);
        String good = write(dir.resolve("good.jpg"), src, "quality", "95");
        String poor = write(dir.resolve("poor.jpg"), src, "quality", "5");
        // A lower quality must give a smaller file.
        assertTrue(Files.size(Path.of(poor)) < Files.size(Path.of(good)));
        double dGood = difference(src, ImageReadManager.readBufferedImage(good));
        double dPoor = difference(src, ImageReadManager.readBufferedImage(poor));
        // At quality 95 the mean channel error must stay below 3 of 255, and quality 5 must be
        // worse.
        assertTrue(dGood < 3 && dPoor > dGood, dGood + " " + dPoor);

        // These files come from ImageIO itself. PNG is lossless, so the reader must return an
        // exact 0.0, and the .jpeg extension must be recognised as well as .jpg.
        ImageIO.write(src, "png", dir.resolve("a.png").toFile());
        ImageIO.write(src, "jpeg", dir.resolve("b.jpeg").toFile());
        assertEquals(0.0, difference(src, ImageReadManager.readBufferedImage(dir.resolve("a.png").toString())));
        double dJpeg = difference(src, ImageReadManager.readBufferedImage(dir.resolve("b.jpeg").toString()));
        assertTrue(dJpeg < 3, "" + dJpeg);
    }

    /** A reader closed and opened on another file reports that file's size. */
    @Test
    void readerReopenedOnAnotherFileReportsItsSize() throws Exception {
        StandardReader reader = new StandardReader();
        reader.open(write(dir.resolve("a.gif"), blocks()));
        assertEquals(48, reader.getImageInfo(0).getWidth());
        // The second open must not keep the first file's 48-pixel width.
        reader.close();
        reader.open(write(dir.resolve("b.gif"), new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB)));
        assertEquals(20, reader.getImageInfo(0).getWidth());
    }

    /** The JPEG options editor gives back a stored quality that is no preset. */
    @Test
    void jpegOptionsEditorKeepsACustomQuality() {
        JPEGWriteOptionsEditor editor = new JPEGWriteOptionsEditor();
        Properties p = new Properties();
        p.setProperty("quality", "60");
        editor.setProperties(p);
        // The stored value must be returned unchanged as "60".
        assertEquals("60", editor.getProperties().getProperty("quality"));
    }
}
