package com.torvibex.toolx.image.ext.oif.compression;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.image.BufferedImageFactory;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.util.FastPixelGrabber;
import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.toolx.image.ext.oif.OIFWriteOptions;
import com.torvibex.toolx.image.ext.oif.model.FileRecord;
import com.torvibex.toolx.image.ext.oif.model.ImageRecord;
import com.torvibex.toolx.image.ext.oif.model.TileRecord;

import java.awt.image.BufferedImage;
import java.util.Properties;

/**
 * Lossy special 8-bits per channel (24-bits per pixel) compression.<br>
 * The lossy compression is performed only if
 * <code>OIFWriteOptions#isLossyAllowed()</code>
 * is true. The compression quality level is taken from
 * <code>OIFWriteOptions#getLossyQuality()</code>, and may be
 * overridden by the "JPEGQuality" property.
 */
public final class JPEGCompressed implements Compression {

	/**
	 * Compression type number.
	 */
	public static final int TYPE = 3;



	/**
	 * Codec statistics.
	 */
	private Statistics statistics;

	/**
	 * Per-thread output stream reused between compressions.
	 */
	private ThreadLocal<ArrayOutputStream> streamCache;



	/**
	 * Constructor.<br>
	 * Create a new JPEG compression coder.
	 */
	public JPEGCompressed() {
		this.statistics = new Statistics();
		// Streams are kept per thread, so concurrent compress calls on one instance never share a
		// buffer.
		this.streamCache = new ThreadLocal<ArrayOutputStream>();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final int getCompressionType() {
		return TYPE;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean usesCompressionInfo(int type) {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final Statistics getStatistics() {
		return this.statistics;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final CompressionRecord compress(OIFWriteOptions wrOptions, Properties properties, FileRecord fileRecord, ImageRecord imageRecord,
			int[] pixels, int width, int height, int bestCompressionSize) throws Exception {

		// The returned record wraps this cached stream, so its bytes stay valid only until the
		// next compress call of this coder on the same thread.
		ArrayOutputStream os = streamCache.get();

		if (os == null) {
			os = new ArrayOutputStream();

			streamCache.set(os);
		} else {
			os.reset();
		}

		// Check bpp
		int bpp = fileRecord.getBitsPerPixel();

		// The bpp comes from the file record. A failed record makes the manager move on to the
		// next coder.
		if (bpp != 24) {// Do lossy compression only if bpp = 24
			return new CompressionRecord();
		}

		// Check that lossy compression is allowed
		if (!wrOptions.isLossyAllowed()) {
			return new CompressionRecord();
		}



		// Any lossy level other than 0, 1 or 2 keeps this default.
		float quality = 0.8f; // Default quality


		// Level 0 gives the highest quality, 0.9; level 1 gives 0.8; and level 2 gives 0.6.
		int level = wrOptions.getLossyQuality();

		// Get lossy compression level
		if (level == 2) {
			quality = .6f;
		} else if (level == 1) {
			quality = .8f;
		} else if (level == 0) {
			quality = .9f;
		}



		// Get a deeper quality level from properties
		String jpegQuality = Strings.getProperty(properties, "JPEGQuality", null);

		// The property is a percentage in (10, 100]; for example, "75" gives 0.75. Values at or
		// below 10 or above 100 are ignored.
		if ((jpegQuality != null) && (Numbers.getDouble(jpegQuality, 0.0) > 10.0 && Numbers.getDouble(jpegQuality, 0.0) <= 100.0)) {
			quality = (float) (Numbers.getDouble(jpegQuality, 0.0) / 100.0);
		}



		BufferedImage image = BufferedImageFactory.createRGBInt(width, height, pixels, false);

		ImageUtil.encodeJPEG(image, quality, os);

		// Compression info is always 0. bestCompressionSize is not used, so the whole tile is
		// always encoded.
		return new CompressionRecord(TYPE, 0, os);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void decompress(RandomItemInput input, FileRecord fileRecord, ImageRecord imageRecord,
			int tileX, int tileY, TileRecord record, int x, int y, int width, int height, int[] buffer, int offsetX, int offsetY) throws Exception {

		long offset = record.getDataLocation();
		int size = record.getDataSize();
		// Exactly the recorded data size is read from the tile data location.
		byte[] streamBuffer = input.readPart(offset, size, "JPG tile").toByteArray();

		BufferedImage image = ImageUtil.decodeJPEG(streamBuffer, 0, size);
		int imageWidth = imageRecord.getTileWidthAtXY(tileX, tileY);
		int imageHeight = imageRecord.getTileHeightAtXY(tileX, tileY);

		// A decoded size other than the tile size at (tileX, tileY) is rejected before any pixel
		// is copied.
		if ((image.getWidth() != imageWidth) || (image.getHeight() != imageHeight)) {
			throw new RuntimeException("JPEGCompressed : Decompressed image has size ("+image.getWidth()+","+image.getHeight()+"), expected ("+imageWidth+","+imageHeight+")");
		}

		FastPixelGrabber.getRGB(image, x, y, width, height, buffer, offsetX, offsetY);
	}



	/**
	 * {@inheritDoc}
	 */
	@Override
	public final CompressionRecord compressRaster(OIFWriteOptions wrOptions, Properties properties, FileRecord fileRecord, ImageRecord imageRecord,
			ImageSampleModel sampleModel, ImageSampleRaster sampleArrays, int bestCompressionSize) throws Exception {

		// Raster compression is not supported by this coder
		return new CompressionRecord();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void decompressRaster(RandomItemInput input, FileRecord fileRecord, ImageRecord imageRecord,
			int tileX, int tileY, TileRecord tileRecord, int x, int y, int width, int height, ImageSampleModel sampleModel,
			ImageSampleRaster samples, RasterCursor buffer) throws Exception {

		// Raster tiles written by the compression manager never use this type, because the raster
		// coders exclude JPEG.
		throw new RuntimeException("JPEGCompressed : JPEG raster compression not implemented");
	}
}
