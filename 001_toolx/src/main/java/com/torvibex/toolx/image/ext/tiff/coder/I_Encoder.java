package com.torvibex.toolx.image.ext.tiff.coder;

import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.toolx.image.ext.tiff.Tag;

import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Interface to encode the data in the TIFF image file
 * 
 * 
 */
public interface I_Encoder {
	/**
	 * Get the encoding description
	 * 
	 * @return String name
	 */
	public String getEncoderDescription();

	/**
	 * Encode the sampling part of the image
	 * 
	 * @param output
	 *            Output stream to the buffer
	 * @param sampleImage
	 *            Original image sample data to be encoded
	 * @return The number of bytes produced
	 * @throws Exception
	 *             Encoding problem
	 */
	public int encode(final OutputStream output, final ImageSampleRaster sampleImage)
			throws Exception;

	/**
	 * End encoding, we may produce the image directory items
	 * 
	 * @param outputItems
	 *            Output image directory items
	 * @param isLittleEndian
	 *            True if TIFF integer are in little endian
	 * @param isBigTiff
	 *            True for Big TIFF
	 * @throws Exception
	 *             Writing problem to the image
	 */
	public void endEncoding(final ArrayList<Tag> outputItems, final boolean isLittleEndian, final boolean isBigTiff)
			throws Exception;
}
