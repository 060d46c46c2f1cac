/*
 * Checks ECW reading through ImageReadManager with the native library that stubs/build.sh builds,
 * and skips every test when that library file is absent. Each test writes a raster file made of a
 * one-line text header and interleaved 8-bit band samples. It then checks the size, band count,
 * geo transform, single pixels and a zoomed window that the reader reports. Each reader is closed
 * in a finally block.
 */
package com.torvibex.toolx.image.ext.ecw;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.ImageInfo;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.mutable.MDouble;
import com.torvibex.tool.start.Start;

import java.awt.geom.AffineTransform;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ECW reading over the stand-in library (stubs/ecw, built by stubs/build.sh). */
class ECWTest {
    @TempDir
    Path dir;

    @BeforeAll
    static void init() {
        // The path is resolved against the working directory, so the tests must run from a folder
        // that sits beside stubs.
        File lib = new File(System.getProperty("user.dir"), "../stubs/target/lib/libNCSEcw.so");
        assumeTrue(lib.isFile(), "stubs/build.sh has not built " + lib);
        // The library path goes to Start.init as the ecw.c_api.library option, so init must run
        // before any file is opened.
        Start.init(new String[] {"-ecw.c_api.library:" + lib.getAbsolutePath()});
    }

    /** A stand-in raster: 3 bands, pixel (x, y) = (5x, 7y, x + y). */
    static String raster(Path dir, String header, int w, int h) throws Exception {
        // The header line is followed by w*h pixels of three bytes each, row by row. The byte
        // casts wrap above 255, so callers keep 5x, 7y and x+y below 256; for 40x30 the largest
        // values are 195, 203 and 67.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write((header + "\n").getBytes(StandardCharsets.US_ASCII));
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                out.write(new byte[] {(byte) (5 * x), (byte) (7 * y), (byte) (x + y)});
        // Each call writes the same file name, so one call per test is assumed.
        Path file = dir.resolve("raster.ecw");
        Files.write(file, out.toByteArray());
        return file.toString();
    }

    @Test
    void readsSizeGeoTransformAndPixels() throws Exception {
        // The header gives width 40, height 30, 3 bands, origin (1000, 2000) and pixel size (0.5,
        // -0.5), which the assertions below read back.
        I_ImageReader r = ImageReadManager.read(raster(dir, "TVXRAW 40 30 3 1000 2000 0.5 -0.5", 40, 30));
        try {
            ImageInfo info = r.getImageInfo(0);
            assertEquals(40, info.getWidth());
            assertEquals(30, info.getHeight());
            assertEquals(3, info.getSampleModel().getSamplesPerPixel());
            assertEquals(new AffineTransform(0.5, 0, 0, -0.5, 1000, 2000), info.getTransform());
            // Pixels (2, 3) and (3, 3) come back interleaved: (5*2, 7*3, 2+3) = (10, 21, 5) and
            // (15, 21, 6).
            assertArrayEquals(new byte[] {10, 21, 5, 15, 21, 6}, (byte[]) r.getImage(0).grab(2, 3, 2, 1).getBuffer());

            MDouble zoom = new MDouble(0.5);
            // The window starts at (10, 4) and spans 20x20 source pixels; at zoom 0.5 it is 10
            // pixels wide.
            StandardImage part = r.getImage(0, 10, 4, 20, 20, zoom);
            assertEquals(10, part.getWidth());
            // The scale doubles to 1 and the origin moves to 1000 + 10*0.5 = 1005 and 2000 - 4*0.5
            // = 1998.
            assertEquals(new AffineTransform(1, 0, 0, -1, 1005, 1998), part.getGeoTransform());
            // output pixel (1, 1) lies over source pixel (13, 7)
            int[] argb = part.grab(0, 0, 10, 10).toARGB(new int[100]);
            // Index 11 is row 1, column 1 of the 10-wide grab; the source pixel gives red 5*13 =
            // 65, green 7*7 = 49 and blue 13+7 = 20.
            assertEquals(0xFF000000 | 65 << 16 | 49 << 8 | 20, argb[11]);
        } finally {
            r.close();
        }
    }

    @Test
    void rawFileHasNoGeoTransform() throws Exception {
        // A header with origin (0, 0) and pixel size (1, 1) must yield no transform at all.
        I_ImageReader r = ImageReadManager.read(raster(dir, "TVXRAW 4 4 3 0 0 1 1", 4, 4));
        try {
            assertNull(r.getImageInfo(0).getTransform());
        } finally {
            r.close();
        }
    }
}
