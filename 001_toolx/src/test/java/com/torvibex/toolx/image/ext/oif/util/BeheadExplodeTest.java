/*
 * Runs Behead and Explode as separate Java processes on multiresolution images written with
 * ImageWriteManager, and checks their exit codes and results through ImageReadManager. Behead must
 * yield a file whose levels equal the source's coarser levels pixel for pixel. Explode must write
 * one BMP per level beside the source, matching that level as read at the same zoom.
 */
package com.torvibex.toolx.image.ext.oif.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.StandardImageMR;
import com.torvibex.tool.mutable.MDouble;
import com.torvibex.tool.start.Start;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Behead and Explode run as programs on files that the writer made. */
public class BeheadExplodeTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void init() {
        Start.init(new String[0]);
    }

    static int run(Class<?> main, String... args) throws Exception {
        // Starts the same java binary with the test's class path, so the child sees the same
        // classes, and returns the program's exit code.
        ArrayList<String> command = new ArrayList<String>(Arrays.asList(
            System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), main.getName()));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).inheritIO().start().waitFor();
    }

    static String write(String name, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) image.setRGB(x, y, (x * 5) << 16 | (y * 3) << 8 | (x ^ y));
        }
        String path = dir.resolve(name).toString();
        Properties props = new Properties();
        props.setProperty("multiresolution", "true");
        // The property asks for the pyramid levels; a 1000x600 source is expected to get three.
        ImageWriteManager.write(path, image, props, null);
        return path;
    }

    static int[] pixels(StandardImage image) throws Exception {
        return image.grab(0, 0, image.getWidth(), image.getHeight()).toARGB(new int[image.getWidth() * image.getHeight()]);
    }

    @Test
    void beheadDropsTheFinestLevels() throws Exception {
        for (String ext : new String[] { "oif", "omi" }) {
            String source = write("source." + ext, 1000, 600);
            String target = dir.resolve("target." + ext).toString();
            // Dropping one level leaves a file of two levels with a 500-pixel width; exit code 0
            // means success.
            assertEquals(0, run(Behead.class, "-source:" + source, "-target:" + target, "-levels:1"));
            I_ImageReader in = ImageReadManager.read(source);
            I_ImageReader out = ImageReadManager.read(target);
            StandardImageMR result = (StandardImageMR) out.getImage(0);
            assertEquals(2, result.getLevelCount());
            assertEquals(500, result.getWidth());
            // Target level 0 must equal source level 1, and target level 1 must equal source level
            // 2.
            assertArrayEquals(pixels(in.getImage(0, 0, 0, 1000, 600, new MDouble(0.5))), pixels(result));
            assertArrayEquals(pixels(in.getImage(0, 0, 0, 1000, 600, new MDouble(0.25))), pixels(out.getImage(0, 0, 0, 500, 300, new MDouble(0.5))));
            // Both readers are closed before the next runs write the same target again.
            in.close();
            out.close();
            // Dropping all three levels is expected to end with exit code 1, and a call without
            // -levels with exit code 2.
            assertEquals(1, run(Behead.class, "-source:" + source, "-target:" + target, "-levels:3"));
            assertEquals(2, run(Behead.class, "-source:" + source, "-target:" + target));
        }
    }

    @Test
    void explodeWritesEveryLevelAsBMP() throws Exception {
        String source = write("explode.oif", 600, 400);
        assertEquals(0, run(Explode.class, "-source:" + source));
        I_ImageReader in = ImageReadManager.read(source);
        for (int k = 0; k < 3; k++) {
            // Each level k goes to <source>.level.<k>.bmp, sized 600>>k by 400>>k, e.g. 150x100
            // for k = 2.
            File level = new File(source + ".level." + k + ".bmp");
            BufferedImage bmp = ImageReadManager.readBufferedImage(level.getPath());
            assertEquals(600 >> k, bmp.getWidth());
            assertEquals(400 >> k, bmp.getHeight());
            int[] expected = pixels(in.getImage(0, 0, 0, 600, 400, new MDouble(1.0 / (1 << k))));
            assertArrayEquals(expected, bmp.getRGB(0, 0, bmp.getWidth(), bmp.getHeight(), null, 0, bmp.getWidth()));
        }
        in.close();
        // Without -source, Explode is expected to exit with code 2.
        assertEquals(2, run(Explode.class));
    }
}
