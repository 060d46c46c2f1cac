/*
 * Image reader for GIF, JPG/JPEG and PNG that decodes through the AWT Toolkit. A local file is
 * loaded by path, and any other input is loaded from its bytes read in full. The decoded image is
 * cached in a field, along with its size in a StandardInfo. For decimated requests it builds,
 * once, a chain of half-size ARGB copies and serves the request from the coarsest copy still finer
 * than the requested factor. It then reports the factor actually used back through the MDouble.
 * close clears all cached state so the next call decodes again.
 */
package com.torvibex.toolx.image.ext.standard;

import com.torvibex.tool.Files;
import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.ImageFormat;
import com.torvibex.tool.image.ImageInfo;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.StandardModels;
import com.torvibex.tool.image.images.WrapperBufferedImage;
import com.torvibex.tool.image.images.WrapperImage;
import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.tool.image.util.Tracker;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.itemio.RandomAccessFileInput;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MDouble;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * Standard image reader to read all the image formats
 * supported natively by the Java framework : GIF, JPG, PNG
 *
 */
public final class StandardReader
       implements I_ImageReader
{
    
/**
 * The boolean flags are all false for every format this reader offers.
 */
static final ImageFormat GIF_FORMAT = 
    
    new ImageFormat(
    
	"Graphic Interchange Format",
    
	"gif",
    
	false,
 
	false,
    
	false);

static final ImageFormat JPG_FORMAT = 
    
    new ImageFormat(
    
	"Joint Photographic Experts Group",
    
	"jpg",
    
	false,
 
	false,
    
	false);


private static ImageFormat JPEG_FORMAT = 
    
    new ImageFormat(
    
	"Joint Photographic Experts Group",
    
	"jpeg",
    
	false,
 
	false,
    
	false);


private static ImageFormat PNG_FORMAT = 
    
    new ImageFormat(
    
	"Portable Network Graphic",
    
	"png",
    
	false,
 
	false,
    
	false);
    

/**
 * Set by open; nothing is read from it until the first image or info request triggers loadImage.
 */
private RandomItemInput input;

private StandardInfo info;

private java.awt.Image image;

/**
 * Set after the first decimated request even when no levels were made, so small images do not try
 * again.
 */
private boolean levelsBuilt;

/**
 * Multi resolution levels
 */

private BufferedImage[] levels;


public final String getDescription()
{
    return "[Standard Reader to '" + this.input.getDescription() + "']";
}

public final ImageFormat[] getFormats()
{	
    return 
    
	new ImageFormat[] {
	
	    GIF_FORMAT,
	    
	    JPG_FORMAT,
	    
	    JPEG_FORMAT,
	    
	    PNG_FORMAT
	};
}

/**
 * Loads the image, directly from the local file when possible,
 * otherwise from the bytes of the input
 */

private Image loadImage() throws Exception
{
    java.awt.Image image = null;
    
    String format;
    
    long t0 = System.currentTimeMillis();
    
    // The path branch is taken only when the input reports a file name and FileSystem treats it as
    // local; otherwise the bytes are read through the input.
    if ( this.input.hasFile() != null && 
	
	 FileSystem.isLocalFile(this.input.hasFile()) )
    {
	format = this.input.hasFile();
	
	image = Toolkit.getDefaultToolkit().createImage(format);
    }
    else
    {
	this.input.open();
	
	byte[] data;
	
	try
	{
	    // The whole input is read into one array, so its length is cast to int before allocation.
	    int length = (int)this.input.getLength();
	    
	    data = new byte[length];
    
	    this.input.readBytes(data, 0, length);
	}
	finally
	{
	    this.input.close();
	}
	
	format = this.input.getDescription();
	
	image = Toolkit.getDefaultToolkit().createImage(data);
    }

    Tracker.trackImage(image);
    
    // Translucent
    
    boolean translucent = false;
    
    if ( format == null ) format = "";
    
    // Translucency follows the extension of the path or description: "photo.png" or "anim.gif"
    // gives true, while "photo.jpg" gives false.
    if ( Files.hasExtension(format, "gif") ) translucent = true;

    if ( Files.hasExtension(format, "png") ) translucent = true;
    
    BufferedImage result;
    
    result = ImageUtil.toBufferedImage(image, translucent);
	
    // When conversion produced a new BufferedImage, the Toolkit image's resources are released.
    if ( result != image )
    {
	image.flush();
    }

    long t1 = System.currentTimeMillis();

    // Print a message if longer than expected

    if ( (t1 - t0) > 100 )
    {
	// Reported only for loads taking more than 100 ms.
	Message.print("StandardReader",  

	    "Read image '" + this.input.hasFile() + "'" + 

	    " (" + result.getWidth() + "x" + result.getHeight() + ") (" + 

	    (t1 - t0) + " ms)");
    }
    
    return result;
}


/**
 * Gets an image using the cache and loads it if necessary
 */

private java.awt.Image getCachedImage() throws Exception
{
    // Load the image if it has not be previously loaded
    
    if ( this.image == null )
    {
	// Decodes at most once until close clears the field.
	this.image = loadImage();
    }
    
    return this.image;

}

public final void open(String fileName) throws Exception
{

    if ( ! FileSystem.fileExists(fileName) )
    {
	throw new RuntimeException(
	
	    "StandardReader : " + 
	    
	    "Unable to find file '" + fileName + "'");
    }

    // A missing file fails here, before any input object is created.
    open(new RandomAccessFileInput(fileName));
}

public final void open(RandomItemInput input) throws Exception
{
    this.input = input;
}

public final void close()
{
    // Drops the decoded image, its size and the levels so they are rebuilt on next use.
    this.image = null;
    
    this.info = null;
    
    this.levelsBuilt = false;
    
    this.levels = null;
}

/**
 * Always one image; the index arguments elsewhere are not checked against it.
 */
public final int getImageCount() throws Exception
{
    return 1;
}

public final ImageInfo getImageInfo(int imageIndex) throws Exception
{
    // Width and height come from the cached decoded image, so the first info request triggers the
    // full decode.
    if ( this.info == null )
    {	
	java.awt.Image image;
	
	image = getCachedImage();
	
	StandardInfo info;
	
	info = new StandardInfo(image.getWidth(null), image.getHeight(null));
	
	this.info = info;
    }
    
    // here there is not much information to provide

    return new ImageInfo(
                       
	    imageIndex,
			  
	    this.info.width, 
			  
	    this.info.height,
    
	    new double[] {1},
			  
	    StandardModels.SM_4BAND_8BIT_PACKED,
			  
	    StandardModels.CM_ARGB,
			  
	    null,
    
	    null,
    
	    null,
    
	    null,
    
	    null,
    
	    null);

}

public final StandardImage getImage(int inputIndex) throws Exception
{
    // Fills this.info first, since the wrapper below takes its bounds from it.
    if ( this.info == null )
    {
	getImageInfo(inputIndex);
    }

    java.awt.Image source = getCachedImage();
    
    StandardImage target;
	
    int w = this.info.width;
    int h = this.info.height;

    // A BufferedImage from loadImage gets the buffered wrapper, and anything else the generic one.
    if ( source instanceof BufferedImage )
    {
	target = new WrapperBufferedImage((BufferedImage)source, 0, 0, w, h);
    }
    else
    {
	target = new WrapperImage(source, 0, 0, w, h);
    }
    
    return target;
}

public final StandardImage getImage(
    
    int inputIndex,
    
    int x, int y, int w, int h,
    
    MDouble decim) throws Exception
{
    if ( this.info == null )
    {
	getImageInfo(inputIndex);
    }

    java.awt.Image source = getCachedImage();
    
    StandardImage target;

    // Levels are used only for a decimation factor other than 1; null or 1 serves full resolution.
    if ( decim != null && decim.get() != 1 )
    {
	// Build the multiresolution levels once, halving the image
	// until both sides are at most 500 pixels
	
	if ( ! this.levelsBuilt )
	{
	    image = source;
	    
	    BufferedImage[] levels;
	    
	    int W, H;
	    
	    if ( (W = image.getWidth(null)) <= 0 )
	    {
		levels = null;
	    }
	    else if ( (H = image.getHeight(null)) <= 0 )
	    {
		levels = null;
	    }
	    else
	    {
		int shift = 0;

		int smallestSide = 500;

		// Halves both sides until neither exceeds 500: 2000x1200 gives 1000x600, then 500x300, so
		// shift is 2. The loop stops early if a side falls below 2.
		while ( W > smallestSide || H > smallestSide )
		{
		    if ( W < 2 ) break;
		    if ( H < 2 ) break;

		    W /= 2;
		    H /= 2;

		    shift++;
		}
		
		// An image already within 500 pixels on both sides gets no levels.
		if ( shift == 0 )
		{
		    levels = null;
		}
		else
		{
		    long t0 = System.currentTimeMillis();

		    // Compute the multiresolution levels
		    
		    levels = new BufferedImage[shift];
		    
		    for ( int j = 0; j < shift; j++ )
		    {
			java.awt.Image imageN;

			// Each level is drawn from the previous one, so level j is the source divided by 2 to
			// the power j+1, with sizes truncated by integer division.
			imageN = (j == 0) ? image : levels[j-1];
			
			int WN   = imageN.getWidth(null);
			int HN   = imageN.getHeight(null);
			

			BufferedImage imageNp1D =
			
			    new BufferedImage(WN/2, HN/2, BufferedImage.TYPE_INT_ARGB);

			Graphics2D graphics = imageNp1D.createGraphics();

			AffineTransform transform = 
			    AffineTransform.getScaleInstance(0.5, 0.5);

			graphics.drawImage(imageN, transform, null);
			
			graphics.dispose();

			levels[j] = imageNp1D;
		    }

		    long t1 = System.currentTimeMillis();

		    // W and H here are the size of the smallest level, not the source.
		    Message.print("StandardReader", "Created " + shift + 
		        
			" multiresolution levels for image " + 
			
			"(" + W + "," + H + ")" + " (" + (t1 - t0) + " ms)");
		}
	    }
	    
	    this.levels = levels;
	}
	
	this.levelsBuilt = true;
	
	if ( this.levels != null )
	{
	    // Descends while the next half is still above the request: with two levels, 0.3 picks 0.5
	    // (levels[0]), while 0.1 stops at 0.25 (levels[1]) because no more levels exist.
	    int shift        = 0;
	    double decimLvl  = 1;
	    
	    while ( decimLvl * 0.5 > decim.get() )
	    {
		if ( shift >= this.levels.length ) break;
		
		shift++;
		
		decimLvl = decimLvl * 0.5;
	    }
	    
	    if ( shift > 0 )
	    {
		// The region is given in full-resolution coordinates and is scaled into the chosen level's
		// pixel space.
		x = (int)((double)x * decimLvl);
		y = (int)((double)y * decimLvl);
		w = (int)((double)w * decimLvl);
		h = (int)((double)h * decimLvl);
		
		// Tells the caller the factor actually served, which may differ from the one requested.
		decim.set(decimLvl);
		
		return new WrapperBufferedImage(this.levels[shift-1], x, y, w, h);
	    }
	}
    }
    
    // A full-resolution result reports factor 1, including requests above 1 and those on images
    // without levels.
    if ( decim != null ) decim.set(1);
    
    if ( source instanceof BufferedImage )
    {
	target = new WrapperBufferedImage((BufferedImage)source, x, y, w, h);
    }
    else
    {
	target = new WrapperImage(source, x, y, w, h);
    }
    
    return target;
}


}
