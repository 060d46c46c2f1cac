package com.torvibex.tool.image;

import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the image writer factories (class names of I_ImageWriter implementations, added by the
 * extensions) and writes images with the first one whose formats accept the property
 * {@code type} (a format extension; by default the target's extension).
 */
public final class ImageWriteManager {
    private static final CopyOnWriteArrayList<String> FACTORIES = new CopyOnWriteArrayList<>();

    private ImageWriteManager() {
    }

    /** Adds a writer class (once). */
    public static void addFactory(String className) {
        FACTORIES.addIfAbsent(className);
    }

    /** Removes a writer class. */
    public static void removeFactory(String className) {
        FACTORIES.remove(className);
    }

    /** Writes an image to a file in the format of its extension. */
    public static WriteStatus write(String target, StandardImage image) throws Exception {
        return write(target, image, new Properties(), null);
    }

    /** Writes a BufferedImage to a file in the format of its extension. */
    public static WriteStatus write(String target, BufferedImage image) throws Exception {
        return write(target, image, new Properties(), null);
    }

    /** Writes a BufferedImage to a file. */
    public static WriteStatus write(String target, BufferedImage image, Properties properties,
            ProgressMonitor monitor) throws Exception {
        Properties p = withType(target, properties);
        return findWriter(p).write(target, image, p, monitor);
    }

    /** Writes an image to a file. */
    public static WriteStatus write(String target, StandardImage image, Properties properties,
            ProgressMonitor monitor) throws Exception {
        Properties p = withType(target, properties);
        return findWriter(p).write(target, image, p, monitor);
    }

    /** The properties, with type set to the target's extension when they have none. */
    private static Properties withType(String target, Properties properties) {
        Properties p = new Properties();
        if (properties != null) {
            for (String k : properties.stringPropertyNames()) {
                p.setProperty(k, properties.getProperty(k));
            }
        }
        String type = p.getProperty("type");
        if (type == null || type.trim().isEmpty()) {
            int dot = target.lastIndexOf('.');
            p.setProperty("type", dot < 0 ? "" : target.substring(dot + 1));
        }
        return p;
    }

    /** A new writer whose formats accept the property type. */
    private static I_ImageWriter findWriter(Properties properties) {
        String name = "." + properties.getProperty("type").trim();
        for (String factory : FACTORIES) {
            I_ImageWriter writer;
            ImageFormat[] formats;
            try {
                writer = (I_ImageWriter) Class.forName(factory).getDeclaredConstructor()
                        .newInstance();
                formats = writer.getFormats();
            } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                Message.printWarning("ImageWriteManager", "Unable to use writer '" + factory
                        + "': " + e);
                continue;
            }
            for (ImageFormat format : formats) {
                if (format.acceptsFile(name)) {
                    return writer;
                }
            }
        }
        throw new IllegalArgumentException("ImageWriteManager : No writer for '" + name + "'");
    }

    /**
     * The image to world transform given by the properties x0, y0 (top left corner), dx and dy
     * (pixel size, dy defaults to dx), or null when x0, y0 or dx is missing.
     */
    public static AffineTransform getTransform(Properties properties) {
        if (properties == null) {
            return null;
        }
        String x0 = properties.getProperty("x0");
        String y0 = properties.getProperty("y0");
        String dx = properties.getProperty("dx");
        if (x0 == null || y0 == null || dx == null) {
            return null;
        }
        double sx = Double.parseDouble(dx);
        double sy = Double.parseDouble(properties.getProperty("dy", dx));
        return new AffineTransform(sx, 0, 0, -sy, Double.parseDouble(x0), Double.parseDouble(y0));
    }

    /**
     * The colour given by the property transparent (e.g. #FF00FF, 0xFF00FF), or null.
     */
    public static Color getTransparentColor(Properties properties) {
        String c = properties == null ? null : properties.getProperty("transparent");
        return c == null || c.trim().isEmpty() ? null : Color.decode(c.trim());
    }
}
