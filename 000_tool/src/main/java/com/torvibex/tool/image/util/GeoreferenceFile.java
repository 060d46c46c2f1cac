package com.torvibex.tool.image.util;

import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.promise.APromise;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;

/**
 * World files: six numbers, one a line, giving the pixel-to-world transform of an image: the x
 * pixel size A, the rotations D and B, the y pixel size E (negative for north-up images), and the
 * world position C, F of the centre of the top-left pixel.
 */
public final class GeoreferenceFile {
    private GeoreferenceFile() {
    }

    /**
     * Read a world file. The transform maps pixel corner coordinates, so pixel (0,0) to (1,1) is
     * the top-left pixel.
     */
    public static AffineTransform readWorldFile(String file) throws Exception {
        ArrayList<String> lines = FileSystem.readWholeTextFile(file);
        double[] v = new double[6];
        int n = 0;
        for (String line : lines) {
            if (n < 6 && line.trim().length() > 0) {
                v[n++] = Double.parseDouble(line.trim());
            }
        }
        if (n < 6) {
            throw new RuntimeException("GeoreferenceFile : World file '" + file + "' has " + n
                    + " values, 6 expected");
        }
        AffineTransform t = new AffineTransform(v[0], v[1], v[2], v[3], v[4], v[5]);
        t.translate(-0.5, -0.5);
        return t;
    }

    /**
     * Read a world file in a background thread; the promise is resolved with the transform, or
     * rejected with the reason of the failure.
     */
    public static APromise<AffineTransform> readWorldFileAsync(final String file) {
        final APromise<AffineTransform> promise = new APromise<AffineTransform>();
        Thread thread = new Thread(() -> {
            AffineTransform t;
            try {
                t = readWorldFile(file);
            } catch (Exception e) {
                promise.reject("Failed to read world file '" + file + "': " + e);
                return;
            }
            promise.resolve(t);
        }, "GeoreferenceFile");
        thread.setDaemon(true);
        thread.start();
        return promise;
    }
}
