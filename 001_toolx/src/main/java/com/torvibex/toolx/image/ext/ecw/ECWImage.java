package com.torvibex.toolx.image.ext.ecw;

import com.torvibex.tool.image.BufferedImageFactory;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.StandardModels;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
  * This class represents a part or a complete ECW image as a standard image.
  */

public final class ECWImage
implements StandardImage {



    private ECWReader reader;
    private ECWInfo info;
    private int offsetX;
    private int offsetY;
    private int width;
    private int height;
    private double zoom;



    /**
     * Stores a window (offsetX, offsetY, width, height) in source pixels and a zoom. Only a zoom
     * above 1 is rejected, so the image is never larger than its source window.
     */
    public ECWImage(ECWReader reader, ECWInfo info, int offsetX, int offsetY,
                                    int width, int height, double zoom)
                                    throws Exception {
        if (zoom > 1) { throw new RuntimeException("ECWImage : " +
                                    "Target zoom " + zoom + " bigger than" +
                                    " original image"); }
        this.reader = reader;
        this.info = info;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.width = width;
        this.height = height;
        this.zoom = zoom;
    }



    /**
      * <p>
      * Returns the image's pixel width.
      * </p>
     */

    @Override
    public final int getWidth() {
        // Output size is the window scaled down and truncated, e.g. a width of 999 at zoom 0.5
        // gives 499.5, which becomes 499.
        return (int) Math.floor(this.width * this.zoom);
    }



    /**
      * <p>
      * Returns the image's pixel height.
      * </p>
     */

    @Override
    public final int getHeight() {
        return (int) Math.floor(this.height * this.zoom);
    }



    /**
      * <p>
      * Returns the image's sample model. Original ECW images use a
      * standard RGB color model and an 3-band 8-bit sample model.
      * </p>
     */

    @Override
    public final ImageSampleModel getSampleModel() {
        return StandardModels.SM_3BAND_8BIT;
    }



    /**
      * <p>
      * Returns the image's color model. Original ECW images use a
      * standard RGB color model and an 3-band 8-bit sample model.
      * </p>
     */

    @Override
    public final ImageColorModel getColorModel() {
        return StandardModels.CM_RGB;
    }



    /**
      * <p>
      * Returns the image's geo-transform.
      * </p>
     */

    @Override
    public final AffineTransform getGeoTransform() {
        AffineTransform transform;

        // World transform of the full source image, built from its cell size and origin.
        transform = new AffineTransform(info.cellIncrementX, 0, 0, info.cellIncrementY,
                                        info.originX, info.originY);
        // Moves to the window's top-left source pixel, then scales so that one output pixel spans
        // 1/zoom source cells (zoom 0.25 gives 4 cells).
        transform.translate(offsetX, offsetY);
        transform.scale(1 / zoom, 1 / zoom);
        return transform;
    }



    /**
      * <p>
      * Reads ARGB pixels from this ECW image into the specified buffer.
      * </p>
     */

    public final void grabARGB(int ix, int iy, int iw, int ih, int[] buffer)
                               throws Exception {
        int x;
        int y;
        int w;
        int h;

        // Output pixel coordinates are mapped back to source pixels. With zoom 0.5, ix 10 and iw
        // 100 read from source x offsetX+20 with width 200, resampled to 100. Because zoom is at
        // most 1, w is never below iw, which the reader requires.
        x = this.offsetX + (int) Math.round(ix / this.zoom);
        y = this.offsetY + (int) Math.round(iy / this.zoom);
        w = (int) Math.round(iw / this.zoom);
        h = (int) Math.round(ih / this.zoom);
        this.reader.readARGB(x, y, w, h, iw, ih, buffer);
    }



    /**
      * <p>
      * Reads a region of pixels of this ECW image. <i>ix</i> and
      * <i>iy</i> represent the image location in pixel units (0 is
      * on the very left or top region of the image). <i>iw</i> and
      * <i>ih</i> have similar units.
      * </p>
     */

    @Override
    public final ImageSampleRaster grab(int ix, int iy, int iw, int ih)
                                  throws Exception {
        ImageSampleModel model;
        ImageSampleRaster r;
        byte[] buf;
        int x;
        int y;
        int w;
        int h;

        x = this.offsetX + (int) Math.round(ix / this.zoom);
        y = this.offsetY + (int) Math.round(iy / this.zoom);
        w = (int) Math.round(iw / this.zoom);
        h = (int) Math.round(ih / this.zoom);
        model = this.getSampleModel();
        // The raster is sized in output pixels, and readRGB fills it with iw*ih packed 3-byte
        // pixels.
        r = model.createRaster(iw, ih, this.getColorModel());
        buf = (byte[]) r.getBuffer();
        this.reader.readRGB(x, y, w, h, iw, ih, buf);
        return r;
    }



    /**
      * <p>
      * Returns a buffered image representing this image.
      * </p>
     */

    @Override
    public final BufferedImage asBufferedImage() throws Exception {
        return BufferedImageFactory.create(this);
    }



    /**
      * <p>
      * Closes this image. Nothing needs to be released here.
      * </p>
     */

    @Override
    public final void close(boolean everything) { }

}
