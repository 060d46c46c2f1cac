/*
 * Codes tiles in which every pixel, or every sample of every band, holds one value. The compress
 * methods scan the tile and return an empty CompressionRecord at the first differing value,
 * otherwise a record with no data and the value in its compression info. The decompress methods
 * fill the requested region from that info alone. For ARGB tiles the stored color is the one the
 * file's pixel size would yield, so a filled tile matches what the other codings decode.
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

import java.util.Arrays;
import java.util.Properties;

/**
 * Tiles of a single value: no data, the ARGB color as it reads back at the file's pixel size (or
 * the raw bits of the double sample value of a raster) in the compression info.
 */
final class Uniform implements Compression {

    /** Compression type number. */
    public static final int TYPE = 2;

    private Statistics statistics = new Statistics();

    @Override
    public final int getCompressionType() {
        return TYPE;
    }

    @Override
    public final boolean usesCompressionInfo(int type) {
        // Every tile of this type keeps its value in the compression info.
        return true;
    }

    @Override
    public final Statistics getStatistics() {
        return this.statistics;
    }

    @Override
    public final CompressionRecord compress(OIFWriteOptions wrOptions, Properties properties, FileRecord fileRecord, ImageRecord imageRecord,
            int[] pixels, int width, int height, int bestCompressionSize) throws Exception {
        int color = pixels[0];
        // The first pixel is the reference; the scan runs from the last pixel down to index 1.
        for (int i = width * height - 1; i > 0; i--) {
            if (pixels[i] != color) {
                return new CompressionRecord();
            }
        }
        int bpp = fileRecord.getBitsPerPixel();
        // Sum of red, green and blue, 0 to 765, used by the 8-bit and 1-bit cases.
        int sum = ((color >> 16) & 0xFF) + ((color >> 8) & 0xFF) + (color & 0xFF);
        int[] colorMap = fileRecord.getColorMap();
        if (bpp == 24) {
            // At 24 bits the color is made opaque; at 32 bits it stays as given.
            color |= 0xFF000000;
        } else if (bpp == 8) {
            // At 8 bits the color becomes the average gray, or that map entry when the file has a
            // color map. For 0x336699 the sum is 306, the average 102, giving 0xFF666666 without a
            // map.
            color = (colorMap == null) ? 0xFF000000 | ((sum / 3) * 0x010101) : colorMap[sum / 3];
        } else if (bpp == 1) {
            // At 1 bit the pixel is white when its mean is at least the threshold; 306 against
            // threshold 200 needs 600, so 0x336699 gives map entry 0.
            color = colorMap[(sum >= 3 * wrOptions.getThreshold()) ? 1 : 0];
        }
        return new CompressionRecord(TYPE, color, null);
    }

    @Override
    public final void decompress(RandomItemInput input, FileRecord fileRecord, ImageRecord imageRecord,
            int tileX, int tileY, TileRecord tileRecord, int x, int y, int width, int height, int[] buffer, int offset, int scanSize) throws Exception {
        // The cast keeps the low 32 bits of the info, which hold the ARGB color.
        int color = (int) tileRecord.getCompressionInfo();
        for (int j = 0; j < height; j++) {
            // Each of the height rows fills width entries starting scanSize apart in the buffer.
            Arrays.fill(buffer, offset + j * scanSize, offset + j * scanSize + width, color);
        }
    }

    @Override
    public final CompressionRecord compressRaster(OIFWriteOptions wrOptions, Properties properties, FileRecord fileRecord, ImageRecord imageRecord,
            ImageSampleModel sampleModel, ImageSampleRaster sampleArrays, int bestCompressionSize) throws Exception {
        SampleValue value = SampleValue.create(0.0);
        SpecialSamples none = new SpecialSamples();
        RasterCursor cursor = sampleArrays.createCursor();
        cursor.setPosition(0, 0);
        sampleArrays.getSample(cursor, 0, value, none);
        // Band 0 of the top-left pixel is the reference for every band of every pixel.
        double first = value.getValue();
        for (int y = 0; y < sampleArrays.getHeight(); y++) {
            cursor.setPosition(0, y);
            for (int x = 0; x < sampleArrays.getWidth(); x++, cursor.next()) {
                for (int band = 0; band < sampleModel.getSamplesPerPixel(); band++) {
                    sampleArrays.getSample(cursor, band, value, none);
                    // Double.compare counts NaN equal to NaN, so a tile of missing values can be
                    // uniform, while 0.0 and -0.0 count as different.
                    if (Double.compare(value.getValue(), first) != 0) {
                        return new CompressionRecord();
                    }
                }
            }
        }
        // The raw bits keep the exact double, NaN payload included, in the 64-bit info.
        return new CompressionRecord(TYPE, Double.doubleToRawLongBits(first), null);
    }

    @Override
    public final void decompressRaster(RandomItemInput input, FileRecord fileRecord, ImageRecord imageRecord,
            int tileX, int tileY, TileRecord tileRecord, int x, int y, int width, int height, ImageSampleModel sampleModel,
            ImageSampleRaster samples, RasterCursor buffer) throws Exception {
        // The info converts back to the same double that was stored.
        SampleValue value = SampleValue.create(Double.longBitsToDouble(tileRecord.getCompressionInfo()));
        SpecialSamples none = new SpecialSamples();
        int x0 = buffer.getX();
        int y0 = buffer.getY();
        for (int j = 0; j < height; j++) {
            buffer.setPosition(x0, y0 + j);
            for (int i = 0; i < width; i++, buffer.next()) {
                for (int band = 0; band < sampleModel.getSamplesPerPixel(); band++) {
                    // Every band of every pixel in the region gets the one stored value.
                    samples.setSample(buffer, band, value, none);
                }
            }
        }
    }
}
