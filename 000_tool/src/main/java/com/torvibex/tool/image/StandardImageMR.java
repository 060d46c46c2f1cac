package com.torvibex.tool.image;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

/**
 * A multi-resolution image: level 0 is the full image, each further level has half the
 * resolution of the one before. As a StandardImage it is its level 0.
 */
public abstract class StandardImageMR implements StandardImage {

    /** Number of levels. */
    public abstract int getLevelCount();

    /** Size (width, height) in pixels of a level. */
    public abstract Point2D.Double getImageSize(int level);

    /** Sample model of a level. */
    public abstract ImageSampleModel getLevelSampleModel(int level);

    /** Colour model of a level. */
    public abstract ImageColorModel getLevelColorModel(int level);

    /** Reads the rectangle (x,y,w,h) of a level into a new raster. */
    public abstract ImageSampleRaster grabLevel(int level, int x, int y, int w, int h)
            throws Exception;

    @Override
    public int getWidth() {
        return (int) getImageSize(0).x;
    }

    @Override
    public int getHeight() {
        return (int) getImageSize(0).y;
    }

    @Override
    public ImageSampleModel getSampleModel() {
        return getLevelSampleModel(0);
    }

    @Override
    public ImageColorModel getColorModel() {
        return getLevelColorModel(0);
    }

    @Override
    public AffineTransform getGeoTransform() {
        return null;
    }

    @Override
    public ImageSampleRaster grab(int x, int y, int width, int height) throws Exception {
        return grabLevel(0, x, y, width, height);
    }

    @Override
    public BufferedImage asBufferedImage() throws Exception {
        return BufferedImageFactory.create(this);
    }
}
