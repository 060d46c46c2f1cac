/*
 * Round-trips a 600x400 ARGB test image through ImageWriteManager and ImageReadManager, as OIF and
 * OMI, at several pixel sizes and compressions. expected models what each pyramid level should
 * read back as. convert reduces a pixel to what its pixel size can hold, and each coarser level is
 * the 2x2 channel means of the level before, converted again. diff checks lossless files by their
 * largest channel difference and lossy ones by their mean. A last test writes a one-channel sample
 * raster and checks its samples and level means directly.
 */
package com.torvibex.toolx.image.ext.oif;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.StandardImageMR;
import com.torvibex.tool.image.StandardModels;
import com.torvibex.tool.image.images.RasterImage;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.sample.SampleValue;
import com.torvibex.tool.image.sample.SpecialSamples;
import com.torvibex.tool.mutable.MDouble;
import com.torvibex.tool.start.Start;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Writes OIF and OMI files through ImageWriteManager and reads them back through ImageReadManager. */
public class OIFWriterTest {

    static final int W = 600, H = 400;

    /**
     * Static and shared by all tests, so each test writes under its own file name.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void init() {
        Start.init(new String[0]);
    }

    /** 600x400 test image: the first 256x256 tile one colour, the rest gradients with varying alpha. */
    static BufferedImage source() {
        BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Alpha runs from 128 to 255, red is x, green is y and blue is x + 3y, each
                // wrapped to a byte. For x=300, y=10 that is alpha 172, red 44, green 10 and blue
                // 74.
                int argb = ((0x80 + (x & 0x7F)) << 24) | ((x & 0xFF) << 16) | ((y & 0xFF) << 8) | ((x + 3 * y) & 0xFF);
                // The top-left 256x256 block is one opaque colour, so it averages to the same
                // colour at every level.
                image.setRGB(x, y, (x < 256 && y < 256) ? 0xFF336699 : argb);
            }
        }
        return image;
    }

    /** A pixel as it reads back at the pixel size. */
    static int convert(int bpp, int argb) {
        // 24 bits drops alpha. 8 bits keeps the truncated mean of red, green and blue as grey, so
        // 0x336699 gives (51+102+153)/3 = 102 = 0x666666. 1 bit is white only when the sum reaches
        // 600, a mean of 200.
        int sum = ((argb >> 16) & 0xFF) + ((argb >> 8) & 0xFF) + (argb & 0xFF);
        if (bpp == 24) return argb | 0xFF000000;
        if (bpp == 8) return 0xFF000000 | ((sum / 3) * 0x010101);
        if (bpp == 1) return sum >= 600 ? 0xFFFFFFFF : 0xFF000000;
        return argb;
    }

    /** The expected pixels of every level: each level the 2x2 channel means of the one before. */
    static int[][] expected(int bpp, int levels) {
        int[][] result = new int[levels][];
        int w = W, h = H;
        result[0] = source().getRGB(0, 0, W, H, null, 0, W);
        for (int i = 0; i < result[0].length; i++) result[0][i] = convert(bpp, result[0][i]);
        for (int k = 1; k < levels; k++) {
            int[] prev = result[k - 1];
            int pw = w;
            // Integer halving takes 600x400 to 300x200 and then to 150x100.
            w /= 2;
            h /= 2;
            result[k] = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // The four pixels (2x,2y), (2x+1,2y), (2x,2y+1) and (2x+1,2y+1) of the
                    // previous level, indexed with its width pw.
                    int[] q = { prev[2 * y * pw + 2 * x], prev[2 * y * pw + 2 * x + 1], prev[(2 * y + 1) * pw + 2 * x], prev[(2 * y + 1) * pw + 2 * x + 1] };
                    int v = 0;
                    // All four bytes, alpha included, are averaged and truncated by the shift, and
                    // the result is converted again. At 1 bit, two white and two black pixels give
                    // 127 per channel, a sum of 381, so they read back black.
                    for (int shift = 0; shift < 32; shift += 8) {
                        int s = 0;
                        for (int p : q) s += (p >>> shift) & 0xFF;
                        v |= (s >> 2) << shift;
                    }
                    result[k][y * w + x] = convert(bpp, v);
                }
            }
        }
        return result;
    }

    static int[] pixels(StandardImage image) throws Exception {
        return image.grab(0, 0, image.getWidth(), image.getHeight()).toARGB(new int[image.getWidth() * image.getHeight()]);
    }

    static String write(String name, Properties props) throws Exception {
        String path = dir.resolve(name).toString();
        // A successful write is expected to return a null status; a failing one returns a status
        // whose text names the problem.
        assertEquals(null, ImageWriteManager.write(path, source(), props, null));
        return path;
    }

    static Properties props(String... keyValues) {
        Properties props = new Properties();
        // Arguments are key/value pairs; an odd count makes keyValues[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) props.setProperty(keyValues[i], keyValues[i + 1]);
        return props;
    }

    /** Largest (lossless) or mean (lossy) channel difference between two pixel arrays. */
    static int diff(int[] a, int[] b, boolean mean) {
        long max = 0, sum = 0;
        for (int i = 0; i < a.length; i++) {
            for (int shift = 0; shift < 32; shift += 8) {
                int d = Math.abs(((a[i] >>> shift) & 0xFF) - ((b[i] >>> shift) & 0xFF));
                max = Math.max(max, d);
                sum += d;
            }
        }
        // The mean divides by four channels per pixel and truncates.
        return (int) (mean ? sum / (4L * a.length) : max);
    }

    @Test
    void writesAndReadsEveryPixelSizeAndCompression() throws Exception {
        // Every pixel size is written without compression, and only 24 bits also with the three
        // lossy settings: 7 files per extension, 14 in all.
        String[][] cases = { { "1", "none" }, { "8", "none" }, { "24", "none" }, { "32", "none" },
            { "24", "poor" }, { "24", "average" }, { "24", "quality" } };
        for (String ext : new String[] { "oif", "omi" }) {
            for (String[] c : cases) {
                int bpp = Integer.parseInt(c[0]);
                String path = write("img" + c[0] + c[1] + "." + ext,
                    props("pixelsize", c[0], "compression", c[1], "multiresolution", "true"));
                I_ImageReader reader = ImageReadManager.read(path);
                assertEquals(3, ((StandardImageMR) reader.getImage(0)).getLevelCount());
                int[][] expected = expected(bpp, 3);
                boolean lossy = !c[1].equals("none");
                // Lossless files must match exactly; lossy ones may differ by a mean of 8 per
                // channel.
                int tolerance = lossy ? 8 : 0;
                for (int k = 0; k < 3; k++) {
                    // Zooms 1, 0.5 and 0.25 hit levels 0, 1 and 2 exactly. The reader must leave
                    // the zoom unchanged and return the whole level, e.g. 300x200 = 60000 pixels
                    // at k = 1.
                    MDouble zoom = new MDouble(1.0 / (1 << k));
                    int[] read = pixels(reader.getImage(0, 0, 0, W, H, zoom));
                    assertEquals(1.0 / (1 << k), zoom.get());
                    assertEquals(expected[k].length, read.length);
                    assertTrue(diff(expected[k], read, lossy) <= tolerance, path + " level " + k + " differs by " + diff(expected[k], read, lossy));
                }
                // A region at zoom 0.3 comes from level 1
                MDouble zoom = new MDouble(0.3);
                StandardImage region = reader.getImage(0, 100, 60, 400, 300, zoom);
                // The reader writes back the zoom it used: 0.3 becomes 0.5, so the 400x300 window
                // reads as 200x150.
                assertEquals(0.5, zoom.get());
                assertEquals(200, region.getWidth());
                int[] read = pixels(region);
                int[] part = new int[200 * 150];
                // Window (100,60) at level 1 starts at (50,30); rows are copied from expected[1]
                // with its width of 300.
                for (int y = 0; y < 150; y++) System.arraycopy(expected[1], (30 + y) * 300 + 50, part, y * 200, 200);
                assertTrue(diff(part, read, lossy) <= tolerance, path + " region differs");
                reader.close();
            }
        }
    }

    @Test
    void writesOneLevelWithoutMultiresolution() throws Exception {
        // Without the multiresolution property the file holds a single level, which at 32 bits
        // must match the source pixel for pixel.
        I_ImageReader reader = ImageReadManager.read(write("single.oif", props("pixelsize", "32")));
        assertEquals(1, ((StandardImageMR) reader.getImage(0)).getLevelCount());
        assertArrayEquals(expected(32, 1)[0], pixels(reader.getImage(0)));
        reader.close();
    }

    @Test
    void refusesAnUnsupportedPixelSize() throws Exception {
        // Concatenating with "" turns a null status into the text "null", so a missing status
        // fails the assertion with a message instead of throwing.
        String status = "" + new OIFWriter().write(dir.resolve("bad.oif").toString(), source(), props("pixelsize", "16"), null);
        assertTrue(status.contains("unsupported option"), status);
    }

    @Test
    void writesAndReadsA16BitRaster() throws Exception {
        ImageSampleModel model = new ImageSampleModel(1, 1, 104, 0, false);
        ImageSampleRaster raster = model.createRaster(W, H, StandardModels.CM_GRAY);
        RasterCursor cursor = raster.createCursor();
        SampleValue value = SampleValue.create(0);
        SpecialSamples none = new SpecialSamples();
        for (int y = 0; y < H; y++) {
            cursor.setPosition(0, y);
            for (int x = 0; x < W; x++, cursor.next()) {
                // Values are 1000 in the top-left 256x256 block and 100x + y elsewhere, at most
                // 100*599 + 399 = 60299.
                value.setNormalValue(x < 256 && y < 256 ? 1000 : 100 * x + y);
                raster.setSample(cursor, 0, value, none);
            }
        }
        String path = dir.resolve("raster.omi").toString();
        // Written with default properties, this OMI file is still expected to hold three levels.
        assertEquals(null, ImageWriteManager.write(path, new RasterImage(raster, StandardModels.CM_GRAY, null), new Properties(), null));
        I_ImageReader reader = ImageReadManager.read(path);
        assertEquals(3, ((StandardImageMR) reader.getImage(0)).getLevelCount());
        ImageSampleRaster read = reader.getImage(0).grab(0, 0, W, H);
        RasterCursor readCursor = read.createCursor();
        for (int y = 0; y < H; y++) {
            readCursor.setPosition(0, y);
            cursor.setPosition(0, y);
            for (int x = 0; x < W; x++, cursor.next(), readCursor.next()) {
                // The same value object is reused: the source sample is copied to expected before
                // the read sample overwrites it.
                raster.getSample(cursor, 0, value, none);
                double expected = value.getValue();
                read.getSample(readCursor, 0, value, none);
                assertEquals(expected, value.getValue(), "sample " + x + "," + y);
            }
        }
        // Level 1 holds the 2x2 means
        ImageSampleRaster level1 = reader.getImage(0, 0, 0, W, H, new MDouble(0.5)).grab(0, 0, 300, 200);
        readCursor = level1.createCursor();
        // Level-1 sample (200,150) is the mean of source samples x 400..401, y 300..301, all
        // outside the constant block. That gives 100*400.5 + 300.5 = 40350.5, with 0.5 tolerance
        // for rounding either way.
        readCursor.setPosition(200, 150);
        level1.getSample(readCursor, 0, value, none);
        assertEquals(100 * 400.5 + 300.5, value.getValue(), 0.5);
        reader.close();
    }
}
