/*
 * Gives read access to a rectangular window of a single-band raw raster opened by FLTReader. Each
 * instance holds the reader, its parsed header, the full-image ImageInfo and the window's offset
 * and size. grab turns window coordinates into byte offsets within the full image and reads row by
 * row under the reader's lock. getGeoTransform shifts the header's world transform by the window
 * offset. Several instances may share one reader and its input.
 */
package com.torvibex.toolx.image.ext.esri;

import com.torvibex.tool.Files;
import com.torvibex.tool.image.BufferedImageFactory;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageFormat;
import com.torvibex.tool.image.ImageInfo;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.itemio.RandomItemInput;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * <code>FLTImage</code> is a <code>StandardImage</code> access to ESRI FLT data.
 */

public final class FLTImage implements StandardImage {

	// Format and sample model

	final static ImageFormat FORMAT = new ImageFormat("ESRI FLT Image format", "flt",
		false, false, false, true);

	/**
	 * The sample model FLTReader picks for files that are neither DEM nor HGT.
	 */
	final static ImageSampleModel SAMPLE_MODEL = new ImageSampleModel(1, 1, 108, 0, false);

	// Instance variables

	private FLTReader reader;
	
	/**
	 * Used only to rebuild the world transform in getGeoTransform.
	 */
	private FLTInfo header;
	
	/**
	 * The window's first pixel within the full image, added in grab and getGeoTransform.
	 */
	private int offsetX;
	
	private int offsetY;
	
	/**
	 * Window size, which may be smaller than the full image size held in info.
	 */
	private int width;
	
	private int height;
	
	/**
	 * Describes the full image and is shared with the reader, so its width is the file's row
	 * length.
	 */
	private ImageInfo info;

	// **************************************************************************************************
	// Constructors

	FLTImage(FLTReader reader, FLTInfo header, int offsetX, int offsetY, int width, int height,
		ImageInfo info) throws Exception {

		this.reader = reader;
		this.header = header;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.width = width;
		this.height = height;
		this.info = info;
	}

	// **************************************************************************************************
	// Static methods

	/**
	 * Reads the header file that accompanies the given data file.
	 */

	static FLTInfo readHeader(String fileName) throws Exception {
		return FLTInfo.load(Files.replaceExtension(fileName, "hdr"));
	}

	// **************************************************************************************************
	// StandardImage implementation

	@Override
	public final int getWidth() { return width; }

	@Override
	public final int getHeight() { return height; }

	@Override
	public final ImageSampleModel getSampleModel() { return info.getSampleModel(); }

	@Override
	public final ImageColorModel getColorModel() { return info.getColorModel(); }

	@Override
	public final AffineTransform getGeoTransform() {
		// A new transform is built on every call, so callers may change it. Translating by the
		// offset maps window pixel (0,0) to full-image pixel (offsetX, offsetY).
		AffineTransform transform = FLTReader.createTransform(header);
		transform.translate(offsetX, offsetY);
		return transform;
	}

	@Override
	public final ImageSampleRaster grab(int startX, int startY, int regionWidth, int regionHeight)
			throws Exception {

		// Compute offsets and create raster

		int xCursor = startX + offsetX, yCursor = startY + offsetY;
		ImageSampleModel sampleModel;
		// Bytes per pixel: samples per pixel times bytes per sample.
		int rasterSzPixel = (sampleModel = info.getSampleModel()).getSamplesPerPixel() *
			(sampleModel.getBitsPerSample() >> 3);
		int rasterSzLine = regionWidth * rasterSzPixel;
		ImageSampleRaster raster = sampleModel.createRaster(regionWidth, regionHeight, getColorModel());
		byte buffer[] = (byte [])raster.getBuffer();

		// Get the reader input

		synchronized(reader.getLock()) {
			RandomItemInput input = reader.getInput();
			// The row stride uses the full image width from info, not the window width, because
			// rows are stored whole in the file.
			long picSzLine = info.getWidth() * rasterSzPixel;
			int bufferPos = 0;

			// Read lines

			for(int row = 0; row < regionHeight; row++) {
				// For example, with 4 bytes per pixel, a full width of 1000, x 15 and y 20, the
				// seek goes to 20 x 4000 + 15 x 4 = 80060.
				input.seek(yCursor * picSzLine + xCursor * rasterSzPixel);
				input.readBytes(buffer , bufferPos, rasterSzLine);
				// Rows are packed one after another in the buffer, with no gap, in the order they
				// are read.
				bufferPos += rasterSzLine;
				yCursor++;
			}
		}
		return raster;
	}

	@Override
	public final BufferedImage asBufferedImage() throws Exception { return BufferedImageFactory.create(this); }

	/**
	 * Nothing is released here. The input belongs to the reader and is closed by FLTReader.close.
	 */
	@Override
	public final void close(boolean saveChanges) {}

	// **************************************************************************************************
}
