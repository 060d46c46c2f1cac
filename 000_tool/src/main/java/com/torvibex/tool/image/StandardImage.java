package com.torvibex.tool.image;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * An image of width x height pixels whose samples are laid out by a sample model and read by a
 * colour model; grab copies a rectangle of pixels into a new raster.
 */
public interface StandardImage {
    /** Width in pixels. */
    int getWidth();

    /** Height in pixels. */
    int getHeight();

    /** Sample model of the rasters grab returns. */
    ImageSampleModel getSampleModel();

    /** Colour model of the rasters grab returns. */
    ImageColorModel getColorModel();

    /** Image to world transform, or null. */
    AffineTransform getGeoTransform();

    /** Reads the rectangle (x,y,width,height) into a new raster. */
    ImageSampleRaster grab(int x, int y, int width, int height) throws Exception;

    /** The whole image as a BufferedImage. */
    BufferedImage asBufferedImage() throws Exception;

    /** Releases what the image holds. */
    void close(boolean force);
}
