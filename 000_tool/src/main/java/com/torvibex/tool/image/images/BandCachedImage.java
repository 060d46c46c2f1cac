/*
 * Serves grabs of a wrapped StandardImage from cached full-width bands of rows, each starting at a
 * multiple of bandHeight. A grab that fits in one band is answered by a window onto that band,
 * which is read from the source on first use. A grab crossing a band boundary goes straight to the
 * source. Grab and close are synchronized because they share the band list.
 */
package com.torvibex.tool.image.images;

import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.raster.WindowedRaster;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

/**
 * A StandardImage that reads its source in full-width bands of rows and keeps the last few
 * bands in memory, so that writers reading row by row (in any order) grab the source only once
 * per band.
 */
public final class BandCachedImage implements StandardImage {
    private final StandardImage image;
    private final int bandHeight;
    private final int bandCount;
    /**
     * Entries are {top row as Integer, band raster}, most recently used first, with at most
     * bandCount of them.
     */
    private final LinkedList<Object[]> bands = new LinkedList<>();

    /** Caches bandCount bands of bandHeight rows of image. */
    public BandCachedImage(StandardImage image, int bandHeight, int bandCount) {
        this.image = image;
        // Keeping this at least 1 keeps the division in grab from dividing by zero.
        this.bandHeight = Math.max(1, bandHeight);
        this.bandCount = Math.max(1, bandCount);
    }

    @Override
    public int getWidth() {
        return this.image.getWidth();
    }

    @Override
    public int getHeight() {
        return this.image.getHeight();
    }

    @Override
    public ImageSampleModel getSampleModel() {
        return this.image.getSampleModel();
    }

    @Override
    public ImageColorModel getColorModel() {
        return this.image.getColorModel();
    }

    @Override
    public AffineTransform getGeoTransform() {
        return this.image.getGeoTransform();
    }

    @Override
    public synchronized ImageSampleRaster grab(int x, int y, int w, int h) throws Exception {
        // Rounds y down to its band's top: with bandHeight 64 and y 130, top is 128.
        int top = (y / this.bandHeight) * this.bandHeight;
        // For example, y 130 and h 70 end at 200, past 192, so the source is read directly.
        if (y + h > top + this.bandHeight) {
            return this.image.grab(x, y, w, h);
        }
        ImageSampleRaster band = null;
        for (Object[] b : this.bands) {
            if ((Integer) b[0] == top) {
                band = (ImageSampleRaster) b[1];
                // Moves the hit to the front; the loop breaks right after, so the list isn't
                // iterated once changed.
                this.bands.remove(b);
                this.bands.addFirst(b);
                break;
            }
        }
        if (band == null) {
            // The last band is shorter when the height isn't a multiple of bandHeight.
            band = this.image.grab(0, top, getWidth(), Math.min(this.bandHeight,
                    getHeight() - top));
            this.bands.addFirst(new Object[]{top, band});
            if (this.bands.size() > this.bandCount) {
                ((ImageSampleRaster) this.bands.removeLast()[1]).close();
            }
        }
        // The window's rows are relative to the band's top.
        return new WindowedRaster(band, x, y - top, w, h);
    }

    @Override
    public BufferedImage asBufferedImage() throws Exception {
        return this.image.asBufferedImage();
    }

    @Override
    public synchronized void close(boolean force) {
        for (Object[] b : this.bands) {
            ((ImageSampleRaster) b[1]).close();
        }
        this.bands.clear();
    }
}
