package com.torvibex.toolx.image.ext.oif.tile;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.tile.TileData;
import com.torvibex.tool.image.tile.TiledImage;
import com.torvibex.tool.image.tile.TiledImageSet;
import com.torvibex.tool.image.util.ImageLoader;
import com.torvibex.tool.image.util.ImageLoaderJPG;
import com.torvibex.tool.image.util.ImageLoaderPNG;
import com.torvibex.tool.image.util.ImageLoaderRGB;
import com.torvibex.tool.image.util.ImageLoaderRaw;
import com.torvibex.tool.image.util.ImageLoaderSingleColor;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.promise.APromise;
import com.torvibex.toolx.image.ext.oif.model.FileBuffer;
import com.torvibex.toolx.image.ext.oif.model.FileRecord;
import com.torvibex.toolx.image.ext.oif.model.TileRecord;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

/**
 * The class reading OMI tile image files.
 */
public final class OIFTileReader implements TiledImageSet {
	
	
	/** The name of the opened file, or null is no file was yet opened. */
	private String fileName = null;
	
	/** The record of the file opened by this tile reader. */
	private FileRecord fileRecord = null;
	
	/** The array of tiled images. */
	private OIFTileImage[] tiledImages = null;
	
	/** The image sample model. */
	private ImageSampleModel sampleModel = null;
	
	/** The image color model. */
	private ImageColorModel colorModel = null;
	
	/**
	 * 0=nothing opened, 1=data valid.
	 */
	private int readyState = 0;
	
	
	/**
	 * Creates a new, uninitialized tile reader object.
	 */
	public OIFTileReader() {
		this.fileRecord = null;
		this.tiledImages = null;
		this.sampleModel = null;
		this.colorModel = null;
	}
	
	
	/**
	 * Opens the specified OMI file. The file remains opened until it is explicitly closed.
	 * 
	 * @param fileName The name of the file to open.
	 * @throws Exception if an I/O error occurs.
	 */
	public final void openFile(String fileName) throws Exception {
		this.fileName = fileName;
		// Unlike openFileAsync, this takes the sample model from the file as is, without patching
		// the band count.
		this.fileRecord = FileRecord.openFile(fileName, "OMI");
		if (fileRecord == null) {
			this.readyState = 0;
			throw new Exception("File not found.");
		}
		this.sampleModel = fileRecord.getSampleModel();
		this.colorModel = fileRecord.createColorModel(sampleModel);
		// Set before tiledImages is built, unlike openFileInternal, which also sets it before
		// building the array.
		this.readyState = 1;
		this.tiledImages = new OIFTileImage[fileRecord.getImageRecordCount()];
		for (int i = 0; i < tiledImages.length; i++)
			tiledImages[i] = new OIFTileImage(this, i);
	}
	
	
	/**
	 * Opens the current file as an OMI file and fulfills the promise, or rejects it
	 * if the file is not found.
	 * 
	 * @param promise Promise to be fulfilled when the operation is completed.
	 * @return The file record.
	 * @throws Exception if an I/O error occurs.
	 */
	private FileRecord openFileInternal(APromise<TiledImageSet> promise) throws Exception {
		//local variables
		final FileRecord record;
		final ImageSampleModel sampleModel, model;
		final int bitsPerSample, bandCount, rightBandCount;
		final String s;
		
		//open the file record
		Message.print("OIFTileReader", "Opening OMI file '" + fileName + "'");
		this.fileRecord = FileRecord.openFile(fileName, "OMI");
		if (fileRecord == null) {
			// readyState stays 0, as set by openFileAsync, and null is returned.
			promise.reject("File not found.");
			return fileRecord;
		}
		
		//if not a well-made image file, but with uniform band bit depth and uniform image bit depth,
		//patch the sample model
		s = fileName;
		record = fileRecord;
		sampleModel = fileRecord.getSampleModel();
		bitsPerSample = sampleModel.getBitsPerSample();
		bandCount = sampleModel.getBandCount();
		// Patches only when every test fails: samples are 8 bits, band count times 8 differs from
		// the file's bits per pixel, and the computed band count times 8 gives back bits per pixel
		// exactly. For example, 1 band with 24 bits per pixel becomes 3 bands. rightBandCount is
		// assigned only inside the last test, so moving that test earlier breaks definite
		// assignment in the else branch.
		if (bitsPerSample > 8 || bandCount * bitsPerSample == record.getBitsPerPixel() ||
			bitsPerSample != 8 || (rightBandCount = Numbers.divInt(record.getBitsPerPixel(), bitsPerSample)) * bitsPerSample !=
			record.getBitsPerPixel())
		{
			model = sampleModel;
		}
		else {
			Message.print("OIFTileReader", "Patching band count from " + bandCount + " to " + rightBandCount +
		     " for image file '" + s + "'");
			Message.print("OIFTileReader", "Bits-per-pixel is " + record.getBitsPerPixel() + ", bits-per-sample is " +
		     bitsPerSample);
			Message.print("OIFTileReader", "Original file sample model is " + sampleModel);
			model = new ImageSampleModel(
	            rightBandCount,
                sampleModel.getPlanarConfiguration(),
                sampleModel.getSampleDataType(), 0,
                sampleModel.isReverseByteOrder());
		}
		
		//set variables
		this.sampleModel = model;
		// The color model is built from the possibly patched sample model, not from the file's
		// own.
		this.colorModel = this.fileRecord.createColorModel(this.sampleModel);
		this.readyState = 1;
		
		//and then the promise is fulfilled
		Message.print("OIFTileReader", "Received file record of '" + fileName + "'");
		Message.print("OIFTileReader", "Image sample model is " + this.sampleModel);
		Message.print("OIFTileReader", "Image color model is " + this.colorModel);
		this.tiledImages = new OIFTileImage[fileRecord.getImageRecordCount()];
		for (int i = 0; i < tiledImages.length; i++)
			tiledImages[i] = new OIFTileImage(this, i);
		// Resolved only after the models and tiled images exist, so callbacks can use the reader
		// at once.
		promise.resolve(this);
		return fileRecord;
	}
	
	
	/**
	 * Opens the specified OMI file. The file remains opened until it is explicitly closed.
	 * 
	 * @param fileName The name of the file to open.
	 * @return Promise to be fulfilled when the operation is completed.
	 * @throws Exception if an I/O error occurs.
	 */
	public final APromise<TiledImageSet> openFileAsync(String fileName) throws Exception {
		//open the file
		this.fileName = fileName;
		// Keeps isFileReady false until openFileInternal has built the models.
		this.readyState = 0;
		APromise<TiledImageSet> promise = new APromise<TiledImageSet>();
		openFileInternal(promise);
		
		//return the promise
		return promise;
	}

	
	/**
	 * Closes the current file.
	 * 
	 * @throws Exception if an I/O error occurs.
	 */
	public final void closeFile() throws Exception {
		this.fileName = null;
		// Makes isFileReady false. The models and tiled images are left in place.
		this.readyState = 0;
		this.fileRecord = null;
	}

	
	/**
	 * Gets the record of the file opened by this tile reader.
	 * 
	 * @return The record of the file.
	 */
	final FileRecord getFileRecord() {
		return fileRecord;
	}
	
	
	/**
	 * Gets the name of the opened file.
	 * 
	 * @return The name of the file, or {@code null} if no file opened.
	 */
	public final String getFileName() {
		return fileName;
	}
	
	
	/**
	 * Determines if the file opened by this tile reader is ready.
	 * This method indicates when the file is ready to be used.
	 * 
	 * @return <code>true</code> if the file is ready, <code>false</code> otherwise.
	 */
	public final boolean isFileReady() {
		// Only state 1 counts as ready. openFileInternal sets it after the sample and color models
		// are assigned.
		if (readyState == 1)
			return true;
		return false;
	}
	
	
	/**
	 * Determines the version number of the OMI format.
	 * 
	 * @return Version number of the format.
	 */
	public final int getVersion() {
		// Requires an open record, otherwise fileRecord is null.
		return fileRecord.getVersion();
	}
	
	
	/**
	 * Determines if multi-resolution is stored in this OMI file.
	 * 
	 * @return <code>true</code> if multi-resolution is stored in this OMI file, <code>false</code>
	 * 	otherwise.
	 */
	public final boolean isMultiResolution() {
		return fileRecord.isMultiResolution();
	}
	
	
	/**
	 * Gets the number of samples per pixel in this tiled image set, as defined by the
	 * image sample model.
	 * 
	 * @return The number of samples per pixel.
	 */
	public final int getSamplesPerPixel() {
		// Depends on the sample model set at open time, which may be the patched one.
		return getSampleModel().getSamplesPerPixel();
	}
	
	
	/**
	 * Gets the sample data type, as defined by the image sample model.
	 * 
	 * @return The sample data type.
	 */
	public final int getSampleDataType() {
		return getSampleModel().getSampleDataType();
	}


	/**
	 * Gets the image sample model.
	 * 
	 * @return The image sample model.
	 */
	public final ImageSampleModel getSampleModel() {
		return sampleModel;
	}

	
	/**
	 * Gets the color model.
	 * 
	 * @return The color model.
	 */
	public final ImageColorModel getColorModel() {
		return colorModel;
	}


	/**
	 * Gets a preferred background value for the current raster.
	 * 
	 * @return Always <code>null</code>, no background is specified.
	 */
	public final Double getRasterBackground() {
		return null;
	}


	/**
	 * Gets the value of invalid samples. This value is the <i>missing 
	 * value</i> used when no data exists for that sample.
	 * 
	 * @return The value of invalid samples for all raster bands, or 
	 * 	<code>null</code> if unspecified (stored as zero).
	 */
	public final Double getRasterMissingValue() {
		//loading state
		double invalid;
		
		//zero means unspecified
		if ((invalid = fileRecord.getRasterInvalid()) == 0.0)
			return null;
		
		//and return
		return invalid;
	}


	/**
	 * Gets the minimum and maximum sample data values of the full-resolution raster.
	 * @return The two values as array {minValue, maxValue}, or <code>null</code> is unknown.
	 */
	public final double[] getMinMaxRasterSample() {
		//loading state
		double min, max;
		
		//validate the range
		min = fileRecord.getRasterMin();
		// A max not above min, such as both stored as zero, means the range is unknown.
		if ((max = fileRecord.getRasterMax()) <= min)
			return null;
		
		//and return
		return (new double[] {min, max});
	}


	/**
	 * Gets the spatial reference system of the tiled image.
	 * 
	 * @return The spatial reference system, or <code>null</code> if not specified.
	 */
	public final String getCRS() {
		//not specified
		return null;
	}


	/**
	 * Gets the spatial bounds of the tiled image.
	 * 
	 * @return Always {@code null}, the bounds are not specified.
	 */
	public final Rectangle2D getSpatialBounds() {
		return null;
	}


	/**
	 * Gets the number of tiled images stored in this tiled image set.
	 * 
	 * @return The number of tiled images.
	 */
	public final int getTiledImageCount() {
		// Read from the record, not from tiledImages, so it can differ after closeFile.
		return fileRecord.getImageRecordCount();
	}


	/**
	 * Gets a tiled image by its index.
	 * 
	 * @param index Index of the tiled image to get.
	 * @return The tiled image.
	 * @exception IndexOutOfBoundsException if <code>index</code>
	 * 	is less than zero or greater than or equal to
	 * 	the tiled image count.
	 */
	public final TiledImage getTiledImage(int index) {
		// Valid only after a successful open, because the array is null before that.
		return tiledImages[index];
	}


	/**
	 * Gets the size of the tile header data, in bytes, without taking
	 * in account the number of tiles in the tiled image.
	 * 
	 * @param tiledImage The tiled image which contains the tile.
	 * @param tileIndex The linear index of the tile to check.
	 * @return The size, in bytes, of the tile header data.
	 */
	public final int getTileHeaderDataSize(TileData tiledImage, int tileIndex) {
		//return the size of a tile header
		return TileRecord.getSize(fileRecord);
	}


	/**
	 * Gets the size of the data part of a tile, in bytes.
	 * This only returns the data part of the tile and does not take
	 * in account the associated header. The header part is taking in account by 
	 * <code>getTileHeaderDataSize</code>.
	 * 
	 * @param tiledImage The tile image which contains the tile.
	 * @param tileIndex The linear index of the tile to check.
	 * @return The size, in bytes, of the tile data.
	 */
	public final int getTileDataSize(TileData tiledImage, int tileIndex) {
		//open the tile record
		FileBuffer fb = new FileBuffer(tiledImage.getHeaderData(), tileIndex * TileRecord.getSize(fileRecord));
		TileRecord tileRecord = TileRecord.read1(fileRecord, fb); 
		
		//return the size
		return tileRecord.getDataSize();
	}


	/**
	 * Gets the type of content of a tile. This is a MIME string, such as 
	 * [class type]/[sub-type]. For example, 'image/png' is the MIME content
	 * representing a PNG image (image class, PNG sub-type). This method returns
	 * null when the type of the tile is neither JPEG nor PNG.
	 * 
	 * @param tiledImage The tiled image which containts the tile.
	 * @param tileIndex The linear index of the tile to check.
	 * @return The type of content of the tile, as MIME, or <code>null</code> 
	 * 	if not defined.
	 */
	public final String getTileContentType(TileData tiledImage, int tileIndex) {
		//open the tile record
		FileBuffer fb = new FileBuffer(tiledImage.getHeaderData(), tileIndex * TileRecord.getSize(fileRecord));
		TileRecord tileRecord = TileRecord.read1(fileRecord, fb); 
		
		//return the type (3 = JPEG, 6 = PNG)
		if (tileRecord.getCompressionType() == 3)
			return "image/jpeg";
		else if (tileRecord.getCompressionType() == 6)
			return "image/png";
		// Null is returned for uncompressed, single-color, ZLIB and any other non-JPEG, non-PNG
		// tiles.
		return null;
	}
	
	
	/**
	 * Decodes the raw image data to RGB format, if required, and creates an RGB loader.
	 * @param bytes The bytes.
	 * @param offset The offset within the byte array.
	 * @param length The length of data.
	 * @param bounds The region height and width.
	 * @param sampleModel The image sample model.
	 * @param colorModel The color model.
	 * @return The RGB image loader, or <code>null</code> if decoding failed.
	 */
	private static ImageLoader createRgbLoader(byte[] bytes, int offset, int length,
		Rectangle bounds, ImageSampleModel sampleModel, ImageColorModel colorModel)
	{
		//loading state
		final int bitsPerSample, bandCount;
		final int lineCount, colCount;
		byte[] rgbBytes;
		int srcIndex, dstIndex;
		int bi, bj;
		int valueR, valueG, valueB, valueA;
		
		//raw data decoding
		lineCount = bounds.height;
		colCount = bounds.width;
		bitsPerSample = sampleModel.getBitsPerSample();
		bandCount = sampleModel.getBandCount();
		if (bitsPerSample == 8 && bandCount == 3)
			rgbBytes = bytes;
		else if (bitsPerSample == 8 && bandCount == 4) {
			//the first sample of each pixel is skipped
			rgbBytes = new byte[3 * colCount * lineCount];
			for (srcIndex = offset, dstIndex = 0, bi = 0; bi < lineCount; bi = bi + 1)
				for (bj = 0; bj < colCount; bj = bj + 1) {
					valueA = Numbers.getArrayByteAsInt(bytes, srcIndex++);
					valueR = Numbers.getArrayByteAsInt(bytes, srcIndex++);
					valueG = Numbers.getArrayByteAsInt(bytes, srcIndex++);
					valueB = Numbers.getArrayByteAsInt(bytes, srcIndex++);
					Numbers.setArrayByteAsInt(rgbBytes, dstIndex++, valueR);
					Numbers.setArrayByteAsInt(rgbBytes, dstIndex++, valueG);
					Numbers.setArrayByteAsInt(rgbBytes, dstIndex++, valueB);
				}
		}
		else if (bitsPerSample == 8 && bandCount == 1) {	// single-raster raw image, as grey levels or with color table
			//try to get color table
			int[] colorTable = colorModel.getColorTable();
			// An empty table is treated like no table, so pixels fall back to grey levels.
			if (colorTable != null && colorTable.length == 0)
				colorTable = null;
			
			//read data and decode using a color table
			rgbBytes = new byte[3 * colCount * lineCount];
			for (srcIndex = offset, dstIndex = 0, bi = 0; bi < lineCount; bi = bi + 1)
				for (bj = 0; bj < colCount; bj = bj + 1) {
					valueR = Numbers.getArrayByteAsInt(bytes, srcIndex++);
					if (colorTable == null) {
						Numbers.setArrayByteAsInt(rgbBytes, dstIndex++, valueR);
						Numbers.setArrayByteAsInt(rgbBytes, dstIndex++, valueR);
						Numbers.setArrayByteAsInt(rgbBytes, dstIndex++, valueR);
					}
					else {
						// Indices outside the table become black. Table entries hold red, green
						// and blue in bits 16-23, 8-15 and 0-7.
						int rgb = (valueR < 0 || valueR >= colorTable.length) ? 0 : colorTable[valueR];
						Numbers.setArrayByteAsInt(rgbBytes, dstIndex++, (rgb >> 16) & 255);
						Numbers.setArrayByteAsInt(rgbBytes, dstIndex++, (rgb >> 8) & 255);
						Numbers.setArrayByteAsInt(rgbBytes, dstIndex++, rgb & 255);
					}
				}
		}
		else {
			Message.printError("OIFTileReader", null, "Invalid raw sample format, bandCount " +
				"is " + sampleModel.getBandCount() + ", bitsPerSample is " +
				sampleModel.getBitsPerSample());
			// Null leaves a null entry in the loader array returned by decodeTileData.
			rgbBytes = null;
		}
		if (rgbBytes == null)
			return null;
		
		//and return
		if (rgbBytes == bytes)
			return new ImageLoaderRGB(bytes, offset, length, bounds.width, bounds.height, bounds);
		return new ImageLoaderRGB(rgbBytes, 0, rgbBytes.length, bounds.width, bounds.height, bounds);
	}


	/**
	 * Gets the decoded content of tiles with a single call.
	 * 
	 * @param imageIndex The index of the tiled image (not used).
	 * @param imageWidth The global width of the whole image.
	 * @param imageHeight The global height of the whole image.
	 * @param tileWidth The width of an internal tile, as defined in the image record.
	 * @param tileHeight The height of an internal tile, as defined in the image record.
	 * @param tiledImage The tile data in compressed format.
	 * @param skipCount The number of internal tiles to skip at the beginning.
	 * @param loaderCount The number of internal tiles to decode.
	 * @return The array of image loaders, one per decoded internal tile.
	 */
	public final ImageLoader[] decodeTileData(int imageIndex, int imageWidth, int imageHeight,
		int tileWidth, int tileHeight, TileData tiledImage, int skipCount, int loaderCount)
	{
		//local variables
		final ImageLoader[] loaderArray;
		final TileRecord tileRecord;
		Rectangle rect;
		final FileBuffer headerFB;
		int tileOffset;
		int i, dataSize;
		byte[] tileDecData;
		int tileX, tileY;
		final int tilesPerLine;

		//allocate loader array
		loaderArray = new ImageLoader[loaderCount];
		
		//get parse tile record
		TileRecord.getSize(fileRecord);
		headerFB = new FileBuffer(tiledImage.getHeaderData(), 0);
		tileOffset = 0;
		// This one record object is passed to read2 for every tile.
		tileRecord = new TileRecord(0L, 0, 0, 0L);
		tileX = tiledImage.getTileX();
		tileY = tiledImage.getTileY();
		tilesPerLine = Numbers.countGroupsInt(imageWidth, tileWidth);
		
		//parse all tiles
		for (i = 0; i < skipCount + loaderCount; i = i + 1) {
			// Reads one header record per tile in order, including skipped tiles, so header
			// position and data offset stay in step.
			TileRecord.read2(fileRecord, headerFB, tileRecord);
			dataSize = tileRecord.getDataSize();
			if (i < skipCount) {
				// Tile data are packed back to back in header order, so a tile's data offset is
				// the sum of all earlier data sizes.
				tileOffset += dataSize;
				tileX = tileX + 1;
				// Tile coordinates advance in row order and wrap to the next row after
				// tilesPerLine tiles.
				if (tileX == tilesPerLine) {
					tileX = 0;
					tileY = tileY + 1;
				}
				continue;
			}
			
			//set file tile locator values
			rect = TileData.getImageTileBounds(imageWidth, imageHeight, tileWidth, tileHeight, tileX, tileY);
			
			//read the data (3 = JPEG, 6 = PNG, 2 = single color, 1 = no compression, 5 = ZLIB)
			if (tileRecord.getCompressionType() == 3) {
				loaderArray[i - skipCount] = new ImageLoaderJPG(
					tiledImage.getTileData(), tileOffset, dataSize, rect, null);
			}
			else if (tileRecord.getCompressionType() == 6) {
				loaderArray[i - skipCount] = new ImageLoaderPNG(
					tiledImage.getTileData(), tileOffset, dataSize, rect, null);
			}
			else if (tileRecord.getCompressionType() == 2) {
				// A single-color tile carries its color in the compression info instead of tile
				// data.
				int rgba = Numbers.longToInt(tileRecord.getCompressionInfo());
				loaderArray[i - skipCount] = new ImageLoaderSingleColor(
					rgba, rect.width, rect.height, rect);
			}
			else if (tileRecord.getCompressionType() == 1) {
				//read the data
				if (getSamplesPerPixel() == 1 && sampleModel.getBitsPerSample() > 8)
					loaderArray[i - skipCount] = new ImageLoaderRaw(
						tiledImage.getTileData(), tileOffset, dataSize, 
						rect.width, rect.height, rect);
				else
					loaderArray[i - skipCount] = createRgbLoader(tiledImage.getTileData(), tileOffset,
						dataSize, rect, sampleModel, colorModel); 
			}
			else if (tileRecord.getCompressionType() == 5) {
				//read the data
				try {
					tileDecData = Numbers.decodeZLIB(tiledImage.getTileData(), tileOffset, 
						dataSize);
				}
				catch (Exception e) {
					// Decoding failures are rethrown unchecked, which abandons the remaining tiles
					// of this call.
					throw new RuntimeException("OIFTileReader : Error while decoding ZLIB tile data", e);
				}
				if (getSamplesPerPixel() == 1 && sampleModel.getBitsPerSample() > 8)
					loaderArray[i - skipCount] = new ImageLoaderRaw(
						tileDecData, 0, tileDecData.length, rect.width, rect.height, 
						rect);
				else
					loaderArray[i - skipCount] = createRgbLoader(tileDecData, 0,
						tileDecData.length, rect, sampleModel, colorModel); 
			}
			else
				throw new RuntimeException("OIFTileReader : Compression type " +
					tileRecord.getCompressionType() + " not yet implemented");
			
			//update the tile headers position
			tileOffset += dataSize;
			tileX = tileX + 1;
			if (tileX == tilesPerLine) {
				tileX = 0;
				tileY = tileY + 1;
			}
		}
		
		//and return
		return loaderArray;
	}
	
}
