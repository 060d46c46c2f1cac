package com.torvibex.toolx.image.ext.oif;

import com.torvibex.toolx.image.ext.oif.compression.Compression;

/**
 * Write options for OIF and OMI files.
 *
 */
public final class OIFWriteOptions {
    /** Quality level */
    public static final int QUALITY = 0;

    /** Average (Medium) level */
    public static final int AVERAGE = 1;

    /** Poor (smallest size) level */
    public static final int POOR = 2;

    /** Threshold for 1 bit images */
    private int threshold;

    /** Is lossy compression allowed ? */
    private boolean lossyAllowed;

    /** Lossy compression quality. */
    private int lossyQuality;

    /** Create multi-resolution images.*/
    private boolean multiResolution;

    /** Array of allowed encoders */
    private Compression[] allowedCoders;

    /** RGB raster flag. */
    private boolean rgbRaster;

    /**
     * Creates a WriteOptions object.
     */
    public OIFWriteOptions() {
        super();

        // Defaults: no threshold, lossless only, single resolution, no encoder list.
        threshold = 0;
        lossyAllowed = false;
        // 0 equals QUALITY, so lossy writing starts at the best quality level.
        lossyQuality = 0;
        multiResolution = false;
        allowedCoders = null;
        rgbRaster = false;
    }

    /**
     * Returns the threshold for 1 bit images.
     */
    public int getThreshold() {
        return threshold;
    }

    /**
     * Sets the threshold for 1 bit images.
     */
    public void setThreshold(int value) {
        // Stored unchecked; the editor offers 180, 200 or 240.
        threshold = value;
    }

    /**
     * Returns true if lossy compression is allowed.
     */
    public boolean isLossyAllowed() {
        return lossyAllowed;
    }

    /**
     * Sets if lossy compression is allowed.
     */
    public void setLossyAllowed(boolean value) {
        this.lossyAllowed = value;
    }

    /**
     * Returns the lossy quality, if allowed.
     * Value is either AVERAGE, QUALITY, POOR.
     */
    public int getLossyQuality() {
        return lossyQuality;
    }

    /**
     * Sets the lossy quality, if allowed.
     * Value is either AVERAGE, QUALITY, POOR.
     */
    public void setLossyQuality(int quality) {
        // Any int is stored; only QUALITY, AVERAGE and POOR are defined.
        this.lossyQuality = quality;
    }

    /**
     * Returns true if image is written with multi resolution.
     */
    public boolean isMultiResolution() {
        return multiResolution;
    }

    /**
     * Set if image is written with multi resolution.
     */
    public void setMultiResolution(boolean multiResolution) {
        this.multiResolution = multiResolution;
    }

    /**
     * Return array of possible encoders.
     * @return Encoders
     */
    public Compression[] getAllowedCoders() {
        // Returns the stored array itself, so changes by the caller change these options.
        return allowedCoders;
    }

    /**
     * Set array of possible encoders.
     */
    public void setAllowedCoders(Compression[] coders) {
        this.allowedCoders = coders;
    }

    /**
     * Get the RGB raster flag.
     */
    public boolean getRGBRaster() {
        return this.rgbRaster;
    }

    /**
     * Set the RGB raster flag.
     */
    public void setRGBRaster(boolean value) {
        this.rgbRaster = value;
    }
}
