package com.torvibex.toolx.image.ext.oif.compression;

import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.toolx.image.ext.oif.OIFWriteOptions;
import com.torvibex.toolx.image.ext.oif.model.FileRecord;
import com.torvibex.toolx.image.ext.oif.model.ImageRecord;
import com.torvibex.toolx.image.ext.oif.model.TileRecord;

import java.util.Properties;

/**
 * This interface defines a codec for some type of compression.
 */
public interface Compression {

	/**
	 * @return Compression type id.
	 */
	public int getCompressionType();

	/**
	 * @param type Compression type id.
	 * @return Whether the given compression type uses
	 *   compression info to save additional pre-tile data.
	 */
	public boolean usesCompressionInfo(int type);

	/**
	 * @return Statistics on image tile compression.
	 */
	public Statistics getStatistics();



	/**
	 * Compress an image tile.
	 * 
	 * @param wrOptions Write options.
	 * @param properties Additional properties.
	 * @param fileRecord File record.
	 * @param imageRecord Image record.
	 * @param pixels Tile pixels to compress.
	 * @param width Tile width.
	 * @param height Tile height.
	 * @param bestCompressionSize Best compression size already found before. If is a positive value, compression
	 *   implementations may use this value to ignore the current compression trial if it's copied data size is
	 *   greater than the provided record, in order to reduce computation time. If is setted to a negative value
	 *   the compression trial will be performed normally.
	 * @return Compression record.
	 * @throws Exception On error.
	 */
	public CompressionRecord compress(OIFWriteOptions wrOptions, Properties properties, FileRecord fileRecord, ImageRecord imageRecord,
			int[] pixels, int width, int height, int bestCompressionSize) throws Exception;

	/**
	 * Decompress an image tile.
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
	 * @param buffer Decompressed image pixels.
	 * @param offsetX Tile relative x-offset where to write data start.
	 * @param offsetY Tile relative y-offset where to write data start.
	 * @throws Exception On tile decompression error.
	 */
	public void decompress(RandomItemInput input, FileRecord fileRecord, ImageRecord imageRecord,
			int tileX, int tileY, TileRecord tileRecord, int x, int y, int width, int height, int[] buffer, int offsetX, int offsetY) throws Exception;



	/**
	 * Compress an image tile (using a raster output).
	 * 
	 * @param wrOptions Write options.
	 * @param properties Additional properties.
	 * @param fileRecord File record.
	 * @param imageRecord Image record.
	 * @param sampleModel Raster model.
	 * @param sampleArrays Tile sample arrays to compress.
	 * @param bestCompressionSize Best compression size already found before. If is a positive value, compression
	 *   implementations may use this value to ignore the current compression trial if it's copied data size is
	 *   greater than the provided record, in order to reduce computation time. If is setted to a negative value
	 *   the compression trial will be performed normally.
	 * @return Compression record.
	 * @throws Exception On error.
	 */
	public CompressionRecord compressRaster(OIFWriteOptions wrOptions, Properties properties, FileRecord fileRecord, ImageRecord imageRecord,
			ImageSampleModel sampleModel, ImageSampleRaster sampleArrays, int bestCompressionSize) throws Exception;

	/**
	 * Decompress an image tile (using a raster output).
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
	public void decompressRaster(RandomItemInput input, FileRecord fileRecord, ImageRecord imageRecord,
			int tileX, int tileY, TileRecord tileRecord, int x, int y, int width, int height, ImageSampleModel sampleModel,
			ImageSampleRaster samples, RasterCursor buffer) throws Exception;
}
