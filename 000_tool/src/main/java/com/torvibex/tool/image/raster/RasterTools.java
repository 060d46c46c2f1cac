package com.torvibex.tool.image.raster;

import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.sample.SampleValue;

/**
 * Operations on rasters.
 */
public final class RasterTools {
    private RasterTools() {
    }

    /** Sets every sample of the rectangle (x,y,w,h) of r to value. */
    public static void fillPart(ImageSampleRaster r, int x, int y, int w, int h,
            SampleValue value) {
        int bands = r.getSampleModel().getSamplesPerPixel();
        RasterCursor c = r.createCursor();
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                c.setPosition(x + i, y + j);
                for (int b = 0; b < bands; b++) {
                    r.setSample(c, b, value, null);
                }
            }
        }
    }

    /** Copies the rectangle (x,y,w,h) of src to (dx,dy) in dst, sample by sample. */
    static void copy(ImageSampleRaster src, int x, int y, int w, int h, ImageSampleRaster dst,
            int dx, int dy) {
        int bands = Math.min(src.getSampleModel().getSamplesPerPixel(),
                dst.getSampleModel().getSamplesPerPixel());
        RasterCursor sc = src.createCursor();
        RasterCursor dc = dst.createCursor();
        SampleValue v = SampleValue.create(0);
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                sc.setPosition(x + i, y + j);
                dc.setPosition(dx + i, dy + j);
                for (int b = 0; b < bands; b++) {
                    src.getSample(sc, b, v, null);
                    dst.setSample(dc, b, v, null);
                }
            }
        }
    }
}
