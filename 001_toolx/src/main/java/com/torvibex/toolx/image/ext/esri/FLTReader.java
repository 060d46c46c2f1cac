/*
 * Opens a raw single-band raster with its header and hands out windowed images over it. open picks
 * the header source and sample model from the file name, checking DEM first, then HGT, and
 * otherwise reading a hdr header. It builds one ImageInfo whose world transform comes from
 * createTransform, and keeps the input open. getImage then creates DEMImage, HGTImage or FLTImage
 * views, all reading through this reader's shared input under its lock. open must run before the
 * query methods, which check that a header was read.
 */
package com.torvibex.toolx.image.ext.esri;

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
 * <code>FLTReader</code> is the reader of ESRI type images.
 */

public final class FLTReader implements I_ImageReader {

	// Instance variables

	/**
	 * Source of data for the image
	 */
	private RandomItemInput input;
	
	/**
	 * object synchronizing access to data source
	 */
	private Object lock = new Object();
	
	/**
	 * header information for the input data source
	 */
	private FLTInfo info;
	
	/**
	 * simplified information for the input data source (sample model, color model).
	 */
	private ImageInfo imageInfo;

	// **************************************************************************************************
	// Static methods

	/**
	 * Creates the image to world transform described by a header.
	 */

	static AffineTransform createTransform(FLTInfo header) {

		// Compute the scale

		double scaleX, scaleY;
		double offsetX = 0, offsetY = 0;
		// cellsize scales both axes and xdim and ydim refine each one. With only cellsize 30, both
		// scales are 30.
		double scale = header.getDouble(FLTInfo.CELL_SIZE_KEY, "1.0");
		scaleX = scale * header.getDouble(FLTInfo.XDIM_KEY, "1.0");
		scaleY = scale * header.getDouble(FLTInfo.YDIM_KEY, "1.0");

		// Determine if corner or center params are used

		boolean isCorner = header.getString(FLTInfo.XLL_CENTER_KEY, null) == null;
		if(!isCorner) {
			// Center coordinates are moved back half a cell to the corner. For example, xllcenter
			// 1000 with scale 30 gives 985.
			offsetX = header.getDouble(FLTInfo.XLL_CENTER_KEY, "0.5") - 0.5 * scaleX;
			offsetY = header.getDouble(FLTInfo.YLL_CENTER_KEY, "0.5") - 0.5 * scaleY;
		} else {
			offsetX = header.getDouble(FLTInfo.XLL_CORNER_KEY, "0.0");
			offsetY = header.getDouble(FLTInfo.YLL_CORNER_KEY, "0.0");
		}

		// Create the flipping transform

		offsetY += header.getInt(FLTInfo.NROWS_KEY, "0") * scaleY;
		// The negative Y scale makes world Y decrease as the row index grows.
		return new AffineTransform(scaleX, 0, 0, -scaleY, offsetX, offsetY);
	}

	// **************************************************************************************************
	// I_ImageReader implementation

	public final String getDescription() {
		return "[FLT Reader to '" + input.getDescription() + "']";
	}

	@Override
	public final ImageFormat[] getFormats() {
		return new ImageFormat[] {
			FLTImage.FORMAT,
			DEMImage.FORMAT,
			HGTImage.FORMAT,
		};
	}

	@Override
	public final void open(String fileName) throws Exception {
		if(!FileSystem.exists(fileName)) throw new RuntimeException("FLTReader : Unable to find file '" +
			fileName + "'");
		// Only a file that exists gets a RandomAccessFileInput, so a missing file fails with its
		// own name in the message.
		open(new RandomAccessFileInput(fileName));
	}

	@Override
	public final void open(RandomItemInput input) throws Exception {

		// Open the item input

		this.input = input;
		// The input stays open after this call and is shared by every image handed out until
		// close.
		this.input.open();

		// Create header information

		String fileName = this.input.getDescription();
		// DEM is tested before HGT and the hdr header is the fallback. The same order is repeated
		// for the sample model and in getImage, so the three must change together.
		if(DEMImage.FORMAT.acceptsFile(fileName)) info = DEMImage.readHeader(fileName);
		else if(HGTImage.FORMAT.acceptsFile(fileName)) info = HGTImage.infoFromFilename(fileName);
		else info = FLTImage.readHeader(fileName);

		// Check header information

		if(info == null) throw new RuntimeException("FLTReader : Failed to open header file of '" +
			fileName + "'");
		Message.print("FLTReader", "Opened FLT image '" + fileName + "'");
		Message.print("FLTReader", "Image size (" + info.getString(FLTInfo.NCOLS_KEY, "0") +
			"," + info.getString(FLTInfo.NROWS_KEY, "0") + ")");

		// Create the image sample model

		int sizeX = this.info.getInt(FLTInfo.NCOLS_KEY, "0");
		int sizeY = this.info.getInt(FLTInfo.NROWS_KEY, "0");
		String bandNames[] = new String[] {"Gray"};
		Double noDataValue = null;
		// No-data is set only when the key has a non-empty value. Otherwise the colour model gets
		// null.
		if(this.info.getString(FLTInfo.NODATA_VALUE_KEY, "").length() > 0) {
			noDataValue = new Double(this.info.getString(FLTInfo.NODATA_VALUE_KEY, "0.0"));
		}
		ImageColorModel colorModel = new ImageColorModel(bandNames, null, null, noDataValue, false);
		AffineTransform imageTransform = createTransform(this.info);
		// createInverse throws if the transform cannot be inverted, for example when cellsize is
		// 0, so such headers fail here.
		AffineTransform inverseImageTransform = imageTransform.createInverse();
		ImageSampleModel sampleModel;
		if(DEMImage.FORMAT.acceptsFile(fileName)) sampleModel = DEMImage.SAMPLE_MODEL;
		else if(HGTImage.FORMAT.acceptsFile(fileName)) sampleModel = HGTImage.SAMPLE_MODEL;
		else sampleModel = FLTImage.SAMPLE_MODEL;
		// The image's size comes from ncols and nrows, each 0 if missing.
		imageInfo = new ImageInfo(0, sizeX, sizeY, new double[] {1}, sampleModel, colorModel, null,
			null, null, imageTransform, inverseImageTransform, null);
	}

	@Override
	public final void close() throws Exception {
		// Closing twice, or before open, does nothing. Close errors are logged rather than thrown,
		// and the input is dropped either way.
		if(input == null) return;
		try { input.close(); } catch(Exception e2) { Message.printError("FLTReader", e2, "Error while closing input"); }
		input = null;
	}

	/**
	 * The monitor that images hold around each seek and read of the shared input.
	 */
	final Object getLock() { return lock; }

	final RandomItemInput getInput() throws Exception { return input; }

	// **************************************************************************************************
	// I_ImageReader implementation

	/**
	 * Throws if no header has been read yet.
	 */

	private void checkOpen() throws RuntimeException {
		// Tests the header, which open sets, so the query methods fail until open has run.
		if(info == null) throw new RuntimeException("FLTReader : This reader is not open");
	}

	@Override
	public final int getImageCount() throws Exception {
		checkOpen();
		// Each file holds exactly one image, so the index arguments below are not looked at.
		return 1;
	}

	@Override
	public final ImageInfo getImageInfo(int imageIndex) throws Exception {
		checkOpen();
		return imageInfo;
	}

	@Override
	public final StandardImage getImage(int imageIndex) throws Exception {
		checkOpen();
		// The whole image is the window starting at (0,0) with the header's ncols x nrows.
		return getImage(imageIndex, 0, 0, info.getInt(FLTInfo.NCOLS_KEY, "0"),
			info.getInt(FLTInfo.NROWS_KEY, "0"), null);
	}

	@Override
	public final StandardImage getImage(int imageIndex, int startX, int startY,
			int sizeX, int sizeY, MDouble scale) throws Exception {
		checkOpen();
		// Windows are read pixel for pixel, so the scale is reported as 1.0.
		if(scale != null) scale.set(1.0);
		String filePath = input.getDescription();
		// The image class follows the same name test order as open, so it matches the sample model
		// chosen there.
		if(DEMImage.FORMAT.acceptsFile(filePath))
			return new DEMImage(this, info, startX, startY, sizeX, sizeY, imageInfo);
		if(HGTImage.FORMAT.acceptsFile(filePath))
			return new HGTImage(this, info, startX, startY, sizeX, sizeY, imageInfo);
		return new FLTImage(this, info, startX, startY, sizeX, sizeY, imageInfo);
	}
}
