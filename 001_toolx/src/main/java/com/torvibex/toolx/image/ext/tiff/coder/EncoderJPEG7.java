package com.torvibex.toolx.image.ext.tiff.coder;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.stream.BufferOutputStream;
import com.torvibex.toolx.image.ext.tiff.Tag;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.jpeg.JPEGHuffmanTable;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.plugins.jpeg.JPEGQTable;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * Encode data in the TIFF 'JPEG' format by using the Java image writer. The
 * JPEG tables are produced once and stored in the image directory.
 */
public final class EncoderJPEG7 implements I_Encoder {
	/**
	 * JPEG image writer
	 */
	private ImageWriter writer;

	/**
	 * Parameters associated with the image writer
	 */
	private JPEGImageWriteParam writeParam;

	/**
	 * The buffer that holds encoded data
	 */
	private BufferOutputStream buffer;

	/**
	 * The flexible output stream associated to the buffer
	 */
	private MemoryCacheImageOutputStream imageOutput;

	/**
	 * The JPEG tables producing by calling the writer, we record them once in
	 * order to stuff this into the image directory
	 */
	private byte[] jpegTables;

	/**
	 * Install the JPEG coding units. Search a suitable JPEG writer, test it to
	 * obtain the JPEG tables
	 * 
	 * @throws Exception
	 *             Writing problem to the image
	 */
	public EncoderJPEG7(final Properties properties) throws Exception {
		// Detect the JPEG writer of the system
		final Iterator<ImageWriter> iter = ImageIO
				.getImageWritersByFormatName("jpeg");
		// getImageWritersByFormatName gives an empty iterator when no JPEG plugin is registered,
		// so fail here before any field is used.
		if (iter.hasNext() == false)
			throw new RuntimeException(
					"EncoderJPEG7 : No ImageIO writer for the 'JPEG' format");

		// Use the first writer available
		writer = iter.next();
		Message.print("EncoderJPEG7", "JPEG writer is "
				+ writer.getClass().getName());

		// Get the quality defined by JPEGQuality in the properties
		// The property is a percentage above 1 and up to 100
		// The default is high quality
		float quality = 0.8f;
		String strParam;
		// Only values above 1 and up to 100 are accepted, so 1, 0, negatives and anything past 100
		// keep the 0.8 default; e.g. "75" gives 0.75.
		if (((strParam = Strings.getProperty(properties, "JPEGQuality", null)) != null)
				&& Numbers.getDouble(strParam, 0.0) > 1.0
				&& Numbers.getDouble(strParam, 0.0) <= 100.0)
			quality = (float) (Numbers.getDouble(strParam, 0.0) / 100.0);
		Message.print("EncoderJPEG7", "Using JPEG quality "
				+ (int) (quality * 100.0));

		// Scale the base tables with the quality
		final float temp0 = quality;
		// Guards keep the factor finite: 0.01 avoids a division by zero below, and 1.0 keeps the
		// factor from going negative.
		float temp = temp0;
		if (temp <= 0.0f)
			temp = 0.01f;
		if (temp > 1.0f)
			temp = 1.0f;

		float scaleFactor;
		// Quality 0.5 gives factor 1.0, the base tables. Lower quality grows it, e.g. 0.25 gives
		// 2.0. Higher quality shrinks it, e.g. 0.8 gives 0.4.
		if (temp < 0.5f)
			scaleFactor = (0.5f / temp);
		else
			scaleFactor = (2.0f - (temp * 2.0f));

		// Creation of the writing parameters with the scaled tables
		final JPEGQTable qTables[] = new JPEGQTable[2];
		// Passing true keeps the scaled entries within the baseline 8-bit range.
		qTables[0] = JPEGQTable.K1Div2Luminance.getScaledInstance(scaleFactor,
				true);
		qTables[1] = JPEGQTable.K2Div2Chrominance.getScaledInstance(
				scaleFactor, true);

		// Index 0 is used for luminance and index 1 for chrominance, matching the quantization
		// tables.
		final JPEGHuffmanTable dcTables[] = new JPEGHuffmanTable[2];
		dcTables[0] = JPEGHuffmanTable.StdDCLuminance;
		dcTables[1] = JPEGHuffmanTable.StdDCChrominance;

		final JPEGHuffmanTable acTables[] = new JPEGHuffmanTable[2];
		acTables[0] = JPEGHuffmanTable.StdACLuminance;
		acTables[1] = JPEGHuffmanTable.StdACChrominance;

		// Get the writing parameters with the scaled tables
		writeParam = new JPEGImageWriteParam(Locale.ENGLISH);
		// The tables must be set before the stream metadata is built so that the tables written
		// below are these scaled ones.
		writeParam.setEncodeTables(qTables, dcTables, acTables);

		// Initiate the Java JPEG writer and its output
		buffer = new BufferOutputStream(4096);
		// The writer writes through a memory cache, so bytes only reach the buffer after a flush.
		imageOutput = new MemoryCacheImageOutputStream(buffer);
		try {
			writer.setOutput(imageOutput);

			// Retrieve the JPEG tables by preparing the write sequence
			final IIOMetadata metas = writer.getDefaultStreamMetadata(writeParam);
			// Preparing the sequence with the stream metadata writes a header holding only the tables,
			// which becomes the shared TIFF table block.
			writer.prepareWriteSequence(metas);
			imageOutput.flush();

			// The TIFF tables are simply the internal buffer
			jpegTables = buffer.cloneBuffer();
			// An empty buffer means the writer produced no table header, and the directory entry would
			// be useless.
			if (jpegTables.length == 0)
				throw new RuntimeException(
						"EncoderJPEG7 : Unable to get the JPEG tables");
		} catch (final Exception e) {
			writer.dispose();
			imageOutput.close();
			throw e;
		}
	}

	/**
	 * Get the encoding description
	 * 
	 * @return String name
	 */
	@Override
	public final String getEncoderDescription() {
		return "JPEG";
	}

	/**
	 * Encode image sample data. A specific DCT processing is following
	 * 
	 * @param output
	 *            Stream used to write data directly
	 * @param sampleImage
	 *            Original image sample data to be encoded
	 * @return The number of bytes produced
	 * @throws Exception
	 *             Encoding problem
	 */
	@Override
	public final int encode(final OutputStream output,
			final ImageSampleRaster sampleImage) throws Exception {
		// Clear the buffer, force to get no history for the DCT
		buffer.clear();

		// Convert to a Java image (maybe an expensive processing)
		final IIOImage image = new IIOImage(sampleImage.asBufferedImage(),
				null, null);

		// Encode in the buffer
		writer.writeToSequence(image, writeParam);
		// Without this flush, part of the compressed segment would still sit in the cache and be
		// missing from the buffer.
		imageOutput.flush();

		// Push into the output
		output.write(buffer.getBuffer(), 0, buffer.getSize());
		// The returned count equals the bytes just pushed, since nothing touches the buffer in
		// between.
		return buffer.getSize();
	}

	/**
	 * End encoding, we produce the image directory items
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
		// Write the JPEG tables (tag 347, type 7)
		outputItems.add(new Tag(isLittleEndian, 347, 7,
				jpegTables.length, jpegTables, isBigTiff));

		// Release the writer and its output
		try {
			writer.endWriteSequence();
		} finally {
			writer.dispose();
			imageOutput.close();
		}
	}
}
