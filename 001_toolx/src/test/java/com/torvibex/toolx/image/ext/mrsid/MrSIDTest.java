/*
 * Checks MrSID reading through ImageReadManager with the native library that stubs/build.sh
 * builds, and skips when that file is absent. The test writes a 64x64 three-band raster with a
 * text header and checks its size, band count, transform and two single pixels. It then asks for a
 * zoom the file lacks and checks the zoom it is given back and the averaged value of one pixel.
 */
package com.torvibex.toolx.image.ext.mrsid;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

/** MrSID reading over the stand-in library (stubs/mrsid, built by stubs/build.sh). */
class MrSIDTest {
  @TempDir
  Path dir;

  @BeforeAll
  static void init() {
    // Resolved against the working directory, so the test must run from a folder that sits beside
    // stubs.
    File lib = new File(System.getProperty("user.dir"), "../stubs/target/lib/liblti_dsdk_cdll.so");
    assumeTrue(lib.isFile(), "stubs/build.sh has not built " + lib);
    // The library path goes to Start.init as the mrsid.c_api.library option before any file is
    // opened.
    Start.init(new String[] {"-mrsid.c_api.library:" + lib.getAbsolutePath()});
  }

  @Test
  void readsSizeLevelsGeoTransformAndPixels() throws Exception {
    // 64 x 64, 3 bands, pixel (x, y) = (4x, 2y, 7): two levels (64 and 32 pixels wide)
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write("TVXRAW 64 64 3 1000 2000 0.5 -0.5\n".getBytes(StandardCharsets.US_ASCII));
    for (int y = 0; y < 64; y++) {
      for (int x = 0; x < 64; x++) {
        // 4x reaches 252 and 2y reaches 126, so no byte wraps.
        out.write(new byte[] {(byte) (4 * x), (byte) (2 * y), 7});
      }
    }
    Path file = dir.resolve("image.sid");
    Files.write(file, out.toByteArray());

    I_ImageReader r = ImageReadManager.read(file.toString());
    try {
      ImageInfo info = r.getImageInfo(0);
      assertEquals(64, info.getWidth());
      assertEquals(64, info.getHeight());
      assertEquals(3, info.getSampleModel().getSamplesPerPixel());
      assertEquals(new AffineTransform(0.5, 0, 0, -0.5, 1000, 2000), info.getTransform());
      // Pixels (5, 6) and (6, 6) are (20, 12, 7) and (24, 12, 7).
      int[] argb = r.getImage(0).grab(5, 6, 2, 1).toARGB(new int[2]);
      assertEquals(0xFF000000 | 20 << 16 | 12 << 8 | 7, argb[0]);
      assertEquals(0xFF000000 | 24 << 16 | 12 << 8 | 7, argb[1]);

      // a quarter zoom asks for level 2, which the file lacks: it gets level 1
      MDouble zoom = new MDouble(0.25);
      // The zoom argument is in and out: the reader writes back the zoom it used.
      StandardImage part = r.getImage(0, 8, 8, 32, 32, zoom);
      assertEquals(0.5, zoom.get());
      // 32 source pixels at the granted zoom 0.5 give 16.
      assertEquals(16, part.getWidth());
      // level pixel (1, 1) of the part covers source pixels 10..11 in both directions
      argb = part.grab(1, 1, 1, 1).toARGB(new int[1]);
      // Red averages 4*10 = 40 and 4*11 = 44 to 42, green averages 2*10 = 20 and 22 to 21, and
      // blue stays 7.
      assertEquals(0xFF000000 | 42 << 16 | 21 << 8 | 7, argb[0]);
    } finally {
      r.close();
    }
  }
}
