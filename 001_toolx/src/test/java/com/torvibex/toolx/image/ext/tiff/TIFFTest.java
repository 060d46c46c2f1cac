/*
 * Writes images through the TIFF writer at pixel sizes 24, 8 and 1 with several compressions, both
 * striped and tiled, and reads them back through TIFFReader. It also checks the geo transform and
 * halved resolution levels, the options editor, and exchanging G4, Deflate, LZW and PackBits files
 * with the javax.imageio TIFF plugin in both directions. Expected pixels come from a model of the
 * writer's conversion in expected, and difference compares the read image against that model. The
 * read helper always closes the reader, even when an assertion fails.
 */
package com.torvibex.toolx.image.ext.tiff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.mutable.MDouble;
import com.torvibex.tool.start.Start;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Properties;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TIFFTest {
    @TempDir
    Path dir;

    @BeforeAll
    static void init() {
        Start.init(new String[0]);
    }

    /**
     * Red is x*7 and green is y*5, both modulo 256; blue steps by 40 per block of 9 columns and 7
     * rows. For example, (10, 8) gives red 70, green 40 and blue (1 + 1) * 40 = 80.
     */
    static BufferedImage pattern(int w, int h) {
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                bi.setRGB(x, y, (x * 7 & 255) << 16 | (y * 5 & 255) << 8 | ((x / 9 + y / 7) * 40 & 255));
        return bi;
    }

    /** The pixel the writer makes of an RGB pixel at a pixel size. */
    static int expected(int rgb, int pixelSize) {
        // Integer weighted grey: pure red gives 255 * 299 / 1000 = 76. For 8 bits, gray * 0x010101
        // copies that value into all three channels; for 1 bit, 128 or more becomes white and
        // anything less becomes black.
        int gray = ((rgb >> 16 & 255) * 299 + (rgb >> 8 & 255) * 587 + (rgb & 255) * 114) / 1000;
        return 0xFF000000 | (pixelSize == 24 ? rgb : pixelSize == 8 ? gray * 0x010101 : gray >= 128 ? 0xFFFFFF : 0);
    }

    /** Mean difference per channel between the expected and the read pixels. */
    static double difference(BufferedImage src, BufferedImage back, int pixelSize) {
        assertEquals(src.getWidth(), back.getWidth());
        assertEquals(src.getHeight(), back.getHeight());
        long d = 0;
        for (int y = 0; y < src.getHeight(); y++)
            for (int x = 0; x < src.getWidth(); x++) {
                int a = expected(src.getRGB(x, y), pixelSize), b = back.getRGB(x, y);
                // The loop also compares alpha, so a read pixel that is not opaque adds to the
                // sum. The mean divides by three channels per pixel.
                for (int s = 0; s < 32; s += 8)
                    d += Math.abs((a >> s & 255) - (b >> s & 255));
            }
        return (double)d / (src.getWidth() * src.getHeight() * 3);
    }

    static Properties props(String... kv) {
        Properties p = new Properties();
        for (int i = 0; i < kv.length; i += 2)
            p.setProperty(kv[i], kv[i + 1]);
        return p;
    }

    /**
     * Asserts that the manager chose TIFFReader, reads image 0 as a BufferedImage, and closes the
     * reader in finally even if the check fails.
     */
    static BufferedImage read(String file) throws Exception {
        I_ImageReader r = ImageReadManager.read(file);
        try {
            assertTrue(r instanceof TIFFReader, r.getClass().getName());
            return r.getImage(0).asBufferedImage();
        } finally {
            r.close();
        }
    }

    @Test
    void writesAndReadsEveryPixelSizeCompressionAndLayout() throws Exception {
        BufferedImage src = pattern(300, 200);
        // Only valid pairs are listed: jpg only at 24 bits, and g4 only at 1 bit.
        String[][] cases = {{"24", "none"}, {"24", "jpg"}, {"8", "none"}, {"8", "lzw"}, {"8", "packbits"},
            {"1", "none"}, {"1", "g4"}, {"1", "lzw"}, {"1", "packbits"}};
        // Each of the 9 cases is written both striped and tiled, which makes 18 files.
        for (String tiled : new String[] {"false", "true"})
            for (String[] c : cases) {
                String file = dir.resolve(c[0] + c[1] + tiled + ".tif").toString();
                // JPEGQuality only affects the jpg case.
                assertNull(ImageWriteManager.write(file, src, props("pixelsize", c[0], "compression", c[1], "tiled", tiled, "JPEGQuality", "95"), null));
                double d = difference(src, read(file), Integer.parseInt(c[0]));
                // Lossy JPEG may differ by a mean below 10; every other case must be exact.
                assertTrue(c[1].equals("jpg") ? d < 10 : d == 0, c[0] + " " + c[1] + " tiled " + tiled + ": " + d);
            }
        // G4 at 24 bits is rejected, so write returns a non-null result.
        assertNotNull(ImageWriteManager.write(dir.resolve("x.tif").toString(), src, props("pixelsize", "24", "compression", "g4"), null));
    }

    @Test
    void keepsTheGeoTransformAndHalvedLevels() throws Exception {
        BufferedImage src = pattern(1100, 600);
        String file = dir.resolve("geo.tif").toString();
        // x0 and y0 set the origin and dx sets the pixel size.
        assertNull(ImageWriteManager.write(file, src, props("tiled", "true", "multiresolution", "true", "x0", "1000", "y0", "2000", "dx", "0.5"), null));
        I_ImageReader r = ImageReadManager.read(file);
        try {
            // The y scale is negated, so pixel (2, 4) maps to (1000 + 2 * 0.5, 2000 - 4 * 0.5) =
            // (1001, 1998).
            assertEquals(new AffineTransform(0.5, 0, 0, -0.5, 1000, 2000), r.getImageInfo(0).getTransform());
            // The reader replaces the requested scale of 0.2 with the scale of the level it
            // chooses, here 0.25. The 400-pixel window at (200, 100) therefore comes back 100
            // pixels wide.
            MDouble scale = new MDouble(0.2);
            StandardImage level = r.getImage(0, 200, 100, 400, 400, scale);
            assertEquals(0.25, scale.get());
            assertEquals(100, level.getWidth());
            BufferedImage bi = level.asBufferedImage();
            // At scale 0.25, level pixel (x, y) must equal source pixel (200 + 4x, 100 + 4y): (0,
            // 0) maps to (200, 100) and (5, 10) maps to (220, 140). The level is checked as exact
            // samples, not averages.
            assertEquals(src.getRGB(200, 100) | 0xFF000000, bi.getRGB(0, 0));
            assertEquals(src.getRGB(220, 140) | 0xFF000000, bi.getRGB(5, 10));
        } finally {
            r.close();
        }
    }

    /** The options editor gives back a stored compression that only a monochrome image offers. */
    @Test
    void optionsEditorKeepsTheStoredCompression() {
        TIFFWriteOptionsEditor editor = new TIFFWriteOptionsEditor();
        // G4 is valid here only because the pixel size is 1.
        editor.setProperties(props("pixelsize", "1", "compression", "g4"));
        assertEquals("g4", editor.getProperties().getProperty("compression"));
    }

    /** CCITT G4 files of this writer decode with the JDK's own TIFF reader, and the other way round (also min-is-black). */
    @Test
    void sharesG4DeflateAndLzwFilesWithTheJdkTiffCodec() throws Exception {
        // A width of 203 is not a multiple of 8, so each 1-bit row ends partway through a byte.
        BufferedImage src = pattern(203, 77);
        String ours = dir.resolve("ours.tif").toString();
        assertNull(ImageWriteManager.write(ours, src, props("pixelsize", "1", "compression", "g4"), null));
        // ImageIO must decode this writer's G4 output exactly under the 1-bit model.
        assertEquals(0.0, difference(src, ImageIO.read(new File(ours)), 1));

        BufferedImage binary = new BufferedImage(203, 77, BufferedImage.TYPE_BYTE_BINARY);
        // Java2D does the binary conversion, and the later check compares against in.getRGB, so
        // the grey threshold model is not needed there.
        binary.getGraphics().drawImage(src, 0, 0, null);
        // Each case holds the ImageIO compression name, the pixel size and an optional third
        // marker. The case length goes into the file name, which keeps the two CCITT T.6 files
        // apart.
        String[][] cases = {{"CCITT T.6", "1"}, {"CCITT T.6", "1", "min-is-black"}, {"Deflate", "24"}, {"LZW", "24"}, {"PackBits", "24"}};
        for (String[] c : cases) {
            BufferedImage in = c[1].equals("1") ? binary : src;
            File f = dir.resolve(c[0].replace(' ', '_') + c.length + ".tif").toFile();
            ImageWriter w = ImageIO.getImageWritersByFormatName("tiff").next();
            try (ImageOutputStream out = ImageIO.createImageOutputStream(f)) {
                w.setOutput(out);
                ImageWriteParam param = w.getDefaultWriteParam();
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionType(c[0]);
                // The directory is built from the writer's default metadata so that a photometric
                // field can be added before writing.
                TIFFDirectory d = TIFFDirectory.createFromMetadata(w.getDefaultImageMetadata(new ImageTypeSpecifier(in), param));
                // A third element sets BlackIsZero, so 0 means black; the reader must honour this
                // rather than assume the opposite.
                if (c.length > 2)
                    d.addTIFFField(new TIFFField(BaselineTIFFTagSet.getInstance().getTag(BaselineTIFFTagSet.TAG_PHOTOMETRIC_INTERPRETATION),
                        BaselineTIFFTagSet.PHOTOMETRIC_INTERPRETATION_BLACK_IS_ZERO));
                w.write(null, new IIOImage(in, null, d.getAsMetadata()), param);
            }
            BufferedImage back = read(f.getPath());
            for (int y = 0; y < in.getHeight(); y++)
                for (int x = 0; x < in.getWidth(); x++)
                    assertEquals(in.getRGB(x, y) | 0xFF000000, back.getRGB(x, y), c[0] + " at " + x + "," + y);
        }
    }
}
