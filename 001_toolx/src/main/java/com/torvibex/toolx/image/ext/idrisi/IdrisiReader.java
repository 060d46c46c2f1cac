package com.torvibex.toolx.image.ext.idrisi;

import com.torvibex.tool.Files;
import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageFormat;
import com.torvibex.tool.image.ImageInfo;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.itemio.RandomAccessFileInput;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MDouble;

import java.awt.geom.AffineTransform;

/**
 * IdrisiReader provides an ImageX plug-in to read Idrisi files. These
 * are usually grid files.
 *
 * @see IdrisiExtension
 */
public final class IdrisiReader implements I_ImageReader
{

/**
 * get the description of this reader.
 *
 * @return the description as a string.
 */
public final String getDescription()
{
	// Needs an open input; before open or after close the input is null.
	return "[Idrisi Reader to '" + input.getDescription() + "']";
}

// This provides the Idrisi readers

static final ImageFormat FORMAT =
	new ImageFormat("Idrisi Image format", "rst", false, false, false, true);

/**
 * get a list of all the formats (there is only one).
 *
 * @return all the formats (just the Idrisi format).
 */
@Override
public final ImageFormat[] getFormats()
{
	// A fresh array each call, so changing it does not affect other callers.
	return new ImageFormat[] { FORMAT };
}

// The input of the open image file

private RandomItemInput input;

// Lock to serialize reads from the shared input

private Object lock = new Object();

// The attribute list

private IdrisiInfo header;
/**
 * Built once in open and shared by every IdrisiImage from this reader.
 */
private ImageInfo imageInfo;

/**
 * convert the Idrisi header to a ImageX ImageInfo object
 * by parsing out fields in the grid portion of the header.
 *
 * @param header the Idrisi header.
 * @param source the filename of the header.
 *
 * @return the image info.
 * @exception Exception
 *                thrown if an error occurs.
 */
private static ImageInfo buildImageInfo(IdrisiInfo header, String source)
	throws Exception
{
	// Fetch the main values

	int xWidth   = header.getInt(IdrisiInfo.columns, "0");
	// Missing columns or rows default to "0", giving a zero-size image rather than an error.
	int yHeight  = header.getInt(IdrisiInfo.rows,    "0");

	int[] colorTable = null;
	String []bandNames;
	int    bitsPerSample;
	int    bandCount;

	// The data type is required. "byte" is matched case-sensitively; the other types ignore case.
	String type = header.getString(IdrisiInfo.dataType, null);
	if(type == null)
		throw new RuntimeException("IdrisiReader : No 'data type' in " +
					   "Indrisi header file of '" +
					   source + "'");
	if(type.equals("byte"))
	{
		bandCount     = 1;
		bandNames     = new String[] { "Gray" };
		bitsPerSample = 102;
	}
	else
	if(type.equalsIgnoreCase("integer"))
	{
		bandCount     = 1;
		bandNames     = new String[] { "Gray" };
		bitsPerSample = 105;
	}
	else
	if(type.equalsIgnoreCase("real"))
	{
		bandCount     = 1;
		bandNames     = new String[] { "Gray" };
		bitsPerSample = 108;
	}
	else
	if(type.equalsIgnoreCase("RGB8"))
	{
		// Same sample layout as "byte"; only the band name and the color table differ.
		bandCount     = 1;
		bandNames     = new String[] { "ColorIndex" };
		bitsPerSample = 102;
		// The palette is reloaded from the resource on every open of an RGB8 image.
		colorTable    = ColorTableStore.loadCompositPalette();
	}
	else
	if(type.equalsIgnoreCase("RGB24"))
	{
		bandCount     = 3;
		bandNames     = new String[] { "Red", "Green", "Blue" };
		bitsPerSample = 102;
	}
	else
	{
		throw new RuntimeException("IdrisiReader : Unknown 'data type' (" +
					   type + ") in " +
					   "Indrisi header file of '" +
					   source + "'");
	}

	// Setup the sample model.

	ImageSampleModel sM = new ImageSampleModel(bandCount, 1,
						   bitsPerSample, 0, false);

	// The image must have a usable size

	long imageBytes = (long)xWidth * (long)yHeight *
		sM.getSamplesPerPixel() * (sM.getBitsPerSample() >> 3);
	// Checked in long before any int-sized buffer is made: columns times rows times bands times
	// bytes per sample.
	if(xWidth < 0 || yHeight < 0 || imageBytes > Integer.MAX_VALUE)
		throw new RuntimeException("IdrisiReader : Invalid image size (" +
					   xWidth + " x " + yHeight + ") in " +
					   "Indrisi header file of '" +
					   source + "'");

	// Setup flag (null) values and background

	Double background   = null;
	Double missingValue = null;

	String current;
	// A flag applies only when a flag value is present and not "none"; a non-numeric value throws
	// NumberFormatException.
	if(!(current = header.getString(IdrisiInfo.flagValue, "none")).
	   equalsIgnoreCase("none"))
	{
		Double value = new Double(current);

		// The flag definition decides whether the value is background or missing data; any other
		// definition is logged and the flag is not used.
		if((current = header.getString(IdrisiInfo.flagDefn, "none")).
		   equalsIgnoreCase("background"))
			background = value;
		else
		if(current.equalsIgnoreCase("missing data"))
			missingValue = value;
		else
			Message.print("IdrisiReader", "Unknown flag value type '" +
			      current + "'");
	}

	// Log the bands

	for(int n = 0; n < bandCount; n++)
		Message.print("IdrisiReader", "Band" + n + " name is '" +
			      bandNames[n] + "'");

	// Create the color model

	ImageColorModel iCM = new ImageColorModel(bandNames, colorTable,
						  background, missingValue,
						  false);

	// Setup the "world extent" fields.
	// Setup tie point transform. M(ij) -> M(xy).

	AffineTransform tM;
	AffineTransform iTM;

	IdrisiInfo ii = header;
	// A geo transform exists only when min. X is present; the other extents then default to 0.0 if
	// absent.
	if(header.getString(IdrisiInfo.minX, null) == null)
	{
		tM  = null;
		iTM = null;
	}
	else
	{
		double minX = ii.getDouble(IdrisiInfo.minX, "0.0");
		double minY = ii.getDouble(IdrisiInfo.minY, "0.0");
		double maxX = ii.getDouble(IdrisiInfo.maxX, "0.0");
		double maxY = ii.getDouble(IdrisiInfo.maxY, "0.0");

		int w     = ii.getInt(IdrisiInfo.columns, "0");
		int h     = ii.getInt(IdrisiInfo.rows,    "0");

		// Pixel size is extent over count, e.g. min. X 0, max. X 100 and 50 columns give 2.0 per
		// column. Y is negated with origin (min. X, max. Y), so row 0 is the top edge. Equal min
		// and max give a zero scale and createInverse throws NoninvertibleTransformException.
		tM = new AffineTransform((maxX - minX) / w, 0.0,
					 0.0, -((maxY - minY) / h),
					 minX, maxY);
		iTM = tM.createInverse();
	}

	// Create the image info.

	ImageInfo iIn = new ImageInfo(0, xWidth, yHeight, new double[] {1.0},
				      sM, iCM, null, null, null, tM, iTM, null);

	return iIn;
}

/**
 * open an Idrisi format image (from a filename).
 *
 * @param name the filename to read the image from.
 * @exception Exception
 *                thrown if an error occurs.
 */
@Override
public final void open(String name)
	throws Exception
{
	// Checked first so a missing file fails with its name in the message.
	if(!FileSystem.exists(name))
		throw new RuntimeException("IdrisiReader : Unable to find file '" +
					   name + "'");

	open(new RandomAccessFileInput(name));
}

/**
 * open an Idrisi format image (from a RandomItemInput).
 *
 * @param input the RandomItemInput to read the format from.
 * @exception Exception
 *                thrown if an error occurs.
 */
@Override
public final void open(RandomItemInput input)
	throws Exception
{
	// keep the input and open it

	this.input = input;
	// The input must be open before its description is used to find the header.
	this.input.open();

	// Read the header file next to the image

	String name;
	// The header is looked up beside the image, with its extension replaced by "RDC".
	String headerName =
		Files.replaceExtension(name = this.input.getDescription(), "RDC");
	header = IdrisiInfo.readHeader(headerName);
	if(header == null)
		throw new RuntimeException("IdrisiReader : Failed to open Idrisi " +
					   "header file '" + headerName + "'");

	Message.print("IdrisiReader", "Opened Idrisi image '" + name + "'");

	String[] infoToDump =
	{
		IdrisiInfo.fileTitle,
		IdrisiInfo.dataType,
		IdrisiInfo.fileType,
		IdrisiInfo.columns,
		IdrisiInfo.rows
	};

	for(int i = 0; i < infoToDump.length; i++)
		Message.print("IdrisiReader", infoToDump[i] + " : '" +
			      header.getString(infoToDump[i], null) + "'");

	// Convert the header to an image info object

	imageInfo = buildImageInfo(header, name);

	// Only support binary

	String type;
	// A missing file type falls back to a value that is not "binary", so it is rejected too. This
	// runs after buildImageInfo, so header errors are reported first.
	if(!(type = header.getString(IdrisiInfo.fileType, "unkown")).
	   equalsIgnoreCase("binary"))
		throw new RuntimeException("IdrisiReader : Only 'binary' " +
					   "Indrisi file types are " +
					   "supported, not '" + type + "'");
}

/**
 * close this reader.
 * @exception Exception
 *                thrown if an error occurs.
 */
@Override
public final void close()
	throws Exception
{
	// A second close returns here. Close errors are logged, not thrown, and the input is cleared
	// either way.
	if(input == null)
		return;
	try
	{
		input.close();
	}
	catch(Exception e)
	{
		Message.printError("IdrisiReader", e, "Error while closing input");
	}

	input = null;
}

/**
 * get the lock. This is a shared lock to allow for serialization
 * of requests among IdrisiImage objects held in the same reader.
 *
 * @return lock object.
 */
final Object getLock()
{
	// One lock per reader, shared by every IdrisiImage it creates.
	return lock;
}

/**
 * get the random file input for the open file. This can be used with
 * multiple IdrisImages to show the same Image.
 *
 * @return the open random file input.
 * @exception Exception
 *                thrown if an error occurs.
 */
final RandomItemInput getInput()
	throws Exception
{
	return input;
}

/**
 * check if this reader is open.
 *
 * @exception RuntimeException
 *                throws this if something has gone wrong.
 */
private void checkOpen()
	throws RuntimeException
{
	// Open state is judged by the header, not by the input.
	if(header == null)
		throw new RuntimeException("IdrisiReader : This reader is not open");
}

/**
 * get the number of images (always 1).
 *
 * @exception Exception
 *                thrown if an error occurs.
 * @return the number of images.
 */
@Override
public final int getImageCount()
	throws Exception
{
	checkOpen();
	return 1;
}

/**
 * get the ImageInfo from an image number (0).
 *
 * @param imageNumber ignored, only 0 supported.
 * @return the ImageInfo for the Idrisi image.
 * @exception Exception
 *                thrown if an error occurs.
 */
@Override
public final ImageInfo getImageInfo(int imageNumber)
	throws Exception
{
	checkOpen();
	return imageInfo;
}

// Get the whole image

@Override
public final StandardImage getImage(int imageNumber)
	throws Exception
{
	checkOpen();
	// The whole image uses the header's columns and rows, the same size as imageInfo.
	return getImage(imageNumber, 0, 0,
			header.getInt(IdrisiInfo.columns, "0"),
			header.getInt(IdrisiInfo.rows, "0"),
			null);
}

/**
 * get a subregion of an image. An optimized scale factor can be
 * also provided.
 *
 * @param imageNumber the number of the image to get (ignored,
 *        should be 0).
 * @param xLeft left edge of region to fetch.
 * @param yTop top edge of the region to fetch.
 * @param width width of the region to fetch.
 * @param height height of the region to fetch.
 * @param scale optimizing scale to accommodate.
 *
 * @return the requested image region as a StandardImage.
 * @exception Exception
 *                thrown if an error occurs.
 */
@Override
public final StandardImage getImage(int imageNumber,
				    int xLeft, int yTop, int width, int height,
				    MDouble scale)
	throws Exception
{
	checkOpen();
	// No subsampling is done, so the caller is told the scale is 1.0.
	if(scale != null)
		scale.set(1.0); // no scale (full sized)
	// Each call gives a new view sharing this reader's input, lock and image info; closing the
	// view leaves the reader open.
	return new IdrisiImage(this, header, xLeft, yTop, width, height,
			       imageInfo);
}

}
