package com.torvibex.toolx.image.ext.tiff;

import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.itemio.RandomItemInput;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * Defines a TIFF image.
 */
public final class TIFFImage implements StandardImage {
    
    /** Information about the TIFF file. */
    private TIFFInfo info;
    
    /** Start x. */
    private int x;
    
    /** Start y. */
    private int y;
    
    /** Width. */
    private int width;
    
    /** Height. */
    private int height;
    
    /** TIFF file input stream. */
    private RandomItemInput input;
    
    /** Lock for the streams. */
    private Object lock;
    
    /** Cache color map. */
    private int[] colorMap;
    
    /** Creates a new instance of TIFFImage.
     * @param info Information about the TIFF file.
     * @param x The start x position of the image.
     * @param y The start y position of the image.
     * @param width The width.
     * @param height The height.
     * @param in The stream from which to read.
     * @param lock A lock guarding reads from the stream.
     */
    public TIFFImage(TIFFInfo info, int x, int y, int width, int height,
        RandomItemInput in, Object lock) {
        // The window must lie inside the file image: x, y >= 0, width and height > 0, x+width and
        // y+height at most the image size.
        if(x<0)
            throw new RuntimeException("TIFFImage : Illegal x "+x);
        if(x>=info.getWidth())
            throw new RuntimeException("TIFFImage : Illegal x "+x+", max is "+info.getWidth());
        if(y<0)
            throw new RuntimeException("TIFFImage : Illegal y "+y);
        if(y>=info.getHeight())
            throw new RuntimeException("TIFFImage : Illegal y "+y+", max is "+info.getHeight());
        if(width<=0)
            throw new RuntimeException("TIFFImage : Illegal width "+width);
        if(x+width>info.getWidth())
            throw new RuntimeException("TIFFImage : Illegal x+width "+(x+width)+", max is "+info.getWidth());
        if(height<=0)
            throw new RuntimeException("TIFFImage : Illegal height "+height);
        if(y+height>info.getHeight())
            throw new RuntimeException("TIFFImage : Illegal y+height "+(y+height)+", max is "+info.getHeight());
        this.info = info;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.input = in;
        this.lock = lock;
        // The colour map is fetched from info once and cached.
        this.colorMap = this.info.getColorMap();
    }
        
    /**
     * Returns the TIFF input.
     * @return The input.
     */
    public final RandomItemInput getInput() {
        return input;
    }
    
    /**
     * Returns the TIFF general information.
     * @return The general information.
     */
    public final TIFFInfo getTIFFInfo() {
        return info;
    }
    
    /*
     * (non-Javadoc)
     * @see com.torvibex.tool.image.StandardImage#getWidth()
     */
    public final int getWidth() {
        return width;
    }

    /*
     * (non-Javadoc)
     * @see com.torvibex.tool.image.StandardImage#getHeight()
     */
    public final int getHeight() {
        return height;
    }

    /*
     * (non-Javadoc)
     * @see com.torvibex.tool.image.StandardImage#getSampleModel()
     */
    public final ImageSampleModel getSampleModel() {
        return info.getSampleModel();
    }

    /*
     * (non-Javadoc)
     * @see com.torvibex.tool.image.StandardImage#getColorModel()
     */
    public final ImageColorModel getColorModel() {
        return info.getColorModel();
    }

    /*
     * (non-Javadoc)
     * @see com.torvibex.tool.image.StandardImage#getGeoTransform()
     */
    public final AffineTransform getGeoTransform() {
        // A null transform means the file has no georeferencing.
        AffineTransform a = info.getTransform();
        if(a==null)
            return null;
        // The shared TIFFInfo transform is copied before translating so it is never modified;
        // translate(x, y) makes window pixel (0,0) map like file pixel (x,y).
        a = new AffineTransform(a);
        a.translate(x, y);
        return a;
    }
    
    /* (non-Javadoc)
     * @see com.torvibex.tool.image.StandardImage#close(boolean)
     */
    public final void close(boolean b) {
    }

    /*
     * (non-Javadoc)
     * @see com.torvibex.tool.image.StandardImage#grab(int, int, int, int)
     */
    public final ImageSampleRaster grab(int x, int y, int w, int h) throws Exception {
        // grab coordinates are relative to this window and shifted by this.x, this.y; they are not
        // bounds-checked here.
        ImageSampleRaster raster = getSampleModel().createRaster(w, h,
            getColorModel());
        PixelReader reader;
        // The input is shared, so both reader creation and reading happen under lock; raster
        // allocation stays outside it.
        synchronized(lock) {
            reader = new PixelReader(input, info, this.x+x, this.y+y, w, h);
            reader.readRaster(raster);
        }
        return raster;
    }

    /* (non-Javadoc)
     * @see com.torvibex.tool.image.StandardImage#asBufferedImage()
     */
    public final BufferedImage asBufferedImage() throws Exception {
        // The whole window is read into one raster.
        ImageSampleRaster raster = grab(0, 0, width, height);
        return raster.asBufferedImage();
    }
}
