package com.torvibex.tool.image.util;

import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.sample.SampleValue;
import com.torvibex.tool.image.sample.SpecialSamples;
import com.torvibex.tool.progress.ProgressMonitor;

/**
 * Value ranges of the samples of rasters, as {min, max} arrays; missing and NaN samples are left
 * out.
 */
public final class FloatHistogram {
    private static final int STRIP = 64;

    private FloatHistogram() {
    }

    /**
     * Widen the range a by the range b and return it: a non-null a is updated in place (so an
     * array shared between threads collects all ranges), a null a gives a copy of b.
     */
    public static double[] combine(double[] a, double[] b) {
        if (b == null) {
            return a;
        }
        if (a == null) {
            return new double[] {b[0], b[1]};
        }
        if (!(a[0] <= b[0])) {
            a[0] = b[0];
        }
        if (!(a[1] >= b[1])) {
            a[1] = b[1];
        }
        return a;
    }

    /** The {min, max} of the samples of one band of a raster, or null when none is valid. */
    public static double[] getMinMaxSampleValue(ImageSampleRaster raster, int band) {
        ImageColorModel cm = raster.getColorModel();
        SpecialSamples special = cm == null ? new SpecialSamples() : cm.getSpecialSamples();
        SampleValue sample = SampleValue.create(0.0);
        RasterCursor cursor = raster.createCursor();
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (int y = 0; y < raster.getHeight(); y++) {
            cursor.setPosition(0, y);
            for (int x = 0; x < raster.getWidth(); x++, cursor.next()) {
                raster.getSample(cursor, band, sample, special);
                double v = sample.getValue();
                if (!Double.isNaN(v) && !special.isMissing(v)) {
                    min = Math.min(min, v);
                    max = Math.max(max, v);
                }
            }
        }
        return min > max ? null : new double[] {min, max};
    }

    /**
     * The {min, max} of the samples of one band of an image, or null when none is valid; the
     * image is read in strips of rows, reported to monitor when not null.
     */
    public static double[] getMinMaxSampleValue(StandardImage image, int band,
            ProgressMonitor monitor) throws Exception {
        int w = image.getWidth();
        int h = image.getHeight();
        double[] range = null;
        if (monitor != null) {
            monitor.newTask("Sample range ...", 0, h);
        }
        for (int y = 0; y < h; y += STRIP) {
            ImageSampleRaster raster = image.grab(0, y, w, Math.min(STRIP, h - y));
            range = combine(range, getMinMaxSampleValue(raster, band));
            raster.close();
            if (monitor != null) {
                monitor.position(Math.min(y + STRIP, h));
            }
        }
        return range;
    }
}
