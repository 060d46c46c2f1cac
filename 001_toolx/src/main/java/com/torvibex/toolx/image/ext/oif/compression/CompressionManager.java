package com.torvibex.toolx.image.ext.oif.compression;

import com.torvibex.tool.Strings;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.tool.message.Message;
import com.torvibex.toolx.image.ext.oif.OIFWriteOptions;
import com.torvibex.toolx.image.ext.oif.model.FileRecord;
import com.torvibex.toolx.image.ext.oif.model.ImageRecord;
import com.torvibex.toolx.image.ext.oif.model.TileRecord;
import com.torvibex.toolx.image.ext.oif.model.TileRecordData;

import java.io.OutputStream;
import java.util.Properties;

/**
 * Manages tiles data compression.
 */
public final class CompressionManager {

	/**
	 * @param type Compression type.
	 * @return Compression codec object.
	 */
	public static Compression getCodec(int type) {
		// Maps stored type ids to new codec instances: 1 uncompressed, 2 uniform, 3 JPEG, 4 map, 5
		// ZLIB, 6 PNG. Any other id gives null, so callers must check the result.
		if (type == JPEGCompressed.TYPE) {
			return new JPEGCompressed();
		}

		if (type == 4) {
			return new MapCompressed();
		}

		if (type == 6) {
			return new PNGCompressed();
		}

		if (type == 1) {
			return new Uncompressed();
		}

		if (type == 2) {
			return new Uniform();
		}

		if (type == 5) {
			return new ZLIBCompressed();
		}

		return null;
	}



	/**
	 * Default coders, used when no lossy compression applies.
	 */
	private Compression[] defaultCoders;

	/**
	 * Default coders used when lossy compression is allowed
	 * on 24 bits per pixel images.
	 */
	private Compression[] lossyCoders;

	/**
	 * Default coders to be used when compressing raster images.
	 */
	private Compression[] rasterCoders;

	/**
	 * All available coders.
	 */
	private Compression[] allCoders;

	/**
	 * Constructor.<br>
	 * Create a new compression manager.
	 */
	public CompressionManager() {

		// Each array is tried in order and equal sizes keep the earlier coder, so Uniform comes
		// first: a zero-size result from it ends the search. These instances live as long as the
		// manager, so their statistics add up across tiles.
		defaultCoders = new Compression[]{ new Uniform(), new ZLIBCompressed() };
		lossyCoders = new Compression[]{ new Uniform(), new JPEGCompressed() };
		rasterCoders = new Compression[]{ new Uniform(), new ZLIBCompressed(), new Uncompressed() };

		// Decoding searches this array by type id, so every type that a coder can write must have
		// an instance here.
		allCoders = new Compression[]{ new Uniform(), new MapCompressed(), new ZLIBCompressed(), new JPEGCompressed(), new PNGCompressed(), new Uncompressed() };
	}

	/**
	 * Select the perfect coders to be used with
	 * the given parameters.
	 * 
	 * @param sampleModel Sample model.
	 * @param bpp 24 or 32 bits per pixel value.
	 * @param options Write options.
	 * @return Coders to be used with the given
	 *   parameters.
	 */
	private Compression[] selectCoders(ImageSampleModel sampleModel, int bpp, OIFWriteOptions options) {
		// Coders from the write options take precedence over both the raster choice and the
		// bpp-based choice.
		if (options.getAllowedCoders() != null) {// Use allowed coders
			return options.getAllowedCoders();
		} else if (FileRecord.isTypeRaster(sampleModel)) {// Use raster coders
			return rasterCoders;
		}

		// Use standard default coders

		boolean lossyMode = (bpp == 24) && options.isLossyAllowed();

		// JPEG coders are used only at 24 bpp and when lossy output is allowed; 32 bpp images
		// always get the default lossless coders.
		if (lossyMode) {
			return lossyCoders;
		}

		return defaultCoders;
	}

	/**
	 * Reset the statistics of this compression
	 * manager.<br>
	 * Note that according to the compression
	 * coders array used with the given file
	 * parameters, this manager may not have
	 * used all its compression coders, so the
	 * statistics of some coders may not have
	 * to be reseted.
	 *
	 * @param sampleModel Sample model.
	 * @param bpp 24 or 32 bits per pixel value.
	 * @param options Write options.
	 */
	public final void resetStatistics(ImageSampleModel sampleModel, int bpp, OIFWriteOptions options) {
		// This must be called with the same parameters used for compression, or the statistics of
		// other coders are reset.
		Compression[] coders = selectCoders(sampleModel, bpp, options);

		for (int i = 0; i < coders.length; i++) {
			coders[i].getStatistics().reset();
		}
	}

	/**
	 * Print the statistics of this compression manager.<br>
	 * Note that according to the compression
	 * coders array used with the given file
	 * parameters, this manager may not have
	 * used all its compression coders, so statistics
	 * of some coders may not have been updated.
	 *
	 * @param sampleModel Sample model.
	 * @param bpp 24 or 32 bits per pixel value.
	 * @param options Write options.
	 */
	public final void printStatistics(ImageSampleModel sampleModel, int bpp, OIFWriteOptions options) {
		// The same parameters as for compression are needed to print the coders that were actually
		// used.
		Compression[] coders = selectCoders(sampleModel, bpp, options);

		String header;

		for (int i = 0; i < coders.length; i++) {
			header = "Coder '" + Strings.getClassName(coders[i]) + "' :";

			Message.print("CompressionManager", header);

			coders[i].getStatistics().print(bpp);
		}
	}

	/**
	 * Compress the data of an image tile and return the compression
	 * encoder that has obtained the best compression score.
	 * 
	 * @param wrOptions Write options.
	 * @param properties Additional properties.
	 * @param fileRecord File record.
	 * @param imageRecord Image record.
	 * @param pixels Tile pixels to compress.
	 * @param width Tile width.
	 * @param height Tile height.
	 * @param bpp 24 or 32 bits per pixel value.
	 * @return Compression record, having the best compression
	 *   ratio of all compression methods tested.
	 * @throws Exception On error.
	 */
	private CompressionRecord compressTile(OIFWriteOptions wrOptions, Properties properties, FileRecord fileRecord, ImageRecord imageRecord,
			int[] pixels, int width, int height, int bpp) throws Exception {

		CompressionRecord record;
		CompressionRecord bestRecord = null;

		int bestCompression = -1;

		Compression[] coders = selectCoders(null, bpp, wrOptions);

		for (int i = 0; i < coders.length; i++) {

			try {
				// Compress tile data
				int bestCompressionSize = ((bestRecord == null) ? -1 : bestRecord.getCompressionDataSize());

				// The first coder gets -1 and runs a full trial. Later coders get the current best
				// size, so they may give up early on larger output.
				record = coders[i].compress(wrOptions, properties, fileRecord, imageRecord, pixels, width, height, bestCompressionSize);

				// A failed record reports a data size of 0, so it must be filtered out here or it
				// would always win.
				if (!record.hasFailed()) {
					// Keep the best record
					if ((bestRecord == null) || (record.getCompressionDataSize() < bestRecord.getCompressionDataSize())) {
						// Only a strictly smaller size replaces the best one, so on equal sizes
						// the earlier coder in the array is kept.
						bestRecord = record;
						bestCompression = i;

						if (bestRecord.getCompressionDataSize() == 0) {// No compression data size : This is the best case
							break;
						}
					}
				}

			} catch (Exception e) {// On compression error, ignore this coder and log error
				// A coder that throws is only dropped from this trial. If every coder fails or
				// throws, null is returned and the caller raises an error.
				Message.printError("CompressionManager", e, "Error while compressing tile data");
			}
		}

		if (bestCompression >= 0) {
			// Statistics count only the winning coder, with the tile pixel count and its output
			// size; for example, a 256 x 256 tile adds 65536 pixels.
			coders[bestCompression].getStatistics().add(width * height, bestRecord.getCompressionDataSize());
		}

		return bestRecord;
	}

	/**
	 * Compress the data of an image tile.
	 * 
	 * @param wrOptions Write options.
	 * @param properties Additional properties.
	 * @param os Byte array output stream to write
	 *   the compressed data to.
	 * @param fileRecord File record.
	 * @param imageRecord Image record.
	 * @param tileX Tile x-index.
	 * @param tileY Tile y-index.
	 * @param record Empty tile record to fill.
	 * @param pixels Pixels data.
	 * @param width Tile width.
	 * @param height Tile height.
	 * @param bpp 24 or 32 bits per pixel value.
	 * @throws Exception On compression error.
	 */
	public final void compress(OIFWriteOptions wrOptions, Properties properties, OutputStream os, FileRecord fileRecord, ImageRecord imageRecord,
			int tileX, int tileY, TileRecord record, int[] pixels, int width, int height, int bpp) throws Exception {

		CompressionRecord compressionRecord = compressTile(wrOptions, properties, fileRecord, imageRecord, pixels, width, height, bpp);

		if (compressionRecord == null) {
			throw new RuntimeException("CompressionManager : Found no compressor for tile ("+tileX+","+tileY+")");
		}

		// Fill the record with compression info
		int type = compressionRecord.getCompressionType();
		long compressionInfo = compressionRecord.getCompressionInfo();

		record.setCompressionType(type);
		record.setCompressionInfo(compressionInfo);

		// Write compressed data to output stream
		int dataSize = compressionRecord.getCompressionDataSize();

		// The data size is recorded even when it is zero. In that case nothing is written, and the
		// tile is rebuilt from its type and compression info alone.
		record.setDataSize(dataSize);

		if (dataSize > 0) {
			// The backing array may be longer than the data, so only dataSize bytes are written.
			os.write(compressionRecord.getCompressionData().getArray(), 0, dataSize);
		}
	}

	/**
	 * Compress the data of an image tile.
	 * 
	 * @param tileX Tile x-index.
	 * @param tileY Tile y-index.
	 * @param params Outside objects used to compress the tile.
	 * @param pixels Tile pixels.
	 * @param width Tile width.
	 * @param height Tile height.
	 * @param tile Empty tile to fill, except tile data location.
	 * @param os Output stream.
	 * @throws Exception On compressing error.
	 */
	public final void compress(int tileX, int tileY, Object[] params, int[] pixels, int width, int height, TileRecord tile, OutputStream os) throws Exception {
		// Expected params layout: 0 write options, 1 properties, 2 file record, 3 image record, 4
		// bpp as an Integer. Index 5, the sample model, is read only by the raster path.
		int bpp = ((Integer) params[4]).intValue();

		compress((OIFWriteOptions) params[0], (Properties) params[1], os, (FileRecord) params[2], (ImageRecord) params[3], tileX, tileY, tile, pixels, width, height, bpp);
	}

	/**
	 * Compress the data of a special object containing input data to compress,
	 * and tile parameters.
	 * 
	 * @param params Outside objects used to compress the tile.
	 * @param data Data.
	 * @throws Exception On compressing error.
	 */
	public final void compress(Object[] params, TileRecordData data) throws Exception {
		// This placeholder record starts with zero values. Compression fills in the type, info and
		// size, while the data location is left to the caller.
		TileRecord tile = new TileRecord(0L, 0, 0, 0L);
		// The stream starts empty, and the first bulk write sizes it to the data size plus 100
		// bytes. The full backing array is handed over, so 500 data bytes sit in a 600-byte array,
		// and readers must rely on the tile data size. A zero-size tile gives an empty array.
		ArrayOutputStream os = new ArrayOutputStream(0);

		int tileX = data.getTileX();
		int tileY = data.getTileY();
		int[] pixels = data.getImageData();
		int width = data.getWidth();
		int height = data.getHeight();

		// Compress the tile pixels data
		compress(tileX, tileY, params, pixels, width, height, tile, os);

		// Save compressed data to special structure
		data.setRecord(tile, os.getArray());
	}

	/**
	 * Compress the data of an image tile and return the compression
	 * encoder that has obtained the best compression score.<br>
	 * This method won't select a JPEG compression.
	 * 
	 * @param wrOptions Write options.
	 * @param properties Additional properties.
	 * @param fileRecord File record.
	 * @param imageRecord Image record.
	 * @param sampleModel Tile sample model.
	 * @param sampleArrays Tile sample arrays to compress.
	 * @return Compression record, having the best compression
	 *   ratio of all compression methods tested.
	 * @throws Exception On error.
	 */
	private CompressionRecord compressRasterTile(OIFWriteOptions wrOptions, Properties properties, FileRecord fileRecord, ImageRecord imageRecord,
			ImageSampleModel sampleModel, ImageSampleRaster sampleArrays) throws Exception {

		CompressionRecord record;
		CompressionRecord bestRecord = null;

		int bestCompression = -1;

		// Raster tiles always use the raster coders and ignore the allowed coders and the lossy
		// option, so JPEG is never picked here. By contrast, resetStatistics and printStatistics
		// pick allowed coders first when they are set.
		Compression[] coders = this.rasterCoders;

		for (int i = 0; i < coders.length; i++) {
			try {
				// Compress tile data
				int bestCompressionSize = ((bestRecord == null) ? -1 : bestRecord.getCompressionDataSize());

				// This uses the same early-exit hint as pixel tiles, with -1 for the first coder.
				record = coders[i].compressRaster(wrOptions, properties, fileRecord, imageRecord, sampleModel, sampleArrays, bestCompressionSize);

				// Failed records report size 0 and must be skipped before sizes are compared.
				if (!record.hasFailed()) {
					// Keep the best record
					if ((bestRecord == null) || (record.getCompressionDataSize() < bestRecord.getCompressionDataSize())) {
						bestRecord = record;
						bestCompression = i;

						if (bestRecord.getCompressionDataSize() == 0) {// No compression data size : This is the best case
							break;
						}
					}
				}

			} catch (Exception e) {// On compression error, ignore this coder and log error
				// Errors are logged and the coder is skipped; null comes back when no coder
				// succeeded.
				Message.printError("CompressionManager", e, "Error while compressing tile data");
			}
		}

		if (bestCompression >= 0) {
			// The pixel count is taken from the sample raster, since this path receives no tile
			// dimensions.
			coders[bestCompression].getStatistics().add(sampleArrays.getWidth() * sampleArrays.getHeight(), bestRecord.getCompressionDataSize());
		}

		return bestRecord;
	}

	/**
	 * Compress the data of an image tile (in a raster compression context).
	 * 
	 * @param wrOptions Write options.
	 * @param properties Additional properties.
	 * @param os Byte array output stream to write
	 *   the compressed data to.
	 * @param fileRecord File record.
	 * @param imageRecord Image record.
	 * @param tileX Tile x-index.
	 * @param tileY Tile y-index.
	 * @param record Empty tile record to fill.
	 * @param sampleModel Tile sample model.
	 * @param sampleArrays Sample arrays.
	 * @throws Exception On compression error.
	 */
	public final void compressRaster(OIFWriteOptions wrOptions, Properties properties, OutputStream os, FileRecord fileRecord, ImageRecord imageRecord,
			int tileX, int tileY, TileRecord record, ImageSampleModel sampleModel, ImageSampleRaster sampleArrays) throws Exception {

		CompressionRecord compressionRecord = compressRasterTile(wrOptions, properties, fileRecord, imageRecord, sampleModel, sampleArrays);

		if (compressionRecord == null) {
			throw new RuntimeException("CompressionManager : Found no compressor for tile ("+tileX+","+tileY+")");
		}

		// Fill the record with compression info
		int type = compressionRecord.getCompressionType();
		long compressionInfo = compressionRecord.getCompressionInfo();

		record.setCompressionType(type);
		record.setCompressionInfo(compressionInfo);

		// Write compressed data to output stream
		int dataSize = compressionRecord.getCompressionDataSize();

		record.setDataSize(dataSize);

		// Nothing is written for zero-size data, and only dataSize bytes of the possibly longer
		// array are copied.
		if (dataSize > 0) {
			os.write(compressionRecord.getCompressionData().getArray(), 0, dataSize);
		}
	}

	/**
	 * Compress the data of an image tile (in a raster compression context).
	 * 
	 * @param tileX Tile x-index.
	 * @param tileY Tile y-index.
	 * @param params Outside objects used to compress the tile.
	 * @param sampleArrays Tile sample arrays.
	 * @param tile Empty tile to fill, except tile data location.
	 * @param os Output stream.
	 * @throws Exception On compressing error.
	 */
	public final void compressRaster(int tileX, int tileY, Object[] params, ImageSampleRaster sampleArrays,
			TileRecord tile, OutputStream os) throws Exception {

		// Params 0 to 3 and 5 are read here; index 4, the bpp, is not used by the raster path.
		OIFWriteOptions wrOptions = (OIFWriteOptions) params[0];
		Properties properties = (Properties) params[1];

		FileRecord fileRecord = (FileRecord) params[2];
		ImageRecord imageRecord = (ImageRecord) params[3];

		ImageSampleModel sampleModel = (ImageSampleModel) params[5];

		compressRaster(wrOptions, properties, os, fileRecord, imageRecord, tileX, tileY, tile, sampleModel, sampleArrays);
	}

	/**
	 * Compress the data of a special object containing input data to compress,
	 * and tile parameters (in a raster compression context).
	 * 
	 * @param params Outside objects used to compress the tile.
	 * @param data Data.
	 * @throws Exception On compressing error.
	 */
	public final void compressRaster(Object[] params, TileRecordData data) throws Exception {
		// This uses the same placeholder record and zero-capacity stream as the pixel path, so the
		// handed-over array may be longer than the tile data size.
		TileRecord tile = new TileRecord(0L, 0, 0, 0L);
		ArrayOutputStream os = new ArrayOutputStream(0);

		int tileX = data.getTileX();
		int tileY = data.getTileY();
		ImageSampleRaster sampleArrays = data.getRasterData();

		// Compress the tile sample data
		compressRaster(tileX, tileY, params, sampleArrays, tile, os);

		// Save compressed data to special structure
		data.setRecord(tile, os.getArray());
	}

	/**
	 * Decompress the data of an image tile.
	 * 
	 * @param input Input to decompress tile data
	 *   from.
	 * @param fileRecord File record.
	 * @param imageRecord Image record.
	 * @param tileX Tile x-index.
	 * @param tileY Tile y-index.
	 * @param record Tile record.
	 * @param x Absolute ROI offset x-position.
	 * @param y Absolute ROI offset y-position.
	 * @param width Selection width.
	 * @param height Selection height.
	 * @param buffer Decompressed image pixels.
	 * @param offsetX Tile relative x-offset where to write data start.
	 * @param offsetY Tile relative y-offset where to write data start.
	 * @throws Exception On tile decompression error.
	 */
	public final void decompress(RandomItemInput input, FileRecord fileRecord, ImageRecord imageRecord,
			int tileX, int tileY, TileRecord record, int x, int y, int width, int height, int[] buffer, int offsetX, int offsetY) throws Exception {

		int type = record.getCompressionType();

		// The first coder with a matching type id decodes the tile; an unknown id ends in an
		// exception instead of leaving the buffer untouched.
		for (int i = 0; i < allCoders.length; i++) {
			if (allCoders[i].getCompressionType() == type) {
				allCoders[i].decompress(input, fileRecord, imageRecord, tileX, tileY, record, x, y, width, height, buffer, offsetX, offsetY);

				return;
			}
		}

		throw new RuntimeException("CompressionManager : Unsupported compression type " + type);
	}

	/**
	 * Decompress the data of an image tile (using a raster output).
	 * 
	 * @param input Input to decompress tile data
	 *   from.
	 * @param fileRecord File record.
	 * @param imageRecord Image record.
	 * @param tileX Tile x-index.
	 * @param tileY Tile y-index.
	 * @param tileRecord Tile record.
	 * @param x Absolute ROI offset x-position.
	 * @param y Absolute ROI offset y-position.
	 * @param width Selection width.
	 * @param height Selection height.
	 * @param sampleModel Raster model.
	 * @param samples Decompressed image samples.
	 * @param buffer Raster cursor.
	 * @throws Exception On tile decompression error.
	 */
	public final void decompressRaster(RandomItemInput input, FileRecord fileRecord, ImageRecord imageRecord,
			int tileX, int tileY, TileRecord tileRecord, int x, int y, int width, int height, ImageSampleModel sampleModel,
			ImageSampleRaster samples, RasterCursor buffer) throws Exception {

		int type = tileRecord.getCompressionType();

		// This is the same lookup as for pixel decoding; the matching coder may itself throw if it
		// has no raster decoding.
		for (int i = 0; i < allCoders.length; i++) {
			if (allCoders[i].getCompressionType() == type) {
				allCoders[i].decompressRaster(input, fileRecord, imageRecord, tileX, tileY, tileRecord, x, y, width, height, sampleModel, samples, buffer);

				return;
			}
		}

		throw new RuntimeException("CompressionManager : Unsupported compression type " + type);
	}
}
