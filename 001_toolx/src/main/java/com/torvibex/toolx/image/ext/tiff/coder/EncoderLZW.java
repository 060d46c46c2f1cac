package com.torvibex.toolx.image.ext.tiff.coder;

import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.mapcompression.CompressorStream;
import com.torvibex.toolx.image.ext.tiff.Tag;

import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Encode data in the TIFF 'LZW' format
 * 
 * 
 */
public final class EncoderLZW implements I_Encoder {
	/**
	 * Get the encoding description
	 * 
	 * @return String name
	 */
	@Override
	public final String getEncoderDescription() {
		return "LZW";
	}

	/**
	 * Encode image sample data
	 * 
	 * @param output
	 *            Standard output stream used to write data directly
	 * @param sampleImage
	 *            Original image sample data to be written
	 * @return The number of bytes produced
	 * @throws Exception
	 *             Compression error
	 */
	@Override
	public final int encode(final OutputStream output, final ImageSampleRaster sampleImage)
			throws Exception {
		// Replace the original output stream by the compressor
		final CompressorStream out = new CompressorStream(output, /*codeBitLength*/ 8,
				/*maxBitLength*/ 12, true);
		// TIFF LZW readers expect the code width to grow one code earlier than plain LZW.
		out.setSwitchCodeSizeEarly();

		// Write the image data
		final int imageWidth = sampleImage.getWidth();
		final int sampleCount = sampleImage.getSampleModel().getBitsPerPixel()
				* imageWidth;
		// Rows are rounded up to whole bytes; e.g. 1 bit per pixel and 10 pixels give 2 bytes.
		final int byteCount = (sampleCount - 1) / 8 + 1;
		final int height = sampleImage.getHeight();

		// The buffer must be a byte array holding rows of byteCount bytes back to back with no
		// padding.
		final byte[] dest = (byte[]) sampleImage.getBuffer();
		// All rows go through one compressor, so the whole segment is a single LZW stream.
		for (int pos = 0, y = 0; y < height; y++) {
			// Compress the sample data line
			out.write(dest, pos, byteCount);
			pos += byteCount;
		}
		// Closing writes the last pending code, so the count is only complete afterwards.
		out.close();
		return out.getExitCount();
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
