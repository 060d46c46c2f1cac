package com.torvibex.tool.image;

import com.torvibex.tool.message.Message;

import java.awt.image.BufferedImage;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the image reader factories (class names of I_ImageReader implementations, added by the
 * extensions) and opens files with the first one whose formats accept the file's extension.
 */
public final class ImageReadManager {
    private static final CopyOnWriteArrayList<String> FACTORIES = new CopyOnWriteArrayList<>();

    private ImageReadManager() {
    }

    /** Adds a reader class (once). */
    public static void addFactory(String className) {
        FACTORIES.addIfAbsent(className);
    }

    /** Removes a reader class. */
    public static void removeFactory(String className) {
        FACTORIES.remove(className);
    }

    /** A new reader for the file, opened on it. */
    public static I_ImageReader read(String path) throws Exception {
        for (String name : FACTORIES) {
            I_ImageReader reader;
            ImageFormat[] formats;
            try {
                reader = (I_ImageReader) Class.forName(name).getDeclaredConstructor().newInstance();
                formats = reader.getFormats();
            } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                Message.printWarning("ImageReadManager", "Unable to use reader '" + name + "': "
                        + e);
                continue;
            }
            for (ImageFormat format : formats) {
                if (format.acceptsFile(path)) {
                    reader.open(path);
                    return reader;
                }
            }
        }
        throw new IllegalArgumentException("ImageReadManager : No reader for file '" + path + "'");
    }

    /** Reads image 0 of the file as a BufferedImage. */
    public static BufferedImage readBufferedImage(String path) throws Exception {
        I_ImageReader reader = read(path);
        try {
            return reader.getImage(0).asBufferedImage();
        } finally {
            reader.close();
        }
    }
}
