package com.torvibex.toolx.image.ext.tiff.coder;

import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.toolx.image.ext.tiff.Tag;

import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Encode data in the TIFF 'PackBits' format
 * 
 * 
 */
public final class EncoderPackBits implements I_Encoder {
	/**
	 * Write a run of data, mode is with repeat or not
	 * 
	 * @param output
	 *            Output stream
	 * @param buffer
	 *            Data buffer
	 * @param pos
	 *            Current position
	 * @param count
	 *            Number of values in the run
	 * @param repeat
	 *            True to ask for repetition mode
	 * @return The number of bytes written
	 * @throws Exception
	 *             Encoding problem
	 */
	private static int writeRun(final OutputStream output, final byte[] buffer,
			final int pos, int count, final boolean repeat) throws Exception {
		// Write values from this data, by blocks of at most 128 values
		int exit = 0;
		int offset = pos;
		while (count > 0) {
			// A header byte covers at most 128 values, so longer runs are split; e.g. 300 values
			// give blocks of 128, 128 and 44.
			final int innerCount = count > 128 ? 128 : count;

			// A single leftover value uses a literal header of 0, which gives the same bytes a
			// repeat of one would.
			if (repeat && innerCount > 1) {
				// Repeat headers run from -127 to -1 and stand for 1 - header copies of the next
				// byte; e.g. 5 copies give -4.
				output.write((byte) (1 - innerCount));
				output.write(buffer[offset]);
				offset += innerCount;
				exit += 2;
			} else {
				// Literal headers run from 0 to 127 and are followed by header + 1 bytes.
				output.write((byte) (innerCount - 1));
				for (int x = 0; x < innerCount; x++)
					output.write(buffer[offset++]);
				exit += innerCount + 1;
			}
			count -= innerCount;
		}
		return exit;
	}

	/**
	 * Get the encoding description
	 * 
	 * @return String name
	 */
	@Override
	public final String getEncoderDescription() {
		return "PackBits";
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
	 *             I/O problem
	 */
	@Override
	public final int encode(final OutputStream output,
			final ImageSampleRaster sampleImage) throws Exception {
		// Write the image data
		int exit = 0;
		final int imageWidth = sampleImage.getWidth();
		final int sampleCount = sampleImage.getSampleModel().getBitsPerPixel()
				* imageWidth;
		// Rows are rounded up to whole bytes; e.g. 4 bits per pixel and 5 pixels give 3 bytes.
		final int byteCount = (sampleCount - 1) / 8 + 1;
		final int height = sampleImage.getHeight();

		final byte[] dest = (byte[]) sampleImage.getBuffer();
		// Each scanline is packed on its own, so no run ever crosses a row boundary.
		for (int startPos = 0, y = 0; y < height; y++) {
			// Encode this scanline by using repetition mode for runs of at
			// least three equal values
			int count = 0;
			int keyPos = startPos;
			int pos = keyPos;
			final int posMax = keyPos + byteCount;

			// Below posMax2, pos + 2 still lies inside the row, so a three-value check cannot read
			// into the next row.
			final int posMax2 = posMax - 2;
			while (pos < posMax) {
				// Only three or more equal values start a repeat. A pair is left inside a literal,
				// because splitting the literal for it would cost an extra header.
				if (pos < posMax2 && dest[pos] == dest[pos + 1]
						&& dest[pos + 1] == dest[pos + 2]) {
					// We find a repetition
					keyPos = pos;
					final byte v1 = dest[pos++];
					while ((pos < posMax) && (dest[pos] == v1))
						pos++;
					count += writeRun(output, dest, keyPos, pos - keyPos, true);

				} else {
					// Continue until a trio is met
					keyPos = pos++;
					// The literal grows until a trio begins or the row ends. The last two
					// positions of a row are always taken as literal.
					while (pos < posMax
							&& (pos >= posMax2 || dest[pos] != dest[pos + 1] || dest[pos + 1] != dest[pos + 2]))
						pos++;
					count += writeRun(output, dest, keyPos, pos - keyPos, false);
				}
			}
			exit += count;
			// Rows are packed back to back in the buffer, so the next row starts byteCount further
			// on.
			startPos += byteCount;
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
