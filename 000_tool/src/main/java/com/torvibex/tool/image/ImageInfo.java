/*
 * Holds what a reader reports about one image before its pixels are read. Everything but the CRS
 * name is fixed by the constructor, and setCRS is the only setter. The scales array, transforms
 * and properties are kept as given, not copied, so a caller that changes them later also changes
 * this description. toString lists only the parts that are set.
 */
package com.torvibex.tool.image;

import java.awt.geom.AffineTransform;
import java.util.Properties;

/**
 * What a reader knows of one image before reading it: size, resolution levels (scales),
 * models, projection, datum, units, the image to world transform and its inverse.
 */
public final class ImageInfo {
    private final int index;
    private final int width;
    private final int height;
    /**
     * One scale per resolution level; null is counted as a single level by toString.
     */
    private final double[] scales;
    private final ImageSampleModel sampleModel;
    private final ImageColorModel colorModel;
    private final String projection;
    private final String datum;
    private final String units;
    private final AffineTransform transform;
    /**
     * Stored as passed and never checked against transform; toString only reports whether it is
     * present.
     */
    private final AffineTransform inverse;
    private final Properties properties;
    /**
     * The only non-final field: it stays null until setCRS is called, and then it appears in
     * toString.
     */
    private String crs;

    /** Creates an image description. */
    public ImageInfo(int index, int width, int height, double[] scales, ImageSampleModel sm,
            ImageColorModel cm, String projection, String datum, String units,
            AffineTransform imageToWorld, AffineTransform worldToImage, Properties properties) {
        this.index = index;
        this.width = width;
        this.height = height;
        this.scales = scales;
        this.sampleModel = sm;
        this.colorModel = cm;
        this.projection = projection;
        this.datum = datum;
        this.units = units;
        this.transform = imageToWorld;
        this.inverse = worldToImage;
        this.properties = properties;
    }

    /** Width in pixels. */
    public int getWidth() {
        return this.width;
    }

    /** Height in pixels. */
    public int getHeight() {
        return this.height;
    }

    /** Sample model. */
    public ImageSampleModel getSampleModel() {
        return this.sampleModel;
    }

    /** Colour model. */
    public ImageColorModel getColorModel() {
        return this.colorModel;
    }

    /** Image to world transform, or null. */
    public AffineTransform getTransform() {
        return this.transform;
    }

    /** Sets the coordinate reference system name. */
    public void setCRS(String crs) {
        this.crs = crs;
    }

    @Override
    public String toString() {
        // For example, index 0, a 512x256 image with null scales and no optional parts gives
        // "[ImageInfo 0 512x256 levels=1 ", followed by the sample and colour models and "]".
        return "[ImageInfo " + this.index + " " + this.width + "x" + this.height + " levels="
                + (this.scales == null ? 1 : this.scales.length) + " " + this.sampleModel + " "
                + this.colorModel + (this.projection != null ? " projection=" + this.projection : "")
                + (this.datum != null ? " datum=" + this.datum : "")
                + (this.units != null ? " units=" + this.units : "")
                + (this.crs != null ? " crs=" + this.crs : "")
                + (this.transform != null ? " " + this.transform : "")
                + (this.inverse != null ? " inverse" : "")
                + (this.properties != null ? " " + this.properties : "") + "]";
    }
}
