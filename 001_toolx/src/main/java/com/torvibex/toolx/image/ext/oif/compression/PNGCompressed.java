package com.torvibex.toolx.image.ext.oif.compression;

import com.torvibex.tool.image.BufferedImageFactory;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.util.FastPixelGrabber;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.toolx.image.ext.oif.OIFWriteOptions;
import com.torvibex.toolx.image.ext.oif.model.FileRecord;
import com.torvibex.toolx.image.ext.oif.model.ImageRecord;
import com.torvibex.toolx.image.ext.oif.model.TileRecord;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Properties;

import javax.imageio.ImageIO;

/**
 * Portable Network Graphics compression
 *
 * This format uses the Java ImageIO library to compress the data.
 */
public final class PNGCompressed implements Compression {

    /** Constants */
    public static final int TYPE = 6;

    /** Compression state */
    private Statistics statistics = new Statistics();

    /** Thread local data */
    private ThreadLocal<ArrayOutputStream> arrayStreams = new ThreadLocal<ArrayOutputStream>();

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

	// Only formats with the lowest bit set use compression info.
	if ((format & 1) != 0) {
	    return true;
	}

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
     * Compress a tile
     *
     * @param  opts        The OIFWriteOptions
     * @param  appData     Application properties or null
     * @param  fileRecord  The file record to use
     * @param  imageRecord The image record to use
     * @param  pixels      Array with pixels in RGB format (pixel size 24 or 32)
     * @param  sx          Tile width
     * @param  sy          Tile height
     * @param  tileIndex   Tile index within image
     *
     * @return             The compression record; an empty one for
     *                     unsupported pixel sizes
     */
    @Override
    public final CompressionRecord compress(OIFWriteOptions opts, Properties appData, FileRecord fileRecord, ImageRecord imageRecord, int[] pixels, int sx, int sy, int tileIndex) throws Exception {

	// Each thread reuses one stream, and reset discards the previous tile's bytes before this one
	// is written.
	ArrayOutputStream byteAry = arrayStreams.get();
	if (byteAry == null) {
	    byteAry = new ArrayOutputStream();
	    arrayStreams.set(byteAry);
	} else {
	    byteAry.reset();
	}

	BufferedImage bimg = null;

	int bpp = fileRecord.getBitsPerPixel();
	if (bpp == 24) {
	    // 24-bit tiles are written without alpha and 32-bit tiles with alpha.
	    bimg = BufferedImageFactory.createRGBInt(sx, sy, pixels, false);

	} else if (bpp == 32) {
	    bimg = BufferedImageFactory.createARGBInt(sx, sy, pixels, false);

	} else {
	    // Other pixel sizes give an empty record rather than an error.
	    return new CompressionRecord();
	}

	// ImageIO.write returns false when no writer for the format is available.
	boolean ok = ImageIO.write(bimg, "PNG", byteAry);
	if (!ok) {
	    throw new RuntimeException("PNGCompressed : Failed to find the ImageIO PNG compressor");
	}

	long extraInfo = 0;
	// With the RGB raster option, the tile's min and max are packed into extraInfo. Otherwise
	// extraInfo stays 0.
	if (opts.getRGBRaster()) {
	    double[] minMax = TileRecord.calculateRGBRasterMinMax(pixels, sx, sy);
	    extraInfo = TileRecord.encodeRGBRasterMinMaxInfo(minMax);
	}

	return new CompressionRecord(TYPE, extraInfo, byteAry);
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

	byte[] data = input.readPart(location, size, "PNG tile").toByteArray();

	// Only the first size bytes are handed to the PNG reader.
	ByteArrayInputStream data2 = new ByteArrayInputStream(data, 0, size);
	// ImageIO.read returns null when no registered reader recognizes the data.
	BufferedImage bimg = ImageIO.read(data2);
	if (bimg == null) {
	    throw new RuntimeException("PNGCompressed : Failed to read PNG tile at " + location + " size " + size);
	}

	int tileWidth = imageRecord.getTileWidthAtXY(tileX, tileY);
	int tileHeight = imageRecord.getTileHeightAtXY(tileX, tileY);

	// The decoded image must have the size the record gives for this tile, or the subregion copy
	// below would use the wrong geometry.
	if ((bimg.getWidth() != tileWidth) || (bimg.getHeight() != tileHeight)) {
	    throw new RuntimeException("PNGCompressed : Decompressed image has size (" +
		    bimg.getWidth() + "," + bimg.getHeight() + "), expected (" + tileWidth + "," + tileHeight + ")");
	}

	FastPixelGrabber.getRGB(bimg, srcX, srcY, sx, sy, pixels, offset, scanSize);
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

	throw new RuntimeException("PNGCompressed : PNG raster compression not implemented");
    }
}
