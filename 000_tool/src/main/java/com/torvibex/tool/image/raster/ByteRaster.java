package com.torvibex.tool.image.raster;

import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;

/**
 * A raster of samples stored in a byte[].
 */
public final class ByteRaster extends ImageSampleRaster {
    /** Creates a raster on data, or on a new buffer when data is null. */
    public ByteRaster(ImageSampleModel sm, ImageColorModel cm, int width, int height, byte[] data) {
        super(sm, cm, width, height, data);
    }
}
