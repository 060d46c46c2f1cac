package com.torvibex.tool.image.util;

import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.raster.RasterTools;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * Image helpers: JPEG coding, copies between rasters, AWT image conversion.
 */
public final class ImageUtil {
    private ImageUtil() {
    }

    /**
     * Decode the JPEG stream in data[offset, offset+length). The stream may start with a
     * tables-only JPEG (the JPEGTables of a TIFF) followed by the abbreviated JPEG that uses
     * them.
     */
    public static BufferedImage decodeJPEG(byte[] data, int offset, int length) throws Exception {
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("jpeg");
        if (!readers.hasNext()) {
            throw new RuntimeException("ImageUtil : No ImageIO reader for the 'JPEG' format");
        }
        ImageReader reader = readers.next();
        try (MemoryCacheImageInputStream in = new MemoryCacheImageInputStream(
                new ByteArrayInputStream(data, offset, length))) {
            reader.setInput(in);
            return reader.read(0);
        } finally {
            reader.dispose();
        }
    }

    /**
     * Encode image as a JPEG stream of the given quality (0 to 1) to out; an alpha channel is
     * dropped.
     */
    public static void encodeJPEG(BufferedImage image, float quality, OutputStream out)
            throws Exception {
        if (image.getColorModel().hasAlpha()) {
            BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(),
                    BufferedImage.TYPE_INT_RGB);
            Graphics2D g = rgb.createGraphics();
            g.drawImage(image, 0, 0, null);
            g.dispose();
            image = rgb;
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(Math.max(0f, Math.min(1f, quality)));
        try (MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(out)) {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(image, null, null), param);
        } finally {
            writer.dispose();
        }
    }

    /**
     * Copy the w x h samples at (sx, sy) of src to (dx, dy) of dst; both rasters have the same
     * sample model.
     */
    public static void copyRasterPart(ImageSampleRaster src, int sx, int sy, int w, int h,
            ImageSampleRaster dst, int dx, int dy) {
        RasterTools.copy(src, sx, sy, w, h, dst, dx, dy);
    }

    /**
     * Copy the w x h pixels at (sx, sy) of image to (dx, dy) of an 8-bit raster: the image's own
     * samples when it has as many bands as the raster, else from its ARGB colours (1 band: gray,
     * 3: red, green, blue, 4: red, green, blue, alpha).
     */
    public static void copyImageRasterPart(BufferedImage image, int sx, int sy, int w, int h,
            ImageSampleRaster dst, int dx, int dy) {
        Raster r = image.getRaster();
        int bands = dst.getSampleModel().getSamplesPerPixel();
        boolean direct = r.getNumBands() == bands
                && !(image.getColorModel() instanceof IndexColorModel);
        RasterCursor c = dst.createCursor();
        for (int j = 0; j < h; j++) {
            c.setPosition(dx, dy + j);
            for (int i = 0; i < w; i++, c.next()) {
                if (direct) {
                    for (int b = 0; b < bands; b++) {
                        dst.setInt1(c, b, r.getSample(sx + i, sy + j, b));
                    }
                    continue;
                }
                int argb = image.getRGB(sx + i, sy + j);
                if (bands < 3) {
                    dst.setInt1(c, 0, ((argb >> 16 & 255) + (argb >> 8 & 255) + (argb & 255)) / 3);
                    continue;
                }
                for (int b = 0; b < bands; b++) {
                    dst.setInt1(c, b, argb >>> (b < 3 ? 16 - 8 * b : 24) & 255);
                }
            }
        }
    }

    /**
     * Fill buffer (w x h, row after row) with the ARGB pixels of the w x h part at (x, y) of
     * image, through the raster's own conversion to a BufferedImage.
     */
    public static void defaultRawToARGB(StandardImage image, int x, int y, int w, int h,
            int[] buffer) throws Exception {
        ImageSampleRaster raster = image.grab(x, y, w, h);
        try {
            raster.asBufferedImage().getRGB(0, 0, w, h, buffer, 0, w);
        } finally {
            raster.close();
        }
    }

    /**
     * Resolution level (0 = full, level l has scale 1/2^l) of the fewest pixels that still gives
     * at least the given scale, among levels levels.
     */
    public static int getLevelBestQuality(double scale, int levels) {
        int level = 0;
        while (level + 1 < levels && 1.0 / (1L << (level + 1)) >= scale) {
            level++;
        }
        return level;
    }

    /** The AWT image as a BufferedImage, without alpha; null when it cannot be loaded. */
    public static BufferedImage toBufferedImage(Image image) {
        return toBufferedImage(image, false);
    }

    /**
     * The AWT image as a BufferedImage (the image itself when it is one), with alpha when
     * translucent; null when it cannot be loaded.
     */
    public static BufferedImage toBufferedImage(Image image, boolean translucent) {
        if (image instanceof BufferedImage) {
            return (BufferedImage) image;
        }
        if (!Tracker.waitFor(image)) {
            return null;
        }
        int w = image.getWidth(null);
        int h = image.getHeight(null);
        if (w <= 0 || h <= 0) {
            return null;
        }
        BufferedImage result = new BufferedImage(w, h,
                translucent ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = result.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return result;
    }
}
