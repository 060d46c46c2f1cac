package com.torvibex.toolx.image.ext.pgf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.torvibex.tool.image.BufferedImageFactory;
import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.ImageInfo;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.mutable.MDouble;
import com.torvibex.tool.start.Start;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PGF reading over libpgf (stubs/pgf, built by stubs/build.sh), of a file made by libpgf's encoder. */
class PGFTest {
   private static final File STUBS = new File(System.getProperty("user.dir"), "../stubs/target");
   @TempDir
   static Path dir;
   private static String pgf;

   /** Encodes a 64 x 48 RGB image, pixel (x, y) = (2x, 3y, 100), losslessly in 3 levels. */
   @BeforeAll
   static void init() throws Exception {
      assumeTrue(new File(STUBS, "lib/libPGFCodec.so").isFile(), "stubs/build.sh has not built the PGF library");
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write("P6 64 48 255\n".getBytes(StandardCharsets.US_ASCII));
      for (int y = 0; y < 48; y++) {
         for (int x = 0; x < 64; x++) {
            out.write(new byte[] {(byte) (2 * x), (byte) (3 * y), 100});
         }
      }
      Path ppm = dir.resolve("image.ppm");
      Files.write(ppm, out.toByteArray());
      pgf = dir.resolve("image.pgf").toString();
      Process p = new ProcessBuilder(new File(STUBS, "bin/pgfenc").getPath(), ppm.toString(), pgf, "3", "0")
            .inheritIO().start();
      assertEquals(0, p.waitFor());
      Start.init(new String[] {"-LIBPATH:" + new File(STUBS, "lib").getAbsolutePath()});
   }

   @Test
   void readsImageAndRegionAtZoom() throws Exception {
      I_ImageReader r = ImageReadManager.read(pgf);
      try {
         ImageInfo info = r.getImageInfo(0);
         assertEquals(64, info.getWidth());
         assertEquals(48, info.getHeight());
         int[] argb = r.getImage(0).grab(5, 6, 2, 1).toARGB(new int[2]);
         assertEquals(0xFF000000 | 10 << 16 | 18 << 8 | 100, argb[0]);
         assertEquals(0xFF000000 | 12 << 16 | 18 << 8 | 100, argb[1]);

         MDouble zoom = new MDouble(0.5);
         StandardImage part = r.getImage(0, 16, 8, 32, 32, zoom);
         assertEquals(0.5, zoom.get());
         assertEquals(16, part.getWidth());
         // part pixel (2, 2) is level 1 pixel (10, 6), over source pixels x 20..21, y 12..13; the lossless
         // low pass of the ramps keeps their even samples
         argb = part.grab(2, 2, 4, 4).toARGB(new int[16]);
         assertEquals(0xFF000000 | 40 << 16 | 36 << 8 | 100, argb[0]);
         assertEquals(0xFF000000 | 52 << 16 | 54 << 8 | 100, argb[15]);
      } finally {
         r.close();
      }
   }

   /** A level's size rounds up, so a window of odd size keeps its last column and row. */
   @Test
   void oddWindowKeepsItsLastColumnAndRow() throws Exception {
      I_ImageReader r = ImageReadManager.read(pgf);
      try {
         StandardImage part = r.getImage(0, 0, 0, 63, 47, new MDouble(0.5));
         assertEquals(32, part.getWidth());
         assertEquals(24, part.getHeight());
      } finally {
         r.close();
      }
   }

   /** The image that image.ext.pgf.Test builds of a grey PGF file's bytes shows byte v as grey v. */
   @Test
   void greyBytesStayTheirGrey() {
      BufferedImage grey = BufferedImageFactory.createGrayByte(2, 1, new byte[] {30, (byte) 220}, false);
      assertEquals(0xFF1E1E1E, grey.getRGB(0, 0));
      assertEquals(0xFFDCDCDC, grey.getRGB(1, 0));
   }
}
