package com.torvibex.toolx.image.ext.oif;

import com.torvibex.tool.Bits;
import com.torvibex.tool.Streams;
import com.torvibex.tool.bitsource.DefaultBitSource;
import com.torvibex.tool.image.BufferedImageFactory;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.StandardModels;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.tool.mapcompression.DecompressorStream;
import com.torvibex.tool.message.Message;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * The OIF version 1 image implementation.
 */
public final class OIF1Image implements StandardImage {

    // The image types
    public static final int TYPE_GRAY8_COMPRESSED   = 1;
    /**
     * These values are compared with the type word read from the image record. Any other value
     * makes getSampleModel and getColorModel throw.
     */
    public static final int TYPE_GRAY1_COMPRESSED   = 2;
    public static final int TYPE_GRAY8_UNCOMPRESSED = 3;
    public static final int TYPE_GRAY1_UNCOMPRESSED = 4;
       
    private OIFReader reader;
    private OIF1Info  info;

    // The color table
    private int[] colorTable;
    
    // The x image offset in pixels
    private int offsetX;

    // The y image offset in pixels
    private int offsetY;
    
    // The pixel width of the image
    private int width;
    
    // The pixel height of the image
    private int height;


    /////////////////
    // Constructor //
    /////////////////    

    /**
     * Constructs a oif image from an image in the given file at the given offsets with the given width and height.
     */
    public OIF1Image(OIFReader reader, OIF1Info info, int x, int y, int w, int h) {
	
	// -- Parameters Check
	
	if(x<0) throw new RuntimeException("OIF1Image : Illegal x "+x);
	// x and y must lie inside the image, and the region must be non-empty and fit within
	// info.width by info.height.
	if(x>=info.width) throw new RuntimeException("OIF1Image : Illegal x "+x+", max is "+info.width);
	
	if(y<0) throw new RuntimeException("OIF1Image : Illegal y "+y);
	if(y>=info.height) throw new RuntimeException("OIF1Image : Illegal y "+y+", max is "+info.height);
	
	if(w<=0) throw new RuntimeException("OIF1Image : Illegal width "+w);
	if(x+w>info.width) throw new RuntimeException("OIF1Image : Illegal x+width "+(x+w)+", max is "+info.width);
	
	if(h<=0) throw new RuntimeException("OIF1Image : Illegal height "+h);
	if(y+h>info.height) throw new RuntimeException("OIF1Image : Illegal y+height "+(y+h)+", max is "+info.height);
	
	// -- Parameters Setting
	
	// Set data
	this.reader = reader;
	this.info = info;
	colorTable = this.info.colorTable;
	
	// Set offsets and dimensions
	this.offsetX = x;
	this.offsetY = y;
	this.width  = w;
	this.height = h;
    }

    ///////////////////////
    // Utility functions //
    ///////////////////////
    
    private static int readLittleEndianInt(byte[] buf, int offset) {
	// Each byte is masked after shifting to drop sign extension. For example, bytes 01 02 00 00
	// give 0x0201 = 513.
	return
	    ( buf[offset++]      &0x000000ff)|
	    ((buf[offset++]<<8)  &0x0000ff00)|
	    ((buf[offset++]<<16) &0x00ff0000)|
	    ((buf[offset  ]<<24) &0xff000000);
    }


    //////////////////////
    // Static functions //
    //////////////////////
        
    /**
     * Reads the image info from the given input.
     */
    static OIF1Info readInfo(RandomItemInput input) throws Exception {
	byte[] buf;
	// The image record is 12 bytes at offset 4: type, width and height, each a little-endian int.
	buf = input.readPart(4L, 12, "ImageRecord").toByteArray();
	int type = readLittleEndianInt(buf, 0);
	int width = readLittleEndianInt(buf, 4);
	int height = readLittleEndianInt(buf, 8);

	// Compute the color table
	int[] table = null;
	// Bit value 0 maps to opaque black and 1 to white with zero alpha, so set bits come out
	// transparent.
	if(type==TYPE_GRAY1_COMPRESSED) {
	    // 1-bit monochrome
	    table = new int[] { 0xff000000, 0x00ffffff };
	}
	else if(type==TYPE_GRAY1_UNCOMPRESSED) {
	    // 1-bit monochrome
	    table = new int[] { 0xff000000, 0x00ffffff };
	}
	else if(type==TYPE_GRAY8_COMPRESSED) {
	    // 8-bit gray ramp
	    table = new int[256]; 
	    for(int i=0;i<table.length;i++) {
		// Opaque gray with i in each channel; for example, 128 gives 0xff808080.
		table[i] = 0xff000000|(i<<16)|(i<<8)|i;
	    }
	} else if(type==TYPE_GRAY8_UNCOMPRESSED) {
	    // 8-bit gray ramp
	    table = new int[256]; 
	    for(int i=0;i<table.length;i++) {
		table[i] = 0xff000000|(i<<16)|(i<<8)|i;
	    }
	}

	// Build and return the info
	ImageSampleModel sampleModel = getSampleModel(type);
	// An unknown type throws in getSampleModel before a color table is needed.
	ImageColorModel  colorModel = getColorModel(type).setColorTable(table);
	return new OIF1Info(type, sampleModel, colorModel, width, height, table);
    }

    /**
     * Returns the sample model for the given image type.
     */
    public static ImageSampleModel getSampleModel(int type) {
	switch(type) {
	    case TYPE_GRAY1_COMPRESSED : return StandardModels.SM_BIT;
	    case TYPE_GRAY1_UNCOMPRESSED : return StandardModels.SM_BIT;
	    case TYPE_GRAY8_COMPRESSED : return StandardModels.SM_1BAND_8BIT;
	    case TYPE_GRAY8_UNCOMPRESSED : return StandardModels.SM_1BAND_8BIT;
	}
	throw new RuntimeException("OIF1Image : Unknown image type "+type);
    }

    /**
     * Returns the color model for the given image type.
     */
    public static ImageColorModel getColorModel(int type) {
	switch(type) {
	    case TYPE_GRAY1_COMPRESSED : return StandardModels.CM_GRAY;
	    case TYPE_GRAY1_UNCOMPRESSED : return StandardModels.CM_GRAY;
	    case TYPE_GRAY8_COMPRESSED : return StandardModels.CM_GRAY;
	    case TYPE_GRAY8_UNCOMPRESSED : return StandardModels.CM_GRAY;
	}
	throw new RuntimeException("OIF1Image : Unknown image type "+type);
    }

    /**
     * Returns the pixel size of the given image type.
     */
    public static int getPixelBitSize(int type) {
	return getSampleModel(type).getBitsPerPixel();
    }
    
    //////////////////
    // Data read(s) //
    //////////////////
    
    private static InputStream openStream(RandomItemInput input, int offset) throws Exception {
	// Open a stream on the input (skip the header)
	input.seek(16L);
	// Pixel data always starts at byte 16, after the header. Each call restarts there, so callers
	// skip forward from the image start.
	return new BufferedInputStream(input.getInputStream(), 65536);
    }
    
    /**
     * Opens a stream on the image data. Stream may be compressed so the reader data must be used
     * to know if it is compressed or not.
     */
    private InputStream openDecodedStream(RandomItemInput input) throws Exception {
	// Compressed types
	if(info.type==TYPE_GRAY8_COMPRESSED) {
	    // Compressed data can only be reached by decoding from the start, so every read reopens
	    // and skips through the decoded stream.
	    return new DecompressorStream(openStream(input, 16));
	}
	if(info.type==TYPE_GRAY1_COMPRESSED) {
	    return new DecompressorStream(openStream(input, 16));
	}
	// Uncompressed types
	if(info.type==TYPE_GRAY8_UNCOMPRESSED) {
	    return openStream(input, 16);
	}
	if(info.type==TYPE_GRAY1_UNCOMPRESSED) {
	    return openStream(input, 16);
	}
	// Other types
	throw new RuntimeException("OIF1Image : Unsupported image type "+info.type);
    }

    // ----------------------------------------------------
    // --------------- StandardImage - Head ---------------
    // ----------------------------------------------------

    public final int getWidth() { return width; }
    public final int getHeight() { return height; }

    public final ImageSampleModel getSampleModel() {
	return info.sampleModel;
    }

    public final ImageColorModel getColorModel() {
	return info.colorModel;
    }

    public final AffineTransform getGeoTransform() { return null; }

    // ----------------------------------------------------
    // ------------------ Image Reading ------------------
    // ----------------------------------------------------

    private void readBits(int x, int y, int w, int h, int[] buffer) throws Exception {
	synchronized(reader.getLock()) {
	    int eltOffs;
	    // Bytes per row, rounded up to a whole byte; for example, a width of 10 gives 2.
	    int line = (info.width-1)/8+1; 
	    byte[] buf = new byte[line];
	    InputStream in = openDecodedStream(reader.getInput());
	    try {
	    // Only whole rows are skipped; reading a full line per row then keeps the stream aligned
	    // without further skips.
	    Streams.skipFully(in, (offsetY+y)*line);
	    eltOffs=0;
	    for(int i=0;i<h;i++) {
		Streams.readFully(in, buf);
		// The bit source starts at the absolute column offsetX+x within the row, one bit per
		// sample.
		DefaultBitSource src = new DefaultBitSource(buf, 1, offsetX+x);
		for(int j=0;j<w;j++) {
		    buffer[eltOffs] = colorTable[src.next()];
		    eltOffs++;
		}
	    }
	    } finally {
	    in.close();
	    }
	}
    }

    private void readBytes8(int x, int y, int w, int h, int[] buffer) throws Exception {
	synchronized(reader.getLock()) {
	    // The image width is the line length too (we are reading uncompressed bytes)
	    // So make a skip of imageWidth after each read
	    int imgWidth = info.width;
	    byte[] buf = new byte[w];
	    // Bytes left in a row after reading w. This is skipped before every row but the first,
	    // whose start comes from the initial skip.
	    int skip = imgWidth-w;
	    InputStream in = openDecodedStream(reader.getInput());
	    try {
	    // For example, width 100, absolute row 2 and column 5 give 2*100+5 = 205 bytes.
	    Streams.skipFully(in, (offsetY+y)*imgWidth+offsetX+x);
	    int eltOffs=0;
	    for(int i=0;i<h;i++) {
		if(i>0) Streams.skipFully(in, skip);
		Streams.readFully(in, buf);
		for(int j=0;j<w;j++) {
		    // The mask keeps bytes 128..255 as positive table indexes.
		    buffer[eltOffs] = colorTable[buf[j]&0xff];
		    eltOffs++;
		}
	    }
	    } finally {
	    in.close();
	    }
	}
    }
    
    /**
     * Grabs the ARGB pixels of the given area of the image.
     */
    public final void grabARGB(int x, int y, int w, int h, int[] buffer) throws Exception {

	// -- Parameters Check
	
	if(x<0) throw new RuntimeException("OIF1Image : Illegal x "+x);
	if(x>=width) throw new RuntimeException("OIF1Image : Illegal x "+x+", max is "+width);
	
	if(y<0) throw new RuntimeException("OIF1Image : Illegal y "+y);
	if(y>=height) throw new RuntimeException("OIF1Image : Illegal y "+y+", max is "+height);
	
	if(w<=0) throw new RuntimeException("OIF1Image : Illegal width "+w);
	if(x+w>width) throw new RuntimeException("OIF1Image : Illegal x+width "+(x+w)+", max is "+width);
	
	if(h<=0) throw new RuntimeException("OIF1Image : Illegal height "+h);
	if(y+h>height) throw new RuntimeException("OIF1Image : Illegal y+height "+(y+h)+", max is "+height);

	// -- Main process
	
	// Optimized reading for bit images
	if(info.sampleModel.getBitsPerPixel()==1) {
	    readBits(x, y, w, h, buffer);
	    return;
	}
        
	// Optimized reading for byte images
	if(info.sampleModel.getBitsPerPixel()==8) {
	    readBytes8(x, y, w, h, buffer);
	    return;
	}
	
	// General case
	Message.print("OIF1Image", "Grabbing of pixel size "+info.sampleModel.getBitsPerPixel()+" not yet implemented");
    }

    // ----------------------------------------------------
    // ------------------- Raster Reading -------------------
    // ----------------------------------------------------
    
    public final ImageSampleRaster grab(int x, int y, int w, int h) throws Exception {
	// Coordinates become image-absolute here. This method does no bounds check of its own.
	x += offsetX;
	y += offsetY;
	ImageSampleRaster res = getSampleModel().createRaster(w, h, getColorModel());

	// Read bits as bits (faster)
	byte[] buffer = (byte[])res.getBuffer();
	int bufferOffset = 0;
	if(info.sampleModel.getBitsPerPixel()==1) {
	    // xx is the first source byte and sx the bit within it. For example, x=13 and w=10 give
	    // xx=1, sx=5, ex=2, so 2 bytes are read per row.
	    int xx = x>>3; int sx = x-(xx<<3);
	    int ex = ((x+w-1)>>3);
	    byte[] bf = new byte[ex-xx+1];
	    // Output rows are padded to whole bytes, so each row advances rln bits; for example, w=10
	    // gives 16.
	    int line = ((w-1)>>3)+1;
	    int rln = line<<3;
	    synchronized(reader.getLock()) {
		InputStream in = openDecodedStream(reader.getInput());
		try {
		int llen = ((info.width-1)/8+1);
		// Bytes from the end of one row's read to the start of the next row's read.
		int nlline = llen-bf.length;
		Streams.skipFully(in, y*llen+xx);
		for(int i=0;i<h;i++) {
		    if(i>0) Streams.skipFully(in, nlline);
		    Streams.readFully(in, bf, 0, bf.length);
		    Bits.copyBits(bf, sx, buffer, bufferOffset, w);
		    bufferOffset += rln;
		}
		} finally {
		in.close();
		}
	    }
	    return res;
	}
	
	// Read bytes as bytes
	if(info.sampleModel.getBitsPerPixel()==8) {
	    int imgWidth = info.width;
	    int offset = y*imgWidth+x; // Compute the offset
	    int skip = imgWidth-w;
	    synchronized(reader.getLock()) {
		InputStream in = openDecodedStream(reader.getInput());
		try {
		Streams.skipFully(in, offset);
		for(int i=0;i<h;i++) {
		    if(i>0) Streams.skipFully(in, skip);
		    Streams.readFully(in, buffer, bufferOffset, w);
		    bufferOffset += w;
		}
		} finally {
		in.close();
		}
	    }
	    return res;
	}
	
	// Catch the general case (not implemented)
	throw new RuntimeException("OIF1Image : Grabbing of pixel size "+info.sampleModel.getBitsPerPixel()+" not yet implemented");
    }

    public final BufferedImage asBufferedImage() throws Exception {
	return BufferedImageFactory.create(this);
    }

    /**
     * Nothing is held open; each read closes its own stream.
     */
    public final void close(boolean clearCache) { }
}
