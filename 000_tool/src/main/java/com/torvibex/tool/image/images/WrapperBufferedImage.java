package com.torvibex.tool.image.images;

import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.StandardModels;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * A StandardImage (packed ARGB) on the rectangle (x,y,width,height) of a BufferedImage.
 */
public final class WrapperBufferedImage implements StandardImage, RawIntARGBImage {
    private final BufferedImage image;
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    /** The whole BufferedImage. */
    public WrapperBufferedImage(BufferedImage image) {
        this(image, 0, 0, image.getWidth(), image.getHeight());
    }

    /** A rectangle of the BufferedImage. */
    public WrapperBufferedImage(BufferedImage image, int x, int y, int width, int height) {
        if (x < 0 || y < 0 || width <= 0 || height <= 0 || x + width > image.getWidth()
                || y + height > image.getHeight()) {
            throw new IllegalArgumentException("WrapperBufferedImage : Illegal rectangle " + x + ","
                    + y + " " + width + "x" + height);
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
    public void grabIntARGB(int gx, int gy, int w, int h, int[] buffer) {
        this.image.getRGB(this.x + gx, this.y + gy, w, h, buffer, 0, w);
    }

    @Override
    public ImageSampleRaster grab(int gx, int gy, int w, int h) {
        ImageSampleRaster r = getSampleModel().createRaster(w, h, getColorModel());
        grabIntARGB(gx, gy, w, h, (int[]) r.getBuffer());
        return r;
    }

    @Override
    public BufferedImage asBufferedImage() {
        if (this.x == 0 && this.y == 0 && this.width == this.image.getWidth()
                && this.height == this.image.getHeight()) {
            return this.image;
        }
        return this.image.getSubimage(this.x, this.y, this.width, this.height);
    }

    @Override
    public void close(boolean force) {
        // The wrapped image belongs to the caller, who may still use it.
    }
}
