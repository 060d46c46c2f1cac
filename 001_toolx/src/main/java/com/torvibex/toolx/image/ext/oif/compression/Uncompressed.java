/*
 * Stores tiles with no compression. ARGB tiles are encoded and decoded by MapCompressed's pixel
 * routines; raster tiles are packed by encodeSamples and read back by decodeSamples, which seeks
 * to each row of the requested region inside the stored tile. The compression info is always 0,
 * and the sample width follows the model's bits per sample.
 */
package com.torvibex.toolx.image.ext.oif.compression;

import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.sample.SampleValue;
import com.torvibex.tool.image.sample.SpecialSamples;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.toolx.image.ext.oif.OIFWriteOptions;
import com.torvibex.toolx.image.ext.oif.model.FileRecord;
import com.torvibex.toolx.image.ext.oif.model.ImageRecord;
import com.torvibex.toolx.image.ext.oif.model.TileRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Properties;

/**
 * Tile data stored as is: pixels laid out as in MapCompressed.encodePixels, raster samples pixel
 * by pixel, band by band, little-endian in the size of the sample data type.
 */
final class Uncompressed implements Compression {

    /** Compression type number. */
    public static final int TYPE = 1;

    private Statistics statistics = new Statistics();

    @Override
    public final int getCompressionType() {
        return TYPE;
    }

    @Override
    public final boolean usesCompressionInfo(int type) {
        // This type never reads the compression info of a tile record.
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
        MapCompressed.encodePixels(os, fileRecord, wrOptions, pixels, width, height);
        // The record carries compression info 0; the encoded pixels are its data.
        return new CompressionRecord(TYPE, 0L, os);
    }

    @Override
    public final void decompress(RandomItemInput input, FileRecord fileRecord, ImageRecord imageRecord,
            int tileX, int tileY, TileRecord tileRecord, int x, int y, int width, int height, int[] buffer, int offset, int scanSize) throws Exception {
        // The whole tile is read even when only part of it is wanted; decodeTile picks out the
        // region.
        byte[] data = input.readPart(tileRecord.getDataLocation(), tileRecord.getDataSize(), "Uncompressed tile").toByteArray();
        MapCompressed.decodeTile(fileRecord, imageRecord, tileX, tileY, x, y, width, height, buffer, offset, scanSize, data);
    }

    @Override
    public final CompressionRecord compressRaster(OIFWriteOptions wrOptions, Properties properties, FileRecord fileRecord, ImageRecord imageRecord,
            ImageSampleModel sampleModel, ImageSampleRaster sampleArrays, int bestCompressionSize) throws Exception {
        byte[] data = encodeSamples(sampleModel, sampleArrays);
        return new CompressionRecord(TYPE, 0L, new ArrayOutputStream(data, data.length));
    }

    @Override
    public final void decompressRaster(RandomItemInput input, FileRecord fileRecord, ImageRecord imageRecord,
            int tileX, int tileY, TileRecord tileRecord, int x, int y, int width, int height, ImageSampleModel sampleModel,
            ImageSampleRaster samples, RasterCursor buffer) throws Exception {
        byte[] data = input.readPart(tileRecord.getDataLocation(), tileRecord.getDataSize(), "Uncompressed tile").toByteArray();
        decodeSamples(data, imageRecord.getTileWidthAtXY(tileX, tileY), x, y, width, height, sampleModel, samples, buffer);
    }

    /** Bytes of one sample of the model. */
    private static int getSampleSize(ImageSampleModel sampleModel) {
        // Bits per sample divided by 8, at least 1, so 1-bit or 4-bit samples still take a whole
        // byte each and 16-bit samples take 2.
        return Math.max(1, sampleModel.getBitsPerSample() / 8);
    }

    /** Writes every sample of the raster, pixel by pixel, band by band, little-endian. */
    static byte[] encodeSamples(ImageSampleModel sampleModel, ImageSampleRaster raster) {
        int bands = sampleModel.getSamplesPerPixel();
        int type = sampleModel.getSampleDataType();
        // Exact size of the output, e.g. 256x256 pixels, 3 bands of 2 bytes gives 393216 bytes;
        // the array returned is the full buffer.
        ByteBuffer out = ByteBuffer.allocate(raster.getWidth() * raster.getHeight() * bands * getSampleSize(sampleModel));
        out.order(ByteOrder.LITTLE_ENDIAN);
        SampleValue value = SampleValue.create(0.0);
        SpecialSamples none = new SpecialSamples();
        RasterCursor cursor = raster.createCursor();
        for (int y = 0; y < raster.getHeight(); y++) {
            // The cursor is placed at the start of each row, then advanced pixel by pixel.
            cursor.setPosition(0, y);
            for (int x = 0; x < raster.getWidth(); x++, cursor.next()) {
                for (int band = 0; band < bands; band++) {
                    raster.getSample(cursor, band, value, none);
                    double v = value.getValue();
                    // The sample data type chooses the width: 108 a float, 109 a double, any other
                    // type from 106 up 4 bytes, 104 and 105 2 bytes, lower types 1 byte.
                    if (type == 108) {
                        out.putFloat((float) v);
                    } else if (type == 109) {
                        out.putDouble(v);
                    } else if (type >= 106) {
                        // Going through long keeps the low 32 bits of unsigned values above the
                        // int range, so 4294967295.0 is stored as FF FF FF FF instead of clamping
                        // to Integer.MAX_VALUE.
                        out.putInt((int) (long) v);
                    } else if (type >= 104) {
                        // Going through int wraps values into 16 bits, so 65535 is stored as FF
                        // FF.
                        out.putShort((short) (int) v);
                    } else {
                        // 255 is stored as the byte FF, the same bits for signed and unsigned
                        // models.
                        out.put((byte) (int) v);
                    }
                }
            }
        }
        return out.array();
    }

    /**
     * Reads the region (x,y,width,height) of a tile of tileWidth samples per row into the raster
     * at the cursor position.
     */
    static void decodeSamples(byte[] data, int tileWidth, int x, int y, int width, int height,
            ImageSampleModel sampleModel, ImageSampleRaster raster, RasterCursor cursor) {
        int bands = sampleModel.getSamplesPerPixel();
        int type = sampleModel.getSampleDataType();
        int size = getSampleSize(sampleModel);
        // The model's signedness, not the stored bytes, decides whether values are sign-extended
        // when read back.
        boolean signed = sampleModel.hasSignedSamples();
        ByteBuffer in = ByteBuffer.wrap(data);
        in.order(ByteOrder.LITTLE_ENDIAN);
        SampleValue value = SampleValue.create(0.0);
        SpecialSamples none = new SpecialSamples();
        // The region is written at the cursor's current position, one row below another.
        int x0 = cursor.getX();
        int y0 = cursor.getY();
        for (int j = 0; j < height; j++) {
            // Seeks to the region's first pixel in row y+j of the stored tile; with tileWidth 256,
            // x 10, y 2, 3 bands of 2 bytes, row 0 starts at byte (2*256+10)*3*2 = 3132.
            in.position(((y + j) * tileWidth + x) * bands * size);
            cursor.setPosition(x0, y0 + j);
            for (int i = 0; i < width; i++, cursor.next()) {
                for (int band = 0; band < bands; band++) {
                    double v;
                    if (type == 108) {
                        v = in.getFloat();
                    } else if (type == 109) {
                        v = in.getDouble();
                    } else if (type >= 106) {
                        // FF FF FF FF reads back as -1 for a signed model and as 4294967295 for an
                        // unsigned one.
                        v = signed ? in.getInt() : (in.getInt() & 0xFFFFFFFFL);
                    } else if (type >= 104) {
                        // Masking with 0xFFFF gives unsigned 16-bit values, so FF FF reads back as
                        // 65535.
                        v = signed ? in.getShort() : (in.getShort() & 0xFFFF);
                    } else {
                        v = signed ? in.get() : (in.get() & 0xFF);
                    }
                    value.setNormalValue(v);
                    raster.setSample(cursor, band, value, none);
                }
            }
        }
    }
}
