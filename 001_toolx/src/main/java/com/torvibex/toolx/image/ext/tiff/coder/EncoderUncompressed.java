package com.torvibex.toolx.image.ext.tiff.coder;

import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.toolx.image.ext.tiff.Tag;

import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Encode TIFF rasters without compression
 * 
 */
public final class EncoderUncompressed implements I_Encoder {
	/**
	 * Get the encoding description
	 * 
	 * @return String name
	 */
	@Override
	public final String getEncoderDescription() {
		return "Uncompressed";
	}

	/**
	 * Encode image sample data
	 * 
	 * @param output
	 *            Stream used to write data directly
	 * @param sampleImage
	 *            Original image sample data to be encoded
	 * @return The number of bytes produced
	 * @throws Exception
	 *             Writing problem to the output
	 */
	@Override
	public final int encode(final OutputStream output, final ImageSampleRaster sampleImage)
			throws Exception {
		// Direct copy of the data lines
		int exit = 0;
		final int imageWidth = sampleImage.getWidth();
		final int sampleCount = sampleImage.getSampleModel().getBitsPerPixel()
				* imageWidth;
		// Rows are rounded up to whole bytes; e.g. 1 bit per pixel and 9 pixels give 2 bytes.
		final int byteCount = (sampleCount - 1) / 8 + 1;
		final int height = sampleImage.getHeight();
		// The buffer must be a byte array holding rows of byteCount bytes back to back with no
		// padding.
		final byte[] image = (byte[]) sampleImage.getBuffer();

		// Write the image data
		for (int pos = 0, y = 0; y < height; y++) {
			output.write(image, pos, byteCount);
			// The total is always height × byteCount.
			exit += byteCount;
			pos += byteCount;
		}
		return exit;
	}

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
	@Override
	public final void endEncoding(final ArrayList<Tag> outputItems,
			final boolean isLittleEndian, final boolean isBigTiff)
			throws Exception {
		// No image directory items
	}
}
