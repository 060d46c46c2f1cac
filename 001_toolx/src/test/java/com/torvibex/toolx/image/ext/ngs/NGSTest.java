/*
 * Builds a small float grid file with a 40-byte little-endian header and checks that
 * ImageReadManager opens it as an NGSReader. It then checks the grid's transform, the transform of
 * a window, and three window samples that show the vertical flip.
 */
package com.torvibex.toolx.image.ext.ngs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.start.Start;

import java.awt.geom.AffineTransform;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NGSTest {
    @TempDir
    Path dir;

    /** Rows are stored south first; a west longitude of 180 or more is taken as negative. */
    @Test
    void readsFloatGridsBottomUp() throws Exception {
        Start.init(new String[0]);
        // Header: doubles 40, 350, 0.5 and 0.25, then ints 3 and 4, followed by 12 floats for 3
        // rows of 4.
        ByteBuffer b = ByteBuffer.allocate(40 + 3 * 4 * 4).order(ByteOrder.LITTLE_ENDIAN);
        b.putDouble(40).putDouble(350).putDouble(0.5).putDouble(0.25).putInt(3).putInt(4);
        for (int i = 0; i < 12; i++)
            b.putFloat(i * 1.5f);
        Path file = dir.resolve("g.ngs");
        Files.write(file, b.array());
        I_ImageReader r = ImageReadManager.read(file.toString());
        try {
            assertTrue(r instanceof NGSReader);
            // Longitude 350 becomes -10, and the top is 40 + 3 * 0.5 = 41.5.
            assertEquals(new AffineTransform(0.25, 0, 0, -0.5, -10, 41.5), r.getImageInfo(0).getTransform());
            StandardImage window = r.getImage(0, 1, 1, 2, 2, null);
            AffineTransform t = new AffineTransform(0.25, 0, 0, -0.5, -10, 41.5);
            // The window's transform is the grid's moved by one pixel in x and y.
            t.translate(1, 1);
            assertEquals(t, window.getGeoTransform());
            float[] data = (float[])window.grab(0, 0, 2, 2).getBuffer();
            // Image row 1 is file row 1 (samples 4..7) and image row 2 is file row 0, so columns 1
            // and 2 give samples 5 and 6, then sample 1.
            assertEquals(5 * 1.5f, data[0]);
            assertEquals(6 * 1.5f, data[1]);
            assertEquals(1 * 1.5f, data[2]);
        } finally {
            r.close();
        }
    }
}
