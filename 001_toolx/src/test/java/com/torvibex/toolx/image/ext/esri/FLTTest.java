/*
 * Checks the grid readers and writer of this package through ImageReadManager and
 * ImageWriteManager. check() opens a file, compares its transform exactly and compares every
 * sample, row by row, within 1e-6. One test writes a float grid with dx, x0 and y0 properties. The
 * other writes the same 16-bit samples both as an ".hgt" tile, placed by its file name, and as a
 * ".dem" file with an ".hdr" beside it.
 */
package com.torvibex.toolx.image.ext.esri;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.StandardModels;
import com.torvibex.tool.image.images.RasterImage;
import com.torvibex.tool.image.raster.FloatRaster;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.sample.SampleValue;
import com.torvibex.tool.start.Start;

import java.awt.geom.AffineTransform;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FLTTest {
    @TempDir
    Path dir;

    @BeforeAll
    static void init() {
        Start.init(new String[0]);
    }

    /** Reads the image of a file and checks its transform and samples. */
    static void check(String file, AffineTransform t, double[] values, int w) throws Exception {
        I_ImageReader r = ImageReadManager.read(file);
        try {
            assertEquals(t, r.getImageInfo(0).getTransform());
            ImageSampleRaster raster = r.getImage(0).grab(0, 0, w, values.length / w);
            RasterCursor c = raster.createCursor();
            SampleValue v = SampleValue.create(0);
            for (int i = 0; i < values.length; i++, c.next()) {
                raster.getSample(c, 0, v, null);
                assertEquals(values[i], v.getValue(), 1e-6, file + " sample " + i);
            }
        } finally {
            r.close();
        }
    }

    @Test
    void writesAndReadsFltGrids() throws Exception {
        float[] values = new float[8 * 3];
        double[] expected = new double[values.length];
        for (int i = 0; i < values.length; i++)
            expected[i] = values[i] = i * 2.5f - 7;
        // Only dx, x0 and y0 are given, yet the read transform has -10 as its y scale and (1000,
        // 5030) as its origin.
        Properties p = new Properties();
        p.setProperty("dx", "10");
        p.setProperty("x0", "1000");
        p.setProperty("y0", "5030");
        String flt = dir.resolve("g.flt").toString();
        assertNull(ImageWriteManager.write(flt, new RasterImage(new FloatRaster(StandardModels.SM_RASTER_FLOAT, StandardModels.CM_GRAY, 8, 3, values),
            StandardModels.CM_GRAY, null), p, null));
        check(flt, new AffineTransform(10, 0, 0, -10, 1000, 5030), expected, 8);
    }

    @Test
    void readsDemAndHgtGrids() throws Exception {
        // 3x3 samples of 2 bytes each; ByteBuffer writes them big-endian by default.
        ByteBuffer b = ByteBuffer.allocate(3 * 3 * 2);
        double[] expected = new double[9];
        for (int i = 0; i < 9; i++)
            b.putShort((short)(expected[i] = i * 100 - 300));
        Files.write(dir.resolve("N45E006.hgt"), b.array());
        // Three samples per side of a one-degree tile give a spacing of 0.5. The origin is half a
        // spacing outside the tile corner (6, 46): 6 - 0.25 = 5.75 and 46 + 0.25 = 46.25.
        check(dir.resolve("N45E006.hgt").toString(), new AffineTransform(0.5, 0, 0, -0.5, 5.75, 46.25), expected, 3);

        Files.write(dir.resolve("d.dem"), b.array());
        // The top edge is YLLCORNER plus rows times cell size, 300 + 3*30 = 390, and the left edge
        // is XLLCORNER 200. The header has no byte order line, and the same big-endian bytes must
        // read to the same samples.
        Files.write(dir.resolve("d.hdr"), "NCOLS 3\nNROWS 3\nXLLCORNER 200\nYLLCORNER 300\nCELLSIZE 30\n".getBytes());
        check(dir.resolve("d.dem").toString(), new AffineTransform(30, 0, 0, -30, 200, 390), expected, 3);
    }
}
