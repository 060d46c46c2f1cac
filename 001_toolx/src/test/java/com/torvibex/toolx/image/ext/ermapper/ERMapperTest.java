/*
 * Writes two ".ers" rasters with ImageWriteManager and reads them back with ImageReadManager,
 * sample by sample. One is a 9x4 single-band float grid and the other a 6x4 RGB image that comes
 * back as four 8-bit bands. The test needs every write to return null and closes each reader
 * before opening the next.
 */
package com.torvibex.toolx.image.ext.ermapper;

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

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ERMapperTest {
    @TempDir
    Path dir;

    @BeforeAll
    static void init() {
        // Start.init runs once before all tests, ahead of any manager call.
        Start.init(new String[0]);
    }

    /** A file the writer writes (header keys CellType, BandId) reads back, float and multi-band (here A, R, G, B, in its colours). */
    @Test
    void writesAndReadsFloatAndColourRasters() throws Exception {
        // 36 values run from -3 in steps of 0.25 up to 5.75, including negatives and fractions.
        float[] values = new float[9 * 4];
        for (int i = 0; i < values.length; i++)
            values[i] = i * 0.25f - 3;
        String ers = dir.resolve("f.ers").toString();
        // The raster is wrapped with a gray colour model and no transform.
        assertNull(ImageWriteManager.write(ers, new RasterImage(new FloatRaster(StandardModels.SM_RASTER_FLOAT, StandardModels.CM_GRAY, 9, 4, values),
            StandardModels.CM_GRAY, null), new Properties(), null));
        I_ImageReader r = ImageReadManager.read(ers);
        try {
            // The cursor walks the grab row by row, matching the row-major order of the values
            // array.
            ImageSampleRaster raster = r.getImage(0).grab(0, 0, 9, 4);
            RasterCursor c = raster.createCursor();
            // One SampleValue is reused and filled by each getSample call.
            SampleValue v = SampleValue.create(0);
            for (int i = 0; i < values.length; i++, c.next()) {
                raster.getSample(c, 0, v, null);
                assertEquals(values[i], v.getValue(), 1e-6, "sample " + i);
            }
        } finally {
            r.close();
        }

        BufferedImage rgb = new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB);
        // i * 0x0A0B0C carries across channel boundaries from i = 22 on, so the colours are not
        // simple ramps; the checks compare against getRGB, so this does not matter.
        for (int i = 0; i < 24; i++)
            rgb.setRGB(i % 6, i / 6, i * 0x0A0B0C);
        String rgbFile = dir.resolve("rgb.ers").toString();
        assertNull(ImageWriteManager.write(rgbFile, rgb, new Properties(), null));
        r = ImageReadManager.read(rgbFile);
        try {
            ImageSampleRaster raster = r.getImage(0).grab(0, 0, 6, 4);
            RasterCursor c = raster.createCursor();
            // The writer stores A, R, G, B as four bands.
            assertEquals(4, raster.getSampleModel().getBandCount());
            BufferedImage back = r.getImage(0).asBufferedImage();
            for (int i = 0; i < 24; i++, c.next()) {
                for (int band = 0; band < 4; band++)
                    assertEquals((rgb.getRGB(i % 6, i / 6) >> (24 - 8 * band)) & 255, raster.getInt1(c, band), "pixel " + i + " band " + band);
                // The colour model of the read image must turn the four bands back into the same
                // ARGB value.
                assertEquals(rgb.getRGB(i % 6, i / 6), back.getRGB(i % 6, i / 6), "colour of pixel " + i);
            }
        } finally {
            r.close();
        }
    }
}
