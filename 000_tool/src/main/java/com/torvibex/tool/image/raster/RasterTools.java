package com.torvibex.tool.image.raster;

import com.torvibex.tool.image.ImageSampleModel;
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

    /**
     * Copies the rectangle (x,y,w,h) of src to (dx,dy) in dst: row by row when both have the
     * same pixel interleaved layout of whole bytes or elements, else sample by sample.
     */
    public static void copy(ImageSampleRaster src, int x, int y, int w, int h,
            ImageSampleRaster dst, int dx, int dy) {
        ImageSampleModel sm = src.getSampleModel();
        Object sb = src.getBuffer();
        Object db = dst.getBuffer();
        int bpp = sm.getBitsPerPixel();
        if (sm.isCompatible(dst.getSampleModel()) && sb.getClass() == db.getClass()
                && (sm.getSamplesPerPixel() == 1 || sm.getPlanarConfiguration() == 1)
                && bpp % 8 == 0) {
            // Elements per pixel: bytes in a byte[], 1 for packed ints, else one per sample.
            int n = sb instanceof byte[] ? bpp / 8
                    : sb instanceof int[] && sm.getBitsPerSample() == 8 ? 1
                    : sm.getSamplesPerPixel();
            int ss = src.getWidth() * n;
            int ds = dst.getWidth() * n;
            for (int j = 0; j < h; j++) {
                System.arraycopy(sb, (y + j) * ss + x * n, db, (dy + j) * ds + dx * n, w * n);
            }
            return;
        }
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
