/*
 * Checks the RAW converter end to end. The test writes two 8-bit BMP files under ".raw" names into
 * a temporary folder. It then runs RAW's main in a child JVM on that folder and reads back the
 * ".color.jpg" file that each input must get beside it. Each result must be half the sample size
 * and carry the colour of a 2x2 sample block, and a run without arguments must exit with status 2.
 */
package com.torvibex.toolx.image.ext.bmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.start.Start;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RAWTest {
    @TempDir
    Path dir;

    /**
     * Starts a new JVM from the running Java home and class path, with RAW as the main class and
     * the given arguments after it, inherits standard I/O, and returns the child's exit status
     * once it has ended.
     */
    static int run(String... args) throws Exception {
        String[] cmd = new String[args.length + 4];
        cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = RAW.class.getName();
        System.arraycopy(args, 0, cmd, 4, args.length);
        return new ProcessBuilder(cmd).inheritIO().start().waitFor();
    }

    /** Each 2x2 block of raw samples (8-bit BMP data) becomes one RGB pixel, rows flipped. */
    @Test
    void convertsEveryRawFileOfTheFolderToAColourJpg() throws Exception {
        Start.init(new String[0]);
        BufferedImage samples = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 32; y++)
            for (int x = 0; x < 64; x++) {
                // Every 2x2 block holds 200 at (even x, even y), 0 at (odd, even), 40 at (even,
                // odd) and 120 at (odd, odd), so all blocks are alike and every output pixel must
                // come out near red 200, green 40, blue 120.
                int v = x % 2 == 0 ? (y % 2 == 0 ? 200 : 40) : (y % 2 == 0 ? 0 : 120);
                samples.setRGB(x, y, v * 0x010101);
            }
        Properties p = new Properties();
        p.setProperty("type", "bmp");
        p.setProperty("pixelsize", "8");
        // Both files get identical samples, so one expectation covers each converted file.
        for (String name : new String[] {"a.raw", "b.raw"})
            ImageWriteManager.write(dir.resolve(name).toString(), samples, p, null);

        assertEquals(0, run("-dir:" + dir));
        for (String name : new String[] {"a.raw", "b.raw"}) {
            BufferedImage jpg = ImageIO.read(dir.resolve(name + ".color.jpg").toFile());
            // 64x32 samples halve to 32x16 pixels, one per block.
            assertEquals(32, jpg.getWidth());
            assertEquals(16, jpg.getHeight());
            int c = jpg.getRGB(20, 10);
            // JPEG is lossy, so each channel may be off by up to 7; the colour in hex is the
            // failure message.
            assertTrue(Math.abs((c >> 16 & 255) - 200) < 8 && Math.abs((c >> 8 & 255) - 40) < 8 && Math.abs((c & 255) - 120) < 8, Integer.toHexString(c));
        }
        assertEquals(2, run());
    }
}
