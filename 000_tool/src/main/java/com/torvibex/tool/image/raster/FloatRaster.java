package com.torvibex.tool.image.raster;

import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;

/**
 * A raster of samples stored in a float[], one float per sample.
 */
public final class FloatRaster extends ImageSampleRaster {
    /** Creates a raster on data, or on a new buffer when data is null. */
    public FloatRaster(ImageSampleModel sm, ImageColorModel cm, int width, int height,
            float[] data) {
        super(sm, cm, width, height, data);
    }
}
