/*
 * Checks the IDRISI raster format through ImageReadManager and ImageWriteManager. The first test
 * writes a float grid with a transform and reads back the transform and each sample, then writes
 * an RGB image and compares its colours exactly. The second writes a 2x2 RGB8 file with its ".RDC"
 * description by hand. It expects the colours that the composite palette resource gives its four
 * byte values, and it checks that resource's size.
 */
package com.torvibex.toolx.image.ext.idrisi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IdrisiTest {
    @TempDir
    Path dir;

    @BeforeAll
    static void init() {
        // Start.init runs once before all tests, ahead of any manager call.
        Start.init(new String[0]);
    }

    @Test
    void writesAndReadsRealAndRgb24Rasters() throws Exception {
        float[] values = new float[7 * 5];
        for (int i = 0; i < values.length; i++)
            values[i] = i * 1.5f - 10;
        // Scale 2 and -2 with origin (100, 500); the reader must return an equal transform.
        AffineTransform t = new AffineTransform(2, 0, 0, -2, 100, 500);
        String rst = dir.resolve("real.rst").toString();
        assertNull(ImageWriteManager.write(rst, new RasterImage(new FloatRaster(StandardModels.SM_RASTER_FLOAT, StandardModels.CM_GRAY, 7, 5, values),
            StandardModels.CM_GRAY, t), new Properties(), null));
        I_ImageReader r = ImageReadManager.read(rst);
        try {
            assertEquals(t, r.getImageInfo(0).getTransform());
            ImageSampleRaster raster = r.getImage(0).grab(0, 0, 7, 5);
            RasterCursor c = raster.createCursor();
            SampleValue v = SampleValue.create(0);
            for (int i = 0; i < values.length; i++, c.next()) {
                raster.getSample(c, 0, v, null);
                assertEquals(values[i], v.getValue(), 1e-6, "sample " + i);
            }
        } finally {
            r.close();
        }

        BufferedImage rgb = new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 24; i++)
            rgb.setRGB(i % 6, i / 6, i * 0x0A0B0C);
        String rgbFile = dir.resolve("rgb.rst").toString();
        assertNull(ImageWriteManager.write(rgbFile, rgb, new Properties(), null));
        // readBufferedImage gives the whole image directly, without an explicit reader to close.
        BufferedImage back = ImageReadManager.readBufferedImage(rgbFile);
        for (int i = 0; i < 24; i++)
            assertEquals(rgb.getRGB(i % 6, i / 6), back.getRGB(i % 6, i / 6));
    }

    /** RGB8 rasters take their colours from the composite palette shipped with core.toolx. */
    @Test
    void readsRgb8RastersThroughTheCompositePalette() throws Exception {
        Path rst = dir.resolve("c.rst");
        // One byte per pixel, row by row: (0, 0) = 0, (1, 0) = 3, (0, 1) = 224, (1, 1) = 255.
        Files.write(rst, new byte[] {0, 3, (byte)224, (byte)255});
        // The description sits beside c.rst under the same base name and sets RGB8 data, 2 columns
        // and 2 rows.
        Files.write(dir.resolve("c.RDC"), ("file format : IDRISI Raster A.1\ndata type   : RGB8\nfile type   : binary\n"
            + "columns     : 2\nrows        : 2\nmin. X      : 0\nmax. X      : 2\nmin. Y      : 0\nmax. Y      : 2\n").getBytes());
        BufferedImage bi = ImageReadManager.readBufferedImage(rst.toString());
        // The four bytes must map to black, blue, red and white in that order.
        assertEquals(0xFF000000, bi.getRGB(0, 0));
        assertEquals(0xFF0000FF, bi.getRGB(1, 0));
        assertEquals(0xFFFF0000, bi.getRGB(0, 1));
        assertEquals(0xFFFFFFFF, bi.getRGB(1, 1));
        // The resource must be 18 + 256 * 3 = 786 bytes, room for 256 three-byte entries after 18
        // bytes. Path.of on its URI works only while the resource lies in a folder rather than a
        // jar.
        assertTrue(Files.size(Path.of(IdrisiTest.class.getResource("/resources_core_toolx/idrisi/COMPOSIT.SMP").toURI())) == 18 + 256 * 3);
    }
}
