/*
 * Implements compression type 5 for OIF tiles by deflating already-encoded bytes into a ZLIB
 * stream. On write, the pixel path encodes with MapCompressed.encodePixels and the raster path
 * with Uncompressed.encodeSamples; both deflate into an in-memory buffer that is returned inside a
 * CompressionRecord. On read, the tile's stored bytes are fetched at the tile record's location,
 * inflated with Numbers.decodeZLIB and passed to the decoder that matches the encoder. The pixel
 * pair (compress, decompress) and the raster pair (compressRaster, decompressRaster) therefore
 * each keep their own byte layout under the same type number.
 */
package com.torvibex.toolx.image.ext.oif.compression;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.toolx.image.ext.oif.OIFWriteOptions;
import com.torvibex.toolx.image.ext.oif.model.FileRecord;
import com.torvibex.toolx.image.ext.oif.model.ImageRecord;
import com.torvibex.toolx.image.ext.oif.model.TileRecord;

import java.util.Properties;
import java.util.zip.DeflaterOutputStream;

/**
 * Lossless compression: the bytes of Uncompressed as a ZLIB stream.
 */
final class ZLIBCompressed implements Compression {

    /** Compression type number. */
    public static final int TYPE = 5;

    /**
     * One instance per compressor, returned by reference from getStatistics.
     */
    private Statistics statistics = new Statistics();

    @Override
    public final int getCompressionType() {
        return TYPE;
    }

    @Override
    public final boolean usesCompressionInfo(int type) {
        // Always false whatever type is asked about, because the records written here carry a
        // compression info of 0.
        return false;
    }

    @Override
    public final Statistics getStatistics() {
        return this.statistics;
    }

    @Override
    public final CompressionRecord compress(OIFWriteOptions wrOptions, Properties properties, FileRecord fileRecord, ImageRecord imageRecord,
            int[] pixels, int width, int height, int bestCompressionSize) throws Exception {
        ArrayOutputStream os = new ArrayOutputStream();
        DeflaterOutputStream zlib = new DeflaterOutputStream(os);
        MapCompressed.encodePixels(zlib, fileRecord, wrOptions, pixels, width, height);
        // Closing finishes the deflate stream and writes the ZLIB trailer; without it the buffer
        // would hold an incomplete stream.
        zlib.close();
        // The info is 0 because decoding needs nothing beyond the tile bytes themselves.
        return new CompressionRecord(TYPE, 0L, os);
    }

    @Override
    public final void decompress(RandomItemInput input, FileRecord fileRecord, ImageRecord imageRecord,
            int tileX, int tileY, TileRecord tileRecord, int x, int y, int width, int height, int[] buffer, int offset, int scanSize) throws Exception {
        // Exactly getDataSize bytes are read from the tile's data location, and the same size then
        // bounds the inflate.
        byte[] data = input.readPart(tileRecord.getDataLocation(), tileRecord.getDataSize(), "ZLIB tile").toByteArray();
        MapCompressed.decodeTile(fileRecord, imageRecord, tileX, tileY, x, y, width, height, buffer, offset, scanSize,
            Numbers.decodeZLIB(data, 0, tileRecord.getDataSize()));
    }

    @Override
    public final CompressionRecord compressRaster(OIFWriteOptions wrOptions, Properties properties, FileRecord fileRecord, ImageRecord imageRecord,
            ImageSampleModel sampleModel, ImageSampleRaster sampleArrays, int bestCompressionSize) throws Exception {
        ArrayOutputStream os = new ArrayOutputStream();
        DeflaterOutputStream zlib = new DeflaterOutputStream(os);
        // The whole raster is serialized by Uncompressed.encodeSamples first and then deflated in
        // a single write.
        zlib.write(Uncompressed.encodeSamples(sampleModel, sampleArrays));
        zlib.close();
        return new CompressionRecord(TYPE, 0L, os);
    }

    @Override
    public final void decompressRaster(RandomItemInput input, FileRecord fileRecord, ImageRecord imageRecord,
            int tileX, int tileY, TileRecord tileRecord, int x, int y, int width, int height, ImageSampleModel sampleModel,
            ImageSampleRaster samples, RasterCursor buffer) throws Exception {
        byte[] data = input.readPart(tileRecord.getDataLocation(), tileRecord.getDataSize(), "ZLIB tile").toByteArray();
        // The row stride comes from getTileWidthAtXY for this tile, not from the requested width,
        // so the window x, y, width, height is cut out of the fully inflated tile.
        Uncompressed.decodeSamples(Numbers.decodeZLIB(data, 0, tileRecord.getDataSize()), imageRecord.getTileWidthAtXY(tileX, tileY),
            x, y, width, height, sampleModel, samples, buffer);
    }
}
