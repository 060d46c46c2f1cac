/*
 * Presents a rectangle of any AWT Image as a StandardImage of packed 8-bit ARGB with no geo
 * transform. Pixels are fetched on demand through PixelGrabber. grab creates a raster from the
 * standard packed model and fills its int buffer with those pixels. asBufferedImage makes one full
 * grab of the rectangle.
 */
package com.torvibex.tool.image.images;

import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.StandardModels;

import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;

/**
 * A StandardImage (packed ARGB) on the rectangle (x,y,width,height) of an AWT Image.
 */
public class WrapperImage implements StandardImage, RawIntARGBImage {
    private final Image image;
    /**
     * The rectangle fields are package-visible so WrapperBufferedImage can offset its own reads by
     * them.
     */
    final int x;
    final int y;
    final int width;
    final int height;

    /** A rectangle of the image. */
    public WrapperImage(Image image, int x, int y, int width, int height) {
        // Only the origin signs and a positive size are checked here.
        if (x < 0 || y < 0 || width <= 0 || height <= 0) {
            throw new IllegalArgumentException(getClass().getSimpleName() + " : Illegal rectangle "
                    + x + "," + y + " " + width + "x" + height);
        }
        this.image = image;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    @Override
    public int getWidth() {
        return this.width;
    }

    @Override
    public int getHeight() {
        return this.height;
    }

    @Override
    public ImageSampleModel getSampleModel() {
        return StandardModels.SM_4BAND_8BIT_PACKED;
    }

    @Override
    public ImageColorModel getColorModel() {
        return StandardModels.CM_ARGB;
    }

    @Override
    public AffineTransform getGeoTransform() {
        return null;
    }

    @Override
    public void grabIntARGB(int gx, int gy, int w, int h, int[] buffer) throws Exception {
        // The grab position is shifted by the rectangle origin. An offset of 0 and a scan size of
        // w put row j at buffer[j * w].
        PixelGrabber pg = new PixelGrabber(this.image, this.x + gx, this.y + gy, w, h, buffer, 0,
                w);
        // grabPixels waits for the pixels. A false result, or an ABORT bit in the status, ends the
        // grab with a RuntimeException instead of leaving a partly filled buffer.
        if (!pg.grabPixels() || (pg.getStatus() & java.awt.image.ImageObserver.ABORT) != 0) {
            throw new RuntimeException("WrapperImage : Unable to grab pixels");
        }
    }

    @Override
    public ImageSampleRaster grab(int gx, int gy, int w, int h) throws Exception {
        ImageSampleRaster r = getSampleModel().createRaster(w, h, getColorModel());
        // The raster buffer is cast to int[], one packed ARGB int per pixel, and filled row after
        // row by the ARGB grab.
        grabIntARGB(gx, gy, w, h, (int[]) r.getBuffer());
        return r;
    }

    @Override
    public BufferedImage asBufferedImage() throws Exception {
        // (0,0) is relative to the rectangle, so this grabs exactly the wrapped rectangle.
        return grab(0, 0, this.width, this.height).asBufferedImage();
    }

    @Override
    public void close(boolean force) {
        // The wrapped image belongs to the caller, who may still use it.
    }
}
