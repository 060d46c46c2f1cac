package com.torvibex.toolx.image.ext.idrisi;

import com.torvibex.tool.image.BufferedImageFactory;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageInfo;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.itemio.RandomItemInput;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * The IdrisiImage class provides an ImageX StandardImage interface
 * to a part of an Idrisi image. This generally delegates to the underlying
 * IdrisiReader.
 *
 * @see IdrisiReader
 */
public final class IdrisiImage implements StandardImage
{

/**
 * Position of this view inside the full image, added to every grab request.
 */
private int		xOffset;
private int		yOffset;
private int		width;
private int		height;
private ImageInfo	imageInfo;
private IdrisiReader	reader;
private IdrisiInfo	info;

/**
 * Create an ImageX StandardImage interface to an Idrisi image. This is use
 * in the IdrisiReader.
 *
 * @exception Exception
 *                thrown if an error occurs.
 * @see IdrisiReader
 */
IdrisiImage(IdrisiReader reader, IdrisiInfo info,
	    int xOffset, int yOffset, int width, int height,
	    ImageInfo imageInfo)
	throws Exception
{
	this.reader     = reader;
	this.info       = info;
	this.xOffset    = xOffset;
	this.yOffset    = yOffset;
	this.width      = width;
	this.height     = height;
	this.imageInfo  = imageInfo;
}

/**
 * get the width.
 *
 * @return the width of the pixel data.
 */
@Override
public final int getWidth()
{
	return width;
}

/**
 * get the height.
 *
 * @return the height of the pixel data.
 */
@Override
public final int getHeight()
{
	return height;
}

/**
 * get the sample model.
 *
 * @return the sample model of the pixel data.
 */
@Override
public final ImageSampleModel getSampleModel()
{
	return imageInfo.getSampleModel();
}

/**
 * get the color model.
 *
 * @return the color model of the pixel data.
 */
@Override
public final ImageColorModel getColorModel()
{
	return imageInfo.getColorModel();
}

/**
 * get the geo transform.
 *
 * @return always null; no geo transform is provided by this image.
 */
@Override
public final AffineTransform getGeoTransform()
{
	return null;
}

/**
 * grab a block of raw pixel values.
 *
 * @return the pixel values in an ImageSampleRaster.
 * @exception Exception
 *                thrown if an error occurs.
 */
@Override
public final ImageSampleRaster grab(int xLeft, int yTop, int width, int height)
	throws Exception

{
	// Grab coordinates are relative to this view; these turn them into full-image coordinates.
	xLeft += xOffset;
	yTop  += yOffset;

	// read the region line by line straight into the raster buffer

	ImageSampleModel iSM = imageInfo.getSampleModel();
	// Whole bytes per sample, e.g. 16 bits gives 2.
	int bytesPerSample = iSM.getBitsPerSample() >> 3;
	int bandCount = iSM.getSamplesPerPixel();
	int bytesPerPixel = bandCount * bytesPerSample;
	// Size is checked in long so the product cannot wrap before the compare, and the buffer must
	// fit an int-indexed array. A zero width or height passes and reads nothing.
	if(width < 0 || height < 0 ||
	   (long)width * (long)height * bytesPerPixel > Integer.MAX_VALUE)
		throw new RuntimeException("IdrisiImage : Invalid region size (" +
					   width + " x " + height + ")");
	// Cannot overflow once the check above has passed.
	int bytesPerLine  =  width * bytesPerPixel;

	ImageSampleRaster isr = iSM.createRaster(width, height, getColorModel());
	// The cast requires the sample model to create a byte buffer.
	byte[] buffer = (byte[])isr.getBuffer();

	int     bufferOffset = 0;
	// All views from one reader share its input, so each seek and read must not interleave with
	// another thread's.
	synchronized(reader.getLock())
	{
		RandomItemInput input = reader.getInput();
		// A file line spans the full image width, not this view's width.
		long pLineBytes =
			(long)imageInfo.getWidth() * bytesPerPixel;
		long offset;
		int n;

		for(n = 0; n < height; n++)
		{
			// Computed in long; e.g. full width 100, 1 byte per pixel, row 3, column 10 gives 3 *
			// 100 + 10 = 310.
			offset = yTop * pLineBytes + (long)xLeft * bytesPerPixel;
			input.seek(offset);
			input.readBytes(buffer, bufferOffset, bytesPerLine);
			bufferOffset += bytesPerLine;
			yTop++;
		}
	}

	return isr;
}

/**
 * get the image as a buffered image.
 *
 * @return this image as a BufferedImage.
 * @exception Exception
 *                thrown if an error occurs.
 */
@Override
public final BufferedImage asBufferedImage()
	throws Exception
{
	return BufferedImageFactory.create(this);
}

/**
 * close (ignored). This image does not hold the file open itself;
 * the reader owns the input.
 *
 * @param complete ignored.
 */
@Override
public final void close(boolean complete)
{}

}
