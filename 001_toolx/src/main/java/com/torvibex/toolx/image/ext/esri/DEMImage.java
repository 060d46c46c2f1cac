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
 * <code>DEMImage</code> is a <code>StandardImage</code> access to USGS DEM data.
 */

public final class DEMImage implements StandardImage {

	// Format and sample model

	/**
	 * Static image format
	 */
	final static ImageFormat FORMAT = new ImageFormat("USGS DEM Image format", "dem",
		false, false, false, true);
	/**
	 * Static sample model.
	 */
	final static ImageSampleModel SAMPLE_MODEL = new ImageSampleModel(1, 1, 105, 0, true);

	// Instance variables

	/**
	 * The FLT reader used to read the image (single band)
	 */
	private FLTReader reader;
	
	/**
	 * The FLT file header 
	 */
	private FLTInfo header;
	
	/**
	 * Horizontal offset 
	 */
	private int offsetX;
	
	/**
	 * Vertical offset
	 */
	private int offsetY;
	
	/**
	 * Accessible width of the image, less or equals to the total width of the image.
	 */
	private int width;
	
	/**
	 * Accessible height of the image, less or equals to the total height of the image.
	 */
	private int height;
	
	/**
	 * Image information - sample model, color model, geo-transform, etc.
	 */
	private ImageInfo info;

	// **************************************************************************************************
	// Constructors

	/**
	 * Creates a DEM utility object.
	 * 
	 * @param reader The FLTReader that access data. 
	 * @param header The file header instance
	 * @param offsetX Horizontal offset
	 * @param offsetY Vertical offset 
	 * @param width Accessible width of the image, less or equals to the total width of the image.
	 * @param height Accessible height of the image, less or equals to the total height of the image.
	 * @param info Specific image information
	 * @throws Exception if error while instantiating
	 */
	DEMImage(FLTReader reader, FLTInfo header, int offsetX, int offsetY, int width, int height,
		ImageInfo info) throws Exception {

		// Offsets and sizes are stored unchecked. grab relies on offset plus size staying inside
		// the width and height of the full file.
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
	 * Reads a USGS DEM header.
	 * 
	 * @param fileName the file full path
	 * @throws Exception if unable to read.
	 * @return the header information.
	 */
	static FLTInfo readHeader(String fileName) throws Exception {
		// The header is the "hdr" file next to the data file, loaded the same way as for FLT.
		return FLTInfo.load(Files.replaceExtension(fileName, "hdr"));
	}

	// **************************************************************************************************
	// StandardImage implementation

	/**
	 * @return the width of a region of pixels in the image that is accessible through raster grabbing. 
	 * @see StandardImage#getWidth()
	 */
	@Override
	public final int getWidth() { return width; }

	/**
	 * @return the height of a region of pixels in the image that is accessible through raster grabbing. 
	 * @see StandardImage#getHeight()
	 */
	@Override
	public final int getHeight() { return height; }

	/**
	 * @return the sample model
	 * @see StandardImage#getSampleModel()
	 */
	@Override
	public final ImageSampleModel getSampleModel() { return info.getSampleModel(); }

	/**
	 * @return the color model. 
	 * @see StandardImage#getColorModel()
	 */
	@Override
	public final ImageColorModel getColorModel() { return info.getColorModel(); }

	/**
	 * @return the geo transform or null 
	 * @see StandardImage#getGeoTransform()
	 */
	@Override
	public final AffineTransform getGeoTransform() { return null; }

	/**
	 * Grabs a raster.
	 * 
	 * @param startX horizontal start of the region
	 * @param startY vertical start of the region
	 * @param regionWidth width of the region
	 * @param regionHeight height of the region
	 * @return the grabbed image raster.
	 * @throws Exception if unable to grab 
	 * @see StandardImage#grab(int, int, int, int)
	 */
	@Override
	public final ImageSampleRaster grab(int startX, int startY, int regionWidth, int regionHeight)
			throws Exception {

		// Compute offsets and create raster

		int xCursor = startX + offsetX, yCursor = startY + offsetY;
		ImageSampleModel sampleModel;
		// Bytes per pixel is samples x bits per sample / 8. For example, one 16-bit sample gives 2
		// bytes.
		int rasterSzPixel = (sampleModel = info.getSampleModel()).getSamplesPerPixel() *
			(sampleModel.getBitsPerSample() >> 3);
		// Bytes copied per region row.
		int rasterSzLine = regionWidth * rasterSzPixel;
		ImageSampleRaster raster = sampleModel.createRaster(regionWidth, regionHeight, getColorModel());
		// The raster is filled with raw file bytes. No conversion happens in this method.
		byte buffer[] = (byte [])raster.getBuffer();

		// Get the reader input

		synchronized(reader.getLock()) {
			// Seek and read on the shared input must not interleave with other grabs, so both run
			// under the reader's lock.
			RandomItemInput input = reader.getInput();
			// The file line stride uses the full image width from info, not the accessible width.
			// For example, 1000 columns x 2 bytes = 2000.
			long picSzLine = info.getWidth() * rasterSzPixel;
			int bufferPos = 0;

			// Read lines

			for(int row = 0; row < regionHeight; row++) {
				// Byte offset of the region start in the current file line. For example, yCursor
				// 3, stride 2000, xCursor 10 and 2-byte pixels give 6020.
				input.seek(yCursor * picSzLine + xCursor * rasterSzPixel);
				// Region rows are packed one after another in the raster buffer.
				input.readBytes(buffer , bufferPos, rasterSzLine);
				bufferPos += rasterSzLine;
				yCursor++;
			}
		}
		return raster;
	}

	/**
	 * @return the buffered image.
	 * @throws Exception if unable to get.
	 * @see StandardImage#asBufferedImage()
	 */
	@Override
	public final BufferedImage asBufferedImage() throws Exception { return BufferedImageFactory.create(this); }

	/**
	 * @param saveChanges whether changes should be saved (unused)
	 * @see StandardImage#close(boolean)
	 */
	@Override
	public final void close(boolean saveChanges) {}

	// **************************************************************************************************
}
