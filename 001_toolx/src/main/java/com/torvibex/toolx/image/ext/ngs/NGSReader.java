/*
 * Reads an NGS grid as one float raster: open parses a 40-byte little-endian header into a Header,
 * and getImage seeks into the samples that follow it and returns a georeferenced RasterImage. The
 * open input and the Header are shared by all later reads. open must run first, and checkOpen
 * rejects calls once close has cleared the input.
 */
package com.torvibex.toolx.image.ext.ngs;

import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.ImageFormat;
import com.torvibex.tool.image.ImageInfo;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.StandardModels;
import com.torvibex.tool.image.images.RasterImage;
import com.torvibex.tool.image.raster.FloatRaster;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.itemio.RandomAccessFileInput;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MDouble;
import com.torvibex.tool.stream.EndianReader;

import java.awt.geom.AffineTransform;

/**
 * NGS raster reader implementation
 *
 */
public final class NGSReader implements I_ImageReader {

    // The input file format
    private static final ImageFormat format = new ImageFormat(
	"NGS raster format", "ngs", false, false, false, true);

    // The underlying input
    private RandomItemInput input;

    // The lock on the input reads
    private Object lock = new Object();

    // The file header
    private Header header;

    // ----------------------------------------------------
    // -------------------- Properties --------------------
    // ----------------------------------------------------

    public final String getDescription() {
	return "[NGS Reader to '" + input.getDescription() + "']";
    }

    public final ImageFormat[] getFormats() {
	return new ImageFormat[] { format };
    }

    // ----------------------------------------------------
    // ----------------------- Input ----------------------
    // ----------------------------------------------------

    public final void open(String fileName) throws Exception {
	if(!FileSystem.exists(fileName)) {
	    throw new RuntimeException("NGSReader : Unable to find file '"+fileName+"'");
	}
	// A missing file is reported before any input is created; otherwise a file-backed input takes
	// the same path as the stream overload.
	open(new RandomAccessFileInput(fileName));
    }

    public final void open(RandomItemInput input) throws Exception {
	this.input = input;
	this.input.open();
	
	// Read the 40 byte header of the ngs file
	RandomItemInput dataIn = this.input;
	byte[] buf = new byte[Header.SIZE];
	dataIn.seek(0);
	dataIn.readBytes(buf, 0, Header.SIZE);
	
	Header header = new Header();
	// Four little-endian doubles at bytes 0, 8, 16 and 24, then two little-endian ints at 32 and
	// 36, fill the 40 bytes.
	header.glamn       = EndianReader.LITTLE.readBufferDouble(buf, 0);
	header.glomn       = EndianReader.LITTLE.readBufferDouble(buf, 8);
	header.latitudeSpacing  = EndianReader.LITTLE.readBufferDouble(buf, 16);
	header.longitudeSpacing = EndianReader.LITTLE.readBufferDouble(buf, 24);
	header.rowCount    = EndianReader.LITTLE.readBufferInt(buf, 32);
	header.columnCount = EndianReader.LITTLE.readBufferInt(buf, 36);
	
	// A row is later read into a byte buffer of width*4, so columnCount above Integer.MAX_VALUE/4
	// would overflow that int size and is rejected here.
	if(header.rowCount<0 || header.columnCount<0 || header.columnCount>Integer.MAX_VALUE/4) {
	    throw new RuntimeException("NGSReader : Invalid raster size "+header.columnCount+"x"+header.rowCount);
	}
	
	Message.print("NGSReader", "Opened NGS raster file (little endian)");
	Message.print("NGSReader", "Southermost Latitude = "+header.glamn);
	Message.print("NGSReader", "Westernmost Longitude = "+header.glomn);
	Message.print("NGSReader", "Latitude spacing = "+header.latitudeSpacing);
	Message.print("NGSReader", "Longitude spacing = "+header.longitudeSpacing);
	Message.print("NGSReader", "Number of rows = "+header.rowCount);
	Message.print("NGSReader", "Number of columns = "+header.columnCount);
	
	// Allow -180 <= longitude <= 180
	if(header.glomn>=180) {
	    // For example a westernmost longitude of 235 becomes -125; values below 180 are kept as
	    // read.
	    header.glomn = header.glomn-360.0;  
	}

	this.header = header;
    }

    public final void close() throws Exception {
	if(input==null) return;
	try {
	    input.close();
	} catch (Exception e) {
	    Message.printError("NGSReader", e, "Error while closing input");
	}
	// The input is dropped even when closing it failed, so later calls fail in checkOpen instead
	// of reusing it.
	input = null;
    }

    private void checkOpen() throws RuntimeException {
	if(input==null) {
	    throw new RuntimeException("NGSReader : This reader is not open");
	}
    }

    // ----------------------------------------------------
    // ----------------- NGS Image Format -----------------
    // ----------------------------------------------------

    // A NGS has a single image (raster) with no pyramids
    public final int getImageCount() throws Exception {
	checkOpen();
	return 1;
    }

    public final ImageInfo getImageInfo(int imageNo) throws Exception {
	checkOpen();
	// createInverse throws NoninvertibleTransformException when either spacing is zero, since the
	// transform's determinant is -longitudeSpacing*latitudeSpacing.
	return new ImageInfo(
	    0, header.getWidth(), header.getHeight(), // ID, width and height
	    new double[] { 1 }, StandardModels.SM_RASTER_FLOAT, // Intrisic resolution / sample model
	    StandardModels.CM_GRAY, // Color model (SM_RASTER_FLOAT)
	    null, null, null, // No color map, no bg color, no transparent color
	    header.getGeoTransform(0, 0), header.getGeoTransform(0, 0).createInverse(), // Geo transform and its inverse
	    null); // No notes
    }

    public final StandardImage getImage(int imageNo) throws Exception {
	checkOpen();
	return getImage(imageNo, 0, 0, header.getWidth(), header.getHeight(), null);
    }
    
    public final StandardImage getImage(int imageNo, int x, int y, int w, int h, MDouble resLevel) throws Exception {
	checkOpen();

	// Comparing x against width-w, rather than x+w against width, keeps the test from overflowing
	// int.
	if(x<0 || y<0 || w<0 || h<0 || x>header.getWidth()-w || y>header.getHeight()-h) {
	    throw new IllegalArgumentException("NGSReader : Illegal area "+x+","+y+" "+w+"x"+h);
	}
	// The product is taken in long because w*h sizes the int-indexed float array.
	if((long)w*h>Integer.MAX_VALUE) {
	    throw new IllegalArgumentException("NGSReader : Area too large "+w+"x"+h);
	}

	// There are no reduced levels, so the reported level is always full resolution.
	if(resLevel!=null) resLevel.set(1.0);
	
	float[] data = new float[w*h];
	
	int cnt=0;
	byte[] buf = new byte[w<<2];
	// Seek and read on the shared input must stay paired, so concurrent callers hold the lock for
	// the whole area.
	synchronized(lock) {
	    for(int i=0;i<h;i++) {
		// Rows are stored bottom-up, so each output row needs its own seek; moving down the area
		// moves backwards in the file.
		input.seek(header.getPixelOffset(x,y+i));
		input.readBytes(buf, 0, buf.length); 
		for(int j=0;j<w;j++) {
		    data[cnt++] = EndianReader.LITTLE.readBufferFloat(buf, j<<2);
		}
	    }
	}

	FloatRaster imageData =
	    new FloatRaster(StandardModels.SM_RASTER_FLOAT, StandardModels.CM_GRAY, w, h, data);	
	// The transform is shifted to (x,y) so the sub-raster's pixel (0,0) georeferences to the same
	// place as full-image pixel (x,y).
	return new RasterImage(imageData, imageData.getColorModel(), header.getGeoTransform(x, y));
    }
    

    // ----------------------------------------------------
    // -------------------- The header --------------------
    // ----------------------------------------------------
    
    static final class Header {
	
	// The header size in bytes
	protected static final int SIZE = 40;
	
	// The southernmost latitude of the image
	protected double glamn;
	// The westernmost longitude of the image
	protected double glomn;
	// The latitude spacing
	protected double latitudeSpacing;
	// The longitude spacing
	protected double longitudeSpacing;
	// The number of rows
	protected int rowCount;
	// The number of columns
	protected int columnCount;

	protected Header() { }
	// Get the width of the image
	protected final int getWidth() { return columnCount; }
	// Get the height of the image
	protected final int getHeight() { return rowCount; }
	
	protected final long getPixelOffset(int x, int y) {
	    // File row 0 is the image's bottom row, so image row y maps to file row rowCount-1-y; with
	    // 10 rows, 20 columns, x=3 and y=0 the offset is 40+9*80+12=772.
	    return SIZE + ((long)(rowCount-1-y) * ((long)columnCount<<2) + ((long)x<<2)); 
        }
	
	protected final AffineTransform getGeoTransform(int x, int y) {
	    // Maps pixel (col,row) to longitude glomn+col*longitudeSpacing and latitude
	    // top-row*latitudeSpacing, with top = glamn+rowCount*latitudeSpacing; glamn 20, spacing
	    // 0.5 and 10 rows put row 0 at latitude 25.
	    AffineTransform a = new AffineTransform(longitudeSpacing, 0, 0, -latitudeSpacing, glomn, glamn+rowCount*latitudeSpacing);
	    a.translate(x,y);
	    return a;
	}
    }
}
