package com.torvibex.tool.image.raster;

import com.torvibex.tool.image.ImageSampleRaster;

/**
 * A copy of the rectangle (x,y,width,height) of another raster, with the same models.
 */
public final class WindowedRaster extends ImageSampleRaster {
    /** Copies the window out of source. */
    public WindowedRaster(ImageSampleRaster source, int x, int y, int width, int height) {
        super(source.getSampleModel(), source.getColorModel(), width, height, null);
        if (x < 0 || y < 0 || x + width > source.getWidth() || y + height > source.getHeight()) {
            throw new IllegalArgumentException("WindowedRaster : Window " + x + "," + y + " "
                    + width + "x" + height + " outside " + source);
        }
        RasterTools.copy(source, x, y, width, height, this, 0, 0);
    }
}
