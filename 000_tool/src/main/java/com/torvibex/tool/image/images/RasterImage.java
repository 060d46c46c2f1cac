/*
 * Presents an in-memory sample raster as a StandardImage, with a given colour model and an
 * optional image-to-world transform. Width, height and sample model come from the raster itself.
 * grab copies a window out of the raster, so callers get rasters separate from the stored one.
 */
package com.torvibex.tool.image.images;

import com.torvibex.tool.image.BufferedImageFactory;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.raster.WindowedRaster;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * A StandardImage on a raster in memory; grab returns copies.
 */
public final class RasterImage implements StandardImage {
    private final ImageSampleRaster raster;
    private final ImageColorModel colorModel;
    private final AffineTransform geoTransform;

    /** An image on raster, with this colour model and image to world transform (or null). */
    public RasterImage(ImageSampleRaster raster, ImageColorModel colorModel,
            AffineTransform geoTransform) {
        this.raster = raster;
        this.colorModel = colorModel;
        this.geoTransform = geoTransform;
    }

    @Override
    public int getWidth() {
        return this.raster.getWidth();
    }

    @Override
    public int getHeight() {
        return this.raster.getHeight();
    }

    @Override
    public ImageSampleModel getSampleModel() {
        return this.raster.getSampleModel();
    }

    @Override
    public ImageColorModel getColorModel() {
        return this.colorModel;
    }

    @Override
    public AffineTransform getGeoTransform() {
        // The stored transform object is returned as is, so a caller that changes it changes this
        // image's transform too.
        return this.geoTransform;
    }

    @Override
    public ImageSampleRaster grab(int x, int y, int w, int h) {
        // WindowedRaster copies the window and throws IllegalArgumentException when the window
        // leaves the raster, for example x 90 and w 20 on a width of 100.
        return new WindowedRaster(this.raster, x, y, w, h);
    }

    @Override
    public BufferedImage asBufferedImage() throws Exception {
        return BufferedImageFactory.create(this);
    }

    @Override
    public void close(boolean force) {
        // The force flag is not used; the stored raster is closed in every case.
        this.raster.close();
    }
}
