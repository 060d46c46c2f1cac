package com.torvibex.tool.image.raster;

import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;

/**
 * A raster of 1-bit samples in a byte[] (rows padded to whole bytes, most significant bit first).
 */
public final class BitRaster extends ImageSampleRaster {
    /** Creates a raster on data, or on a new buffer when data is null. */
    public BitRaster(ImageSampleModel sm, ImageColorModel cm, int width, int height, byte[] data) {
        super(sm, cm, width, height, data);
    }
}
