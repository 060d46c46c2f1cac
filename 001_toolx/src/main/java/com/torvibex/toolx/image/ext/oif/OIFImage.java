package com.torvibex.toolx.image.ext.oif;

import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImageMR;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.util.ColorMap;
import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.toolx.image.ext.oif.model.FileRecord;
import com.torvibex.toolx.image.ext.oif.model.ImageRecord;

import java.awt.geom.Point2D;

/**
 * An OIF Multi Resolution Base Map.
 * This base map provides "x" resolution levels, 
 * "x" being specific to the read map.
 * Each level has the same image type but a different resolution.
 * Each level has half the resolution of the previous level.
 */
public final class OIFImage extends StandardImageMR { 

    // The reader that creates us
    private OIFReader reader;
    
    // The level offset to 0 (parent level)
    private int levelOffset;
    
    // The image record of this level
    private ImageRecord imageRecord;
    
    // -- Image retangle (over the parent base) (base 0)
    
    // The x offset of the image in the level
    private int offsetX;
    
    // The y offset of the image in the level
    private int offsetY;
    
    // The width of the image in base level pixels
    private int width;
    
    // The height of the image in base level pixels
    private int height;
    
    // Shortcuts from reader
    private double scale;
    private int[] colorMap;
    
    // ----------------------------------------------------
    // -------------------- Construction ------------------
    // ----------------------------------------------------
    
    public OIFImage(OIFReader r, int levelId, int x, int y, int w, int h) {
	
	// Data
	this.reader = r;
	this.levelOffset = levelId;
	// Record of this image's own level; the bounds below use level 0 because x, y, w and h are in
	// base-level pixels.
	this.imageRecord = reader.getFileRecord().getImageRecord(levelOffset);

	// -- Check data from level 0
	
	ImageRecord baseIr = reader.getFileRecord().getImageRecord(0);
	// The rectangle must be non-empty and lie inside the level 0 image.
	if(x<0) throw new IllegalArgumentException("OIFImage : Illegal x "+x);
	if(x>=baseIr.getWidth()) throw new IllegalArgumentException("OIFImage : Illegal x "+x+", max is "+baseIr.getWidth());
	
	if(y<0) throw new IllegalArgumentException("OIFImage : Illegal y "+y);
	if(y>=baseIr.getHeight()) throw new IllegalArgumentException("OIFImage : Illegal y "+y+", max is "+baseIr.getHeight());
	
	if(w<=0) throw new IllegalArgumentException("OIFImage : Illegal width "+w);
	if(x+w>baseIr.getWidth()) throw new IllegalArgumentException("OIFImage : Illegal x+width "+(x+w)+", max is "+baseIr.getWidth());
	
	if(h<=0) throw new IllegalArgumentException("OIFImage : Illegal height "+h);
	if(y+h>baseIr.getHeight()) throw new IllegalArgumentException("OIFImage : Illegal y+height "+(y+h)+", max is "+baseIr.getHeight());

	// Image rectangle
	offsetX = x;
	offsetY = y;
	width = w;
	height = h;

	// Shortcuts
	scale = 1.0/(1<<levelOffset); // 2^-levelOffset
	colorMap = reader.getFileRecord().getColorMap();
    }

    public final void close(boolean clearCache) {
    }

    public final String getResourceName() {
	RandomItemInput in = reader.getInput();
	// Returns null when the reader has no input.
	return (in==null)?(null):(in.hasFile());
    }
    /**
     * Levels are counted from this image's own level, so with 4 records and levelOffset 1 there
     * are 3.
     */
    public final int getLevelCount() { return reader.getFileRecord().getImageRecordCount()-levelOffset; }
    
    public final Point2D.Double getImageOffset(int level) {
	double offX = reader.getFileRecord().getImageRecord(levelOffset+level).getOffsetX();
	double offY = reader.getFileRecord().getImageRecord(levelOffset+level).getOffsetY();
	return new Point2D.Double(offX, offY);
    }

    public final Point2D.Double getImageSize(int level) { 
	// Scale is taken relative to level 0 by adding levelOffset. Floor drops odd remainders; for
	// example, a width of 1001 at combined level 2 gives 250.
	double scale = 1.0/(1<<(levelOffset+level));
	int w = (int)Math.floor(width*scale);
	int h = (int)Math.floor(height*scale);
	return new Point2D.Double(w, h);
    }

    public final Point2D.Double getLevelExtent(int level) {
	double w = reader.getFileRecord().getImageRecord(levelOffset+level).getLevelWidth();
	double h = reader.getFileRecord().getImageRecord(levelOffset+level).getLevelHeight();
	return new Point2D.Double(w, h);
    }
    
    public final Point2D.Double getTileSize(int level) {
	int tw = reader.getFileRecord().getImageRecord(levelOffset+level).getTileWidth();
	int th = reader.getFileRecord().getImageRecord(levelOffset+level).getTileHeight();
	return new Point2D.Double(tw, th);
    }    

    public final ImageSampleModel getLevelSampleModel(int level) {
	return reader.getSampleModel();
    }
	
    public final ImageColorModel getLevelColorModel(int level) {
	return reader.getColorModel();
    }
    
    public final void grabARGB(int levelNo, int x, int y, int w, int h, int[] buffer) throws Exception {
	// Check parameters
	int width = getWidth();
	int height = getHeight();
	
	if(x<0) throw new RuntimeException("OIFImage : Illegal x "+x);
	if(x>=width) throw new RuntimeException("OIFImage : Illegal x "+x+", max is "+width);
	
	if(y<0) throw new RuntimeException("OIFImage : Illegal y "+y);
	if(y>=height) throw new RuntimeException("OIFImage : Illegal y "+y+", max is "+height);
	
	if(w<=0) throw new RuntimeException("OIFImage : Illegal width "+w);
	if(x+w>width) throw new RuntimeException("OIFImage : Illegal x+width "+(x+w)+", max is "+width);
	
	if(h<=0) throw new RuntimeException("OIFImage : Illegal height "+h);
	if(y+h>height) throw new RuntimeException("OIFImage : Illegal y+height "+(y+h)+", max is "+height);

	// Algorithm depends on the image type : raster or not
	if(!FileRecord.isTypeRaster(getSampleModel())) {
	    // Calc raw position (reading must start at the upper left position)
	    int processedLevelNo = levelOffset+levelNo;
	    ImageRecord ir = reader.getFileRecord().getImageRecord(processedLevelNo);
	    // The base offset is scaled down to the target level and the request offset added; for
	    // example, offsetX 100 at level 2 plus x gives 25+x.
	    double scale = 1.0/(1<<processedLevelNo);
	    int rawPosX =(int)Math.floor(offsetX*scale)+x;
	    int rawPosY =(int)Math.floor(offsetY*scale)+y;
	    // Read the pixels
	    RandomItemInput in = reader.getInput();
	    // Pixels are written from index 0 with a scanline length of w.
	    PixelReader.read(in, in, reader.getFileRecord(), ir, rawPosX, rawPosY, w, h, buffer, 0, w);
	    // Set transparent pixel value
	    ColorMap.setTransparentPixel(buffer, w, h, reader.getFileRecord().getTransparentColor());
	    
	    // Done
	    return;
	}
	
	// Use the general raster method : rawToARGB
	ImageUtil.defaultRawToARGB(this, x, y, w, h, buffer);
    }

    public final ImageSampleRaster grabLevel(int levelNo, int x, int y, int w, int h) throws Exception {

	ImageSampleRaster ir = getSampleModel().createRaster(w, h, getColorModel());

	// Algorithm depends on the image type : raster or not
	if(!FileRecord.isTypeRaster(getSampleModel())) {
	    // Calls the generic grabARGB method
	    grabARGB(levelNo, x, y, w, h, (int[])ir.getBuffer());
	} else {
	    // Compute the absolute target level
	    int processedLevelNo = levelOffset+levelNo;
	    ImageRecord levelIr = reader.getFileRecord().getImageRecord(processedLevelNo);
	    // Compute the start coordinate of the read
	    double scale = 1.0/(1<<processedLevelNo);
	    int rawPosX =(int)Math.floor(offsetX*scale)+x;
	    int rawPosY =(int)Math.floor(offsetY*scale)+y;
	    // Create a cursor on the image
	    RasterCursor cursor = ir.createCursor();
	    // The cursor starts at the raster origin so the read fills from the top-left.
	    cursor.setPosition(0, 0);
	    // Grab
	    RandomItemInput in = reader.getInput(); 
	    PixelReader.readRaster(
		in, in, 
		reader.getFileRecord(), levelIr, rawPosX, rawPosY, w, h, getSampleModel(), ir, cursor);	
	}

	return ir;
    }      
}
