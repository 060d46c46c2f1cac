package com.torvibex.toolx.image.ext.oif.compression;

import com.torvibex.tool.Streams;
import com.torvibex.tool.bitsource.DefaultBitSource;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.tool.mapcompression.CompressorStream;
import com.torvibex.tool.mapcompression.DecompressorStream;
import com.torvibex.toolx.image.ext.oif.OIFWriteOptions;
import com.torvibex.toolx.image.ext.oif.model.FileRecord;
import com.torvibex.toolx.image.ext.oif.model.ImageRecord;
import com.torvibex.toolx.image.ext.oif.model.TileRecord;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Map compression.
 *
 *
 * Compression tile data.
 *
 *
 * data = bytes in raster format
 *
 *
 * For pixel size 32 each pixel takes 4 bytes (ARGB), for pixel
 * size 24 3 bytes (RGB) and for pixel size 8 one gray byte.
 *
 * For pixel size 1 bytes contain bits as follows:
 *
 *   data[i] = bits 7-0 of byte i
 *
 *   Value 0 is represented by color map entry 0
 *   and value 1 by color map entry 1
 *
 * The compression of the data is done using the
 * CompressorStream class.
 *
 */
final class MapCompressed implements Compression {

    /** Constants */
    public static final int TYPE = 4;

    /** Compression state */
    private Statistics statistics = new Statistics();

    /** Thread local data */
    private ThreadLocal<ArrayOutputStream> arrayStreams = new ThreadLocal<ArrayOutputStream>();
    /**
     * Each thread gets its own stream and inflate buffer, so concurrent calls on one instance
     * never share them. The inflate buffer only grows and is reused across tiles, so bytes past
     * the current tile's size are left over from earlier tiles.
     */
    private ThreadLocal<byte[]> byteBuffers = new ThreadLocal<byte[]>();

    // ========================================================================
    // Compression
    // ========================================================================

    /**
     * Get the compression type
     *
     * @return    The compression type constant
     */
    @Override
    public final int getCompressionType() {

	return TYPE;
    }

    /**
     * Check if this compression uses ImageRecord.compressionInfo for additional
     * data.
     *
     * @param  format     The storage format of an image
     *
     * @return            True if compression info is used; false if it is not
     *                    required
     */
    @Override
    public final boolean usesCompressionInfo(int format) {

	return false;
    }

    /**
     * Get the statistics object
     *
     * @return     The Statistics object. Can be used to get statistics
     *             information after compression.
     */
    @Override
    public final Statistics getStatistics() {

	return statistics;
    }

    // ========================================================================
    // Image tiles
    // ========================================================================

    /**
     * Encode pixel data
     *
     * @param  out         The output stream (non null)
     * @param  fileRecord  The file record to use
     * @param  opts        The OIFWriteOptions (threshold for pixel size 1)
     * @param  pixels      The pixel array to use
     * @param  width       The image width
     * @param  height      The image height
     */
    static void encodePixels(OutputStream out, FileRecord fileRecord, OIFWriteOptions opts, int[] pixels, int width, int height) throws Exception {

	int type = fileRecord.getBitsPerPixel();

	if (type == 32) {
	    // Pixels are read row-major with no stride, so the array must hold at least width * height
	    // entries.
	    for (int i = 0, y = 0; y < height; y++) {
		for (int x = 0; x < width; x++) {
		    int rgb = pixels[i++];
		    // OutputStream.write keeps only the low 8 bits, so the shifts need no masking. Bytes
		    // go out most significant first: bits 31-24, then 23-16, 15-8, 7-0.
		    out.write(rgb >> 24);
		    out.write(rgb >> 16);
		    out.write(rgb >> 8);
		    out.write(rgb);
		}
	    }

	} else if (type == 24) {
	    for (int i = 0, y = 0; y < height; y++) {
		for (int x = 0; x < width; x++) {
		    int rgb = pixels[i++];
		    out.write(rgb >> 16);
		    out.write(rgb >> 8);
		    out.write(rgb);
		}
	    }

	} else if (type == 8) {
	    for (int i = 0, y = 0; y < height; y++) {
		for (int x = 0; x < width; x++) {
		    int rgb = pixels[i++];
		    // The sum of the three channels is 0..765, and dividing by 3 gives the mean. Example:
		    // 0x102030 gives 16 + 32 + 48 = 96, which is written as 32.
		    int gray = ((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff);
		    out.write(gray / 3);
		}
	    }

	} else if (type == 1) {
	    int threshold = opts.getThreshold();
	    // Comparing the channel sum with 3 * threshold equals comparing the integer mean with
	    // threshold, without a division. Example: threshold 128 gives grayMax 384.
	    int grayMax = threshold + threshold + threshold;
	    int bits = 0;
	    int n = 0;
	    for (int i = 0, y = 0; y < height; y++) {
		for (int x = 0; x < width; x++) {
		    int rgb = pixels[i++];
		    int gray = ((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff);
		    int bit = 0;
		    if (gray >= grayMax) {
			bit = 1;
		    }
		    // A full byte is flushed only when a ninth bit arrives, so the last byte is always
		    // left for the tail below. Bits run most significant first across the whole tile, with
		    // no padding at row ends.
		    if (n == 8) {
			out.write(bits);
			bits = 0;
			n = 0;
		    }
		    bits = bits << 1;
		    if (bit != 0) {
			bits = bits | 1;
		    }
		    n++;
		}
	    }
	    
	    // The final partial byte is padded with zero bits at the low end. Example: n = 3 and bits
	    // 101 are written as 10100000. An empty tile writes nothing.
	    if (n > 0) {
		out.write(bits << (8 - n));
	    }

	} else {
	    throw new RuntimeException("MapCompressed : Unsupported pixel size " + type);
	}
    }

    /**
     * Compress a tile
     *
     * @param  opts        The OIFWriteOptions
     * @param  appData     Application properties or null
     * @param  fileRecord  The file record to use
     * @param  imageRecord The image record to use
     * @param  pixels      Array with pixels in RGB format
     * @param  sx          Tile width
     * @param  sy          Tile height
     * @param  tileIndex   Tile index within image
     *
     * @return             The compression record
     */
    @Override
    public final CompressionRecord compress(OIFWriteOptions opts, Properties appData, FileRecord fileRecord, ImageRecord imageRecord, int[] pixels, int sx, int sy, int tileIndex) throws Exception {

	ArrayOutputStream byteAry = arrayStreams.get();
	if (byteAry == null) {
	    byteAry = new ArrayOutputStream();
	    arrayStreams.set(byteAry);
	} else {
	    byteAry.reset();
	}

	// These parameters must match the DecompressorStream in decompress, or stored tiles cannot be
	// read back.
	CompressorStream compressor = new CompressorStream(byteAry, /* minSplayRowOrder */ 8, /* maxSplayRowOrder */ 12, true);

	encodePixels(compressor, fileRecord, opts, pixels, sx, sy);

	// Closing must come before byteAry is handed to the record, so that all compressed bytes are
	// in it. byteAry is reset by the next compress call on this thread.
	compressor.close();

	// extraInfo is always 0 here, in line with usesCompressionInfo returning false.
	return new CompressionRecord(TYPE, /* extraInfo */ 0L, byteAry);
    }

    /**
     * Decode tile data
     *
     * @param  fileRecord  The file record to use
     * @param  imageRecord The image record to use
     * @param  tileX       Tile x coordinate within image
     * @param  tileY       Tile y coordinate within image
     * @param  srcX        X offset of the subimage within the tile
     * @param  srcY        Y offset of the subimage within the tile
     * @param  sx          Width of subimage
     * @param  sy          Height of subimage
     * @param  pixels      The pixel array to use
     * @param  offset      The offset within the pixel array
     * @param  scanSize    The scan size within the pixel array
     * @param  data        The tile data
     */
    static void decodeTile(FileRecord fileRecord, ImageRecord imageRecord, int tileX, int tileY, int srcX, int srcY, int sx, int sy, int[] pixels, int offset, int scanSize, byte[] data) throws Exception {

	int type = fileRecord.getBitsPerPixel();

	if (type == 32) {

	    int tileWidth = imageRecord.getTileWidthAtXY(tileX, tileY);
	    int tileHeight = imageRecord.getTileHeightAtXY(tileX, tileY);

	    // The data holds the full tile row-major at 4 bytes per pixel. Example: tileWidth 256,
	    // srcX 10, srcY 2 gives (512 + 10) * 4 = 2088. iStep skips the rest of the row and the
	    // part of the next row left of srcX.
	    int i = (srcY * tileWidth + srcX) << 2;
	    int iStep = (tileWidth - sx) << 2;
	    int jStep = scanSize - sx;

	    for (int j = offset, y = 0; y < sy; y++) {
		for (int x = 0; x < sx; x++) {

		    int r = 0xff & data[i++];
		    int g = 0xff & data[i++];
		    int b = 0xff & data[i++];
		    int a = 0xff & data[i++];

		    // The bytes are rebuilt in the order encodePixels wrote them, first byte into bits
		    // 31-24, so the stored int comes back unchanged.
		    pixels[j++] = (r << 24) | (g << 16) | (b << 8) | a;
		}

		i += iStep;
		j += jStep;
	    }

	} else if (type == 24) {

	    int tileWidth = imageRecord.getTileWidthAtXY(tileX, tileY);
	    int tileHeight = imageRecord.getTileHeightAtXY(tileX, tileY);

	    int i = (srcY * tileWidth + srcX) * 3;
	    int iStep = (tileWidth - sx) * 3;
	    int jStep = scanSize - sx;

	    for (int j = offset, y = 0; y < sy; y++) {
		for (int x = 0; x < sx; x++) {

		    int r = 0xff & data[i++];
		    int g = 0xff & data[i++];
		    int b = 0xff & data[i++];

		    // No alpha is stored at this pixel size, so every pixel is made opaque.
		    pixels[j++] = 0xff000000 | (r << 16) | (g << 8) | b;
		}

		i += iStep;
		j += jStep;
	    }

	} else if (type == 8) {

	    int tileWidth = imageRecord.getTileWidthAtXY(tileX, tileY);
	    int tileHeight = imageRecord.getTileHeightAtXY(tileX, tileY);

	    int[] colorMap = fileRecord.getColorMap();

	    int i = srcY * tileWidth + srcX;

	    int iStep = tileWidth - sx;
	    int jStep = scanSize - sx;

	    for (int j = offset, y = 0; y < sy; y++) {
		for (int x = 0; x < sx; x++) {

		    int g = data[i++] & 0xff;
		    // Without a color map the byte becomes an opaque gray. With one, the byte is an index,
		    // so the map must cover every stored value up to 255.
		    int rgb = (colorMap == null) ? 0xff000000 + (g << 16) + (g << 8) + g : colorMap[g];

		    pixels[j++] = rgb;
		}

		i += iStep;
		j += jStep;
	    }

	} else if (type == 1) {

	    int tileWidth = imageRecord.getTileWidthAtXY(tileX, tileY);
	    int tileHeight = imageRecord.getTileHeightAtXY(tileX, tileY);

	    int[] colorMap = fileRecord.getColorMap();
	    if (colorMap == null) {
		throw new RuntimeException("MapCompressed : Expected color map for pixel size " + fileRecord.getBitsPerPixel());
	    }

	    // Bit 0 selects entry 0 and bit 1 selects entry 1. The encoder sets bit 1 for pixels at or
	    // above the threshold.
	    int white = colorMap[0];
	    int black = colorMap[1];

	    // Bit offset of the first pixel; rows are packed without padding
	    int i = srcY * tileWidth + srcX;
	    // The bit source is rebuilt for each row from i, so i advances a whole tile row of bits
	    // whatever sx is.
	    int iStep = tileWidth;
	    int jStep = scanSize - sx;

	    for (int j = offset, y = 0; y < sy; y++) {

		DefaultBitSource bs = new DefaultBitSource(data, 1, i);

		for (int x = 0; x < sx; x++) {

		    int rgb = (bs.next() == 0) ? white : black;

		    pixels[j++] = rgb;
		}

		i += iStep;
		j += jStep;
	    }

	} else {
	    throw new RuntimeException("MapCompressed : Unsupported pixel size " + type);
	}
    }

    /**
     * Decompress a tile
     *
     * @param  input       The RandomItemInput to use
     * @param  fileRecord  The file record to use
     * @param  imageRecord The image record to use
     * @param  tileX       Tile x coordinate within image
     * @param  tileY       Tile y coordinate within image
     * @param  tileRecord  The tile record to use
     * @param  srcX        X offset of the subimage within the tile
     * @param  srcY        Y offset of the subimage within the tile
     * @param  sx          Width of subimage
     * @param  sy          Height of subimage
     * @param  pixels      The pixel array to use
     * @param  offset      The offset within the pixel array
     * @param  scanSize    The scan size within the pixel array
     */
    @Override
    public final void decompress(RandomItemInput input, FileRecord fileRecord, ImageRecord imageRecord, int tileX, int tileY, TileRecord tileRecord, int srcX, int srcY, int sx, int sy, int[] pixels, int offset, int scanSize) throws Exception {

	long location = tileRecord.getDataLocation();
	int size = tileRecord.getDataSize();

	byte[] data = input.readPart(location, size, "MapCompressed tile").toByteArray();

	// ----------------------------------------------------------------------
	// Uncompress data
	// ----------------------------------------------------------------------

	int tileWidth = imageRecord.getTileWidthAtXY(tileX, tileY);
	int tileHeight = imageRecord.getTileHeightAtXY(tileX, tileY);

	// The region is checked before any sizes are derived from it. The long casts keep srcX + sx
	// from wrapping around to a negative int.
	if ((tileWidth < 0) || (tileHeight < 0) || (srcX < 0) || (srcY < 0) || (sx < 0) || (sy < 0)
		|| ((long) srcX + sx > tileWidth) || ((long) srcY + sy > tileHeight)) {
	    throw new RuntimeException("MapCompressed : Invalid region (" + srcX + "," + srcY + "," + sx + "," + sy +
		    ") for tile size (" + tileWidth + "," + tileHeight + ")");
	}

	// Get the size of the uncompressed bytes for the tile
	int type = fileRecord.getBitsPerPixel();
	// long keeps large tile dimensions from overflowing before the size check below.
	long nPixels = (long) tileWidth * tileHeight;
	long nBytes;

	if (type == 32) {
	    nBytes = nPixels << 2;
	} else if (type == 24) {
	    nBytes = nPixels * 3;
	} else if (type == 8) {
	    nBytes = nPixels;
	} else if (type == 1) {
	    // This rounds up to whole bytes: 100 pixels need 13 bytes. A zero-pixel tile still gives
	    // 1, because -1 / 8 truncates to 0.
	    nBytes = (nPixels - 1) / 8 + 1;
	} else {
	    throw new RuntimeException("MapCompressed : Unsupported pixel size " + type);
	}

	// The margin keeps bytesSize + 100 below from overflowing int.
	if (nBytes > Integer.MAX_VALUE - 100) {
	    throw new RuntimeException("MapCompressed : Tile size (" + tileWidth + "," + tileHeight + ") too large");
	}

	int bytesSize = (int) nBytes;

	// Only the first size bytes are treated as the compressed tile.
	ByteArrayInputStream data2 = new ByteArrayInputStream(data, 0, size);

	DecompressorStream decompressor = new DecompressorStream(data2, /* minSplayRowOrder */ 8, /* maxSplayRowOrder */ 12, true);

	// The buffer is replaced only when too small, with 100 bytes of slack, and is never shrunk.
	byte[] data3 = byteBuffers.get();
	if ((data3 == null) || (data3.length < bytesSize)) {
	    data3 = new byte[bytesSize + 100];
	    byteBuffers.set(data3);
	}

	// The whole tile is inflated even when only a subregion is asked for, because decodeTile
	// indexes into the full tile layout.
	Streams.readFully(decompressor, data3, 0, bytesSize);

	// ----------------------------------------------------------------------
	// The tile data is complete now.
	// ----------------------------------------------------------------------

	decodeTile(fileRecord, imageRecord, tileX, tileY, srcX, srcY, sx, sy, pixels, offset, scanSize, data3);
    }

    // ========================================================================
    // Raster tiles
    // ========================================================================

    /**
     * Compress a raster tile
     *
     * @param  opts        The OIFWriteOptions
     * @param  appData     Application properties or null
     * @param  fileRecord  The file record to use
     * @param  imageRecord The image record to use
     * @param  sampleModel The ImageSampleModel
     * @param  sampleRaster The ImageSampleRaster with the pixel data
     * @param tileIndex     Tile index within image
     *
     * @return                 An empty compression record
     */
    @Override
    public final CompressionRecord compressRaster(OIFWriteOptions opts, Properties appData, FileRecord fileRecord, ImageRecord imageRecord, ImageSampleModel sampleModel, ImageSampleRaster sampleRaster, int tileIndex) throws Exception {

	// Raster tiles are not compressed by this type; an empty record is returned.
	return new CompressionRecord();
    }

    /**
     * Decompress a tile raster
     *
     * @param  input       The RandomItemInput to use
     * @param  fileRecord  The file record to use
     * @param  imageRecord The image record to use
     * @param  tileX       Tile x coordinate within image
     * @param  tileY       Tile y coordinate within image
     * @param  tileRecord  The tile record to use
     * @param  srcX        X offset of the subraster within the tile
     * @param  srcY        Y offset of the subraster within the tile
     * @param  sx          Width of subraster
     * @param  sy          Height of subraster
     * @param  sampleModel The ImageSampleModel
     * @param  sampleRaster The ImageSampleRaster with the pixel data
     * @param  cursor      The RasterCursor to use
     */
    @Override
    public final void decompressRaster(RandomItemInput input, FileRecord fileRecord, ImageRecord imageRecord, int tileX, int tileY, TileRecord tileRecord, int srcX, int srcY, int sx, int sy, ImageSampleModel sampleModel, ImageSampleRaster sampleRaster, RasterCursor cursor) throws Exception {

	throw new RuntimeException("MapCompressed : Uniform raster compression not implemented");
    }
}
