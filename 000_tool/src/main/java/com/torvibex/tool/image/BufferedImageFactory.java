package com.torvibex.tool.image;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;

/**
 * Makes BufferedImages from images and from pixel arrays.
 */
public final class BufferedImageFactory {
    private BufferedImageFactory() {
    }

    /** The whole image as an ARGB BufferedImage. */
    public static BufferedImage create(StandardImage image) throws Exception {
        ImageSampleRaster r = image.grab(0, 0, image.getWidth(), image.getHeight());
        BufferedImage bi = r.asBufferedImage();
        r.close();
        return bi;
    }

    /** An RGB image on packed 0xRRGGBB ints (copied when copy is true). */
    public static BufferedImage createRGBInt(int w, int h, int[] pixels, boolean copy) {
        return intImage(w, h, pixels, copy, BufferedImage.TYPE_INT_RGB);
    }

    /** An ARGB image on packed 0xAARRGGBB ints (copied when copy is true). */
    public static BufferedImage createARGBInt(int w, int h, int[] pixels, boolean copy) {
        return intImage(w, h, pixels, copy, BufferedImage.TYPE_INT_ARGB);
    }

    /** A black and white image on 1-bit rows (padded to bytes, 1 = white); data is copied. */
    public static BufferedImage createBinaryByte(int w, int h, byte[] data, boolean copy) {
        return byteImage(w, h, data, BufferedImage.TYPE_BYTE_BINARY, (w + 7) >> 3);
    }

    /** A gray image on one byte per pixel, byte v as gray v (in RGB, not linear gray); data is copied. */
    public static BufferedImage createGrayByte(int w, int h, byte[] data, boolean copy) {
        byte[] rgb = new byte[3 * w * h];
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = data[i / 3];
        }
        return rgbImage(w, h, rgb, 3);
    }

    /** An RGB image on R,G,B bytes; data is copied. */
    public static BufferedImage createRGBByte(int w, int h, byte[] data, boolean copy) {
        return rgbImage(w, h, data, 3);
    }

    /** An ARGB image on R,G,B,A bytes; data is copied. */
    public static BufferedImage createRGBAByte(int w, int h, byte[] data, boolean copy) {
        return rgbImage(w, h, data, 4);
    }

    private static BufferedImage intImage(int w, int h, int[] pixels, boolean copy, int type) {
        ColorModel cm = ColorModel.getRGBdefault();
        if (type == BufferedImage.TYPE_INT_RGB) {
            cm = new DirectColorModel(24, 0xff0000, 0xff00, 0xff);
        }
        DataBufferInt db = new DataBufferInt(copy ? pixels.clone() : pixels, w * h);
        return new BufferedImage(cm, Raster.createWritableRaster(
                cm.createCompatibleSampleModel(w, h), db, null), false, null);
    }

    private static BufferedImage byteImage(int w, int h, byte[] data, int type, int rowBytes) {
        BufferedImage bi = new BufferedImage(w, h, type);
        byte[] dst = ((DataBufferByte) bi.getRaster().getDataBuffer()).getData();
        System.arraycopy(data, 0, dst, 0, rowBytes * h);
        return bi;
    }

    private static BufferedImage rgbImage(int w, int h, byte[] data, int n) {
        BufferedImage bi = new BufferedImage(w, h,
                n == 4 ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        int[] dst = ((DataBufferInt) bi.getRaster().getDataBuffer()).getData();
        for (int i = 0, o = 0; i < w * h; i++, o += n) {
            int a = n == 4 ? data[o + 3] & 0xff : 255;
            dst[i] = (a << 24) | ((data[o] & 0xff) << 16) | ((data[o + 1] & 0xff) << 8)
                    | (data[o + 2] & 0xff);
        }
        return bi;
    }
}
