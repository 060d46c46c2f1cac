/*
 * Exposes one level of a multi-level tiled image file as a TiledImage, taking sizes and tile
 * counts from the image record for its index. Tiles can be read three ways: straight synchronous
 * file reads, a two-step cache path where readTileMetaData must return true before readTileData2
 * is called, and a promise chain where the header read starts the data read. Each path parses the
 * headers of a run of consecutive tiles. It then reads one contiguous range that starts at the
 * first tile's data location and spans the sum of all their data sizes. readTileInfoAsync reports
 * one tile's compression details as XML, and getMinMaxRasterSample re-parses headers already held
 * in a TileData.
 */
package com.torvibex.toolx.image.ext.oif.tile;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.image.tile.TileData;
import com.torvibex.tool.image.tile.TiledImage;
import com.torvibex.tool.io.FileContents;
import com.torvibex.tool.io.FileRange;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.promise.APromise;
import com.torvibex.toolx.image.ext.oif.model.FileBuffer;
import com.torvibex.toolx.image.ext.oif.model.ImageRecord;
import com.torvibex.toolx.image.ext.oif.model.TileRecord;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The reader supplies the file name and the parsed file record, and imageIndex selects the level
 * used for the image record and the pixel size scale.
 */
final class OIFTileImage implements TiledImage {
	protected OIFTileReader reader;
	private int imageIndex;
	private ImageRecord imageRecord;

	/**
	 * Null until readTileMetaData succeeds; it then holds the headers of every tile of this level,
	 * starting at tile (0,0), which readTileData2 slices by tile position.
	 */
	private byte[] tileMetaData;

	/**
	 * Only the image record is fetched here; no tile bytes are read until one of the read methods
	 * is called.
	 */
	OIFTileImage(OIFTileReader file, int index) {
		this.reader = file;
		this.imageIndex = index;
		imageRecord = file.getFileRecord().getImageRecord(index);
		tileMetaData = null;
	}

	public final int getImageIndex() {
		return imageIndex;
	}

	@Override
	public final int getWidth() {
		return imageRecord.getWidth();
	}

	@Override
	public final int getHeight() {
		return imageRecord.getHeight();
	}

	@Override
	public final int getTileWidth() {
		return imageRecord.getTileWidth();
	}

	@Override
	public final int getTileHeight() {
		return imageRecord.getTileHeight();
	}

	@Override
	public final int getTileCountX() {
		return imageRecord.getTileCountX();
	}

	@Override
	public final int getTileCountY() {
		return imageRecord.getTileCountY();
	}

	@Override
	public final AffineTransform getGeoTransform() {
		return null;
	}

	@Override
	public final Point2D.Double getTileGridOffset() {
		return new Point2D.Double(0.0, 0.0);
	}

	@Override
	public final double getPixelSizeScale() {
		// Halves per level: index 0 gives 1.0 and index 3 gives 1/8 = 0.125.
		return 1 / (double) (1 << imageIndex);
	}

	// Get specific tile information
	// Note : The tile numbers start at O
	public final Rectangle getTileBounds(int tileX, int tileY) {
		// Bounds come from the image size, the tile size and the tile position; the tile's header
		// is not read.
		return TileData.getImageTileBounds(getWidth(), getHeight(),
				getTileWidth(), getTileHeight(), tileX, tileY);
	}

	/**
	 * Only checks that the position lies inside the tile grid, e.g. with 4 tiles across, tileX 0
	 * to 3 pass and 4 fails; it does not check that tile data exists.
	 */
	public final boolean isTileAvailable(int tileX, int tileY) {
		if (tileX < 0) {
			return false;
		}
		if (tileY < 0) {
			return false;
		}
		if (tileX >= getTileCountX()) {
			return false;
		}
		if (tileY >= getTileCountY()) {
			return false;
		}
		return true;
	}

	// Synchronous read tile data
	public final TileData readTileData(int tileX, int tileY, int tileCount)
			throws Exception {
		// Makes two synchronous reads: first the header range for tileCount consecutive tiles,
		// then one data range worked out from those headers.
		Message.print("OIFTileImage", "Reading " + tileCount
				+ " tiles at (" + tileX + "," + tileY + ") of level "
				+ imageIndex);
		// Read the tile headers
		FileRange headerRange = imageRecord.getTileRecordDataRange(
				reader.getFileRecord(), tileX, tileY, tileCount);
		byte[] headerData = FileSystem.readFilePart(reader.getFileName(),
				headerRange.getOffset(), headerRange.getSize());
		FileBuffer headerFileBuffer = new FileBuffer(headerData, 0);
		Message.print("OIFTileImage", "Read " + headerData.length
				+ " bytes of tile header data");
		// Read the tile data (from all the tiles)
		long dataLocation = 0;
		int dataSize = 0;
		// One record is refilled by each read2 call, and the loop relies on each call taking the
		// next header from the buffer.
		TileRecord tileRecord = new TileRecord(0, 0, 0, 0);
		for (int tileIndex = 0; tileIndex < tileCount; ++tileIndex) {
			TileRecord.read2(reader.getFileRecord(), headerFileBuffer,
					tileRecord);
			// Only the first tile's location is kept, so later tiles are expected to follow it in
			// the file.
			if (tileIndex == 0) {
				dataLocation = tileRecord.getDataLocation();
			}
			dataSize += tileRecord.getDataSize();
		}
		byte[] tileData = FileSystem.readFilePart(reader.getFileName(),
				dataLocation, dataSize);
		Message.print("OIFTileImage", "Read " + tileData.length
				+ " bytes of tile data");
		// Return
		return new TileData(imageIndex, tileX, tileY, tileCount, headerData,
				tileData);
	}

	// Asynchronous read tile metadata from cache
	// Returns true if the tile metadata has been correctly read
	public final boolean readTileMetaData(FileContents cache) throws Exception {
		// Once the headers are held, later calls return at once without touching the cache.
		if (tileMetaData != null) {
			return true;
		}
		// Covers the whole level, e.g. 8 by 4 tiles gives 32 headers read from tile (0,0).
		int tileCount = imageRecord.getTileCountX()
				* imageRecord.getTileCountY();
		FileRange headerRange = imageRecord.getTileRecordDataRange(
				reader.getFileRecord(), 0, 0, tileCount);
		// When the cache cannot serve yet, the range is requested and false is returned. The
		// caller must call again later, and the file length is passed along with the range.
		if (!cache.isAvailable()) {
			cache.requestFilePart(reader.getFileName(),
					reader.getFileRecord().getFileLength(),
					headerRange.getOffset(), headerRange.getSize());
			return false;
		}
		// Stored for the lifetime of this object and used by every later readTileData2 call.
		tileMetaData = cache.readFilePart(reader.getFileName(),
				headerRange.getOffset(), headerRange.getSize());
		Message.print("OIFTileImage", "Read " + tileMetaData.length
				+ " tile metadata bytes of level " + imageIndex);
		return true;
	}

	// Asynhronous read tile data from cache, assuming the
	// tile metadata has been read correctly with readTileMetaData
	public final TileData readTileData2(int tileX, int tileY, int tileCount,
			FileContents cache) throws Exception {
		Message.print("OIFTileImage", "Reading " + tileCount
				+ " tiles at (" + tileX + "," + tileY + ") of level "
				+ imageIndex);
		// Precondition: readTileMetaData must already have returned true for this level.
		if (tileMetaData == null) {
			throw new RuntimeException(
					"OIFTileImage : The tile metadata has not been read");
		}
		// Get the tile headers
		int tileHeaderSize = TileRecord.getSize(reader.getFileRecord());
		// Row-major tile index: with 8 tiles across, tile (3,2) is index 2*8+3 = 19, so the slice
		// starts at 19 header sizes. A run that passes the end of a row continues at the start of
		// the next row.
		int offset = tileY * getTileCountX() + tileX;
		byte[] headerData = new byte[tileCount * tileHeaderSize];
		Numbers.byteArrayCopy(tileMetaData, offset * tileHeaderSize,
				headerData, 0, headerData.length);
		FileBuffer headerFileBuffer = new FileBuffer(headerData, 0);
		// Read the tile data (from all the tiles)
		long dataLocation = 0;
		int dataSize = 0;
		TileRecord tileRecord = new TileRecord(0, 0, 0, 0);
		for (int tileIndex = 0; tileIndex < tileCount; ++tileIndex) {
			TileRecord.read2(reader.getFileRecord(), headerFileBuffer,
					tileRecord);
			if (tileIndex == 0) {
				dataLocation = tileRecord.getDataLocation();
			}
			dataSize += tileRecord.getDataSize();
		}
		// The data range comes from the headers, so it can only be requested after they are
		// parsed. On a miss the range is requested and null is returned; a retry with the same
		// arguments recomputes the same range.
		if (!cache.isAvailable()) {
			cache.requestFilePart(reader.getFileName(),
					reader.getFileRecord().getFileLength(), dataLocation,
					dataSize);
			return null;
		}
		byte[] tileData = cache.readFilePart(reader.getFileName(), dataLocation,
				dataSize);
		Message.print("OIFTileImage", "Read " + tileData.length
				+ " bytes of tile data");
		// Return
		return new TileData(imageIndex, tileX, tileY, tileCount, headerData,
				tileData);
	}

	// A rejection callback that rejects the promise with the same reason
	private static APromise.Fulfill<String, byte[]> rejecting(final APromise<TileData> promise) {
		return new APromise.Fulfill<String, byte[]>() {
			@Override
			public byte[] fulfilled(String reason) throws Exception {
				promise.reject(reason);
				return null;
			}
		};
	}

	// Asynchronously read dataSize bytes of tile data at dataLocation,
	// then resolve the promise with the completed tile data
	protected final void doReadTileData(long dataLocation, int dataSize,
			final TileData data, final APromise<TileData> promise)
			throws Exception {
		// The headers are already set on data when this runs, so the promise resolves with both
		// headers and tile bytes; on a failed read the promise is rejected and data keeps no tile
		// bytes.
		APromise<byte[]> promiseData = FileSystem.readFilePartAsync(
				reader.getFileName(), dataLocation, dataSize);
		promiseData.then(new APromise.Fulfill<byte[], byte[]>() {
			@Override
			public byte[] fulfilled(byte[] tileData) throws Exception {
				// Set the tile data
				data.setTileData(tileData);
				Message.print("OIFTileImage", "Read " + tileData.length
						+ " bytes of tile data");
				// Done !
				promise.resolve(data);
				return tileData;
			}
		}, rejecting(promise));
	}

	/**
	 * Returns the promise at once; no bytes are available until both chained reads have completed.
	 */
	public final APromise<TileData> readTileDataAsync(final int tileX,
			final int tileY, final int tileCount) throws Exception {
		Message.print("OIFTileImage", "Reading " + tileCount
				+ " tiles at (" + tileX + "," + tileY + ") of level "
				+ imageIndex + " (async)");
		// Data
		final TileData data = new TileData(imageIndex, tileX, tileY, tileCount,
				null, null);
		// Promise
		final APromise<TileData> promise = new APromise<TileData>();
		// The image that we read
		final OIFTileImage tileImageCopy = this;
		// Read the tile headers
		FileRange headerRange = imageRecord.getTileRecordDataRange(
				reader.getFileRecord(), tileX, tileY, tileCount);
		APromise<byte[]> promiseHeader = FileSystem.readFilePartAsync(
				reader.getFileName(), headerRange.getOffset(),
				headerRange.getSize());
		// The data read can start only after the headers arrive, because its location and size
		// come from them. The returned promise is resolved only inside that second read, and
		// rejected when either read fails.
		promiseHeader.then(new APromise.Fulfill<byte[], byte[]>() {
			@Override
			public byte[] fulfilled(byte[] headerData) throws Exception {
				// Set the header data
				data.setHeaderData(headerData);
				FileBuffer headerFileBuffer = new FileBuffer(headerData, 0);
				Message.print("OIFTileImage", "Read " + headerData.length
						+ " bytes of tile header data");
				// Read the tile data (from all the tiles)
				long dataLocation = 0;
				int dataSize = 0;
				TileRecord tileRecord = new TileRecord(0, 0, 0, 0);
				for (int tileIndex = 0; tileIndex < tileCount; ++tileIndex) {
					TileRecord.read2(tileImageCopy.reader.getFileRecord(),
							headerFileBuffer, tileRecord);
					if (tileIndex == 0) {
						dataLocation = tileRecord.getDataLocation();
					}
					dataSize += tileRecord.getDataSize();
				}
				// Perform the actual data reading
				tileImageCopy.doReadTileData(dataLocation, dataSize, data, promise);
				return headerData;
			}
		}, null).then(null, rejecting(promise));
		return promise;
	}

	// Read tile information into an XML document, returned as a promise
	public final APromise<Object> readTileInfoAsync(int tileX, int tileY)
			throws Exception {
		// The header read below is synchronous; only the finished document is wrapped in a
		// promise.
		Document document = XMLDocuments.newDocument();
		Element docElement = XMLDocuments.appendElement(document, "TileInfo",
				null);
		Message.print("OIFTileImage", "Reading tile info at (" + tileX
				+ "," + tileY + ") of level " + imageIndex);
		FileRange headerRange = imageRecord.getTileRecordDataRange(
				reader.getFileRecord(), tileX, tileY, 1);
		byte[] headerData = FileSystem.readFilePart(reader.getFileName(),
				headerRange.getOffset(), headerRange.getSize());
		FileBuffer headerFileBuffer = new FileBuffer(headerData, 0);
		Message.print("OIFTileImage", "Read " + headerData.length
				+ " bytes of tile header data");
		// A single fresh record is enough because exactly one tile header was read.
		TileRecord tileRecord = TileRecord.read1(reader.getFileRecord(),
				headerFileBuffer);
		int compressionType = tileRecord.getCompressionType();
		long compressionInfo = tileRecord.getCompressionInfo();
		int levelCount = reader.getFileRecord().getImageRecordCount();
		XMLDocuments.appendElement(docElement, "level", "" + imageIndex);
		XMLDocuments.appendElement(docElement, "tileX", "" + tileX);
		XMLDocuments.appendElement(docElement, "tileY", "" + tileY);
		XMLDocuments.appendElement(docElement, "compressionType", ""
				+ compressionType);
		// Codes 1 to 6 each get a name; any other code is reported only as its number.
		if (compressionType == 1) {
			XMLDocuments.appendElement(docElement, "compressionName",
					"uncompressed");
		}
		if (compressionType == 2) {
			XMLDocuments.appendElement(docElement, "compressionName",
					"singleColor");
		}
		if (compressionType == 3) {
			XMLDocuments.appendElement(docElement, "compressionName", "jpg");
		}
		if (compressionType == 4) {
			XMLDocuments.appendElement(docElement, "compressionName", "lzw");
		}
		if (compressionType == 5) {
			XMLDocuments.appendElement(docElement, "compressionName", "zlib");
		}
		if (compressionType == 6) {
			XMLDocuments.appendElement(docElement, "compressionName", "png");
		}
		XMLDocuments.appendElement(docElement, "compressionInfo", ""
				+ compressionInfo);
		// Additional info for PNG tiles with min/max raster values
		if (compressionType == 6
				&& compressionInfo != 0) {
			float[] minMaxInfo = TileRecord
					.decodeRGBRasterMinMaxInfo(compressionInfo);
			XMLDocuments.appendElement(docElement, "rasterValueMin", ""
					+ minMaxInfo[0]);
			XMLDocuments.appendElement(docElement, "rasterValueMax", ""
					+ minMaxInfo[1]);
		}
		// If this is the last level, return additional information
		if (imageIndex == levelCount - 1 && tileX == 0 && tileY == 0) {
			XMLDocuments.appendElement(docElement, "levelCount", "" + levelCount);
			for (int levelIndex = 0; levelIndex < levelCount; ++levelIndex) {
				TiledImage tiledImage = reader.getTiledImage(levelIndex);
				XMLDocuments.appendElement(docElement,
						"imageWidth" + levelIndex, "" + tiledImage.getWidth());
				XMLDocuments.appendElement(docElement,
						"imageHeight" + levelIndex, ""
								+ tiledImage.getHeight());
				XMLDocuments.appendElement(docElement, "tileWidth" + levelIndex,
						"" + tiledImage.getTileWidth());
				XMLDocuments.appendElement(docElement, "tileHeight"
						+ levelIndex, "" + tiledImage.getTileHeight());
				XMLDocuments.appendElement(docElement,
						"tileCountX" + levelIndex, ""
								+ tiledImage.getTileCountX());
				XMLDocuments.appendElement(docElement,
						"tileCountY" + levelIndex, ""
								+ tiledImage.getTileCountY());
				XMLDocuments.appendElement(docElement,
						"gridOffsetX" + levelIndex, ""
								+ tiledImage.getTileGridOffset().x);
				XMLDocuments.appendElement(docElement,
						"gridOffsetY" + levelIndex, ""
								+ tiledImage.getTileGridOffset().y);
				XMLDocuments.appendElement(docElement,
						"pixelSizeScale" + levelIndex, ""
								+ tiledImage.getPixelSizeScale());
				// The six transform fields are skipped when getGeoTransform returns null, as it
				// always does for this class.
				AffineTransform geoTransform = tiledImage.getGeoTransform();
				if (geoTransform != null) {
					XMLDocuments
							.appendElement(docElement,
									"transformScaleX" + levelIndex, ""
											+ geoTransform.getScaleX());
					XMLDocuments
							.appendElement(docElement,
									"transformShearX" + levelIndex, ""
											+ geoTransform.getShearX());
					XMLDocuments.appendElement(docElement,
							"transformTranslateX" + levelIndex, ""
									+ geoTransform.getTranslateX());
					XMLDocuments
							.appendElement(docElement,
									"transformShearY" + levelIndex, ""
											+ geoTransform.getShearY());
					XMLDocuments
							.appendElement(docElement,
									"transformScaleY" + levelIndex, ""
											+ geoTransform.getScaleY());
					XMLDocuments.appendElement(docElement,
							"transformTranslateY" + levelIndex, ""
									+ geoTransform.getTranslateY());
				}
			}
		}
		// Return the document
		return APromise.promise(document);
	}

	/**
	 * tileIndex counts within the run held by data, not within the level. Returns null unless that
	 * tile is PNG with non-zero compression info that decodes; otherwise it returns the min and
	 * max widened from float to double.
	 */
	public final double[] getMinMaxRasterSample (TileData data, int tileIndex)
	{
		// Check index validity
		if(tileIndex < 0 || tileIndex >= data.getTileCount())
			throw new RuntimeException("OIFTileImage : Invalid tile index "+tileIndex+" for tile count "+data.getTileCount());
		// Find the tile header
		TileRecord.getSize(reader.getFileRecord());
		FileBuffer headerFileBuffer = new FileBuffer(data.getHeaderData(), 0);
		TileRecord tileRecord = new TileRecord(0, 0, 0, 0);
		// Headers have to be read in order from the start of the run, because each read2 call
		// takes the next one; index 2 reads three headers and inspects the third.
		for (int tileIndex2 = 0; tileIndex2 < tileIndex+1; ++tileIndex2) {
			TileRecord.read2(reader.getFileRecord(), headerFileBuffer, tileRecord);
			tileRecord.getDataSize();
			if(tileIndex2 == tileIndex)
			{
				int compressionType = tileRecord.getCompressionType();
				long compressionInfo = tileRecord.getCompressionInfo();
				// A compare result of 0 means the compression info is zero, which carries no
				// min/max.
				if(compressionType != 6 || Numbers.compareLong(compressionInfo, 0L) == 0)
				{
					return null;
				}
				float[] minMaxRasterValues = TileRecord.decodeRGBRasterMinMaxInfo(compressionInfo);
				if(minMaxRasterValues == null)
				{
					return null;
				}
				double[] minMaxRasterValues2 = new double[2];
				minMaxRasterValues2[0] = minMaxRasterValues[0];
				minMaxRasterValues2[1] = minMaxRasterValues[1];
				return minMaxRasterValues2;
			}
		}
		return null;
	}
}
