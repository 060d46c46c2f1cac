package com.torvibex.toolx.image.ext.tiff.coder;

import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.tool.io.FileRange;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.toolx.image.ext.tiff.TIFFInfo;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Stored strips need no decoding: the ranges are read, joined and handed to the tile raster as
 * they are.
 */
public class DecoderUncompressed implements I_Decoder {
    public DecoderUncompressed() {
    }

    @Override
    public String getDecoderDescription() {
        return "Uncompressed";
    }

    /**
     * Read a slice of data
     *
     * @param range Position of the data in the input file
     */
    static byte[] readRange(final RandomItemInput input, final FileRange range)
            throws Exception {
        // The whole range is loaded into memory, and exactly getSize() bytes are requested.
        byte[] buffer = new byte[range.getSize()];
        input.seek(range.getOffset());
        input.readBytes(buffer, 0, range.getSize());

        return buffer;
    }

    /**
     * Joins the chunks in order. A single chunk is returned as is, without copying. An empty array
     * gives an empty buffer, and a null element throws NullPointerException.
     */
    static byte[] concatenate(byte[][] data) {
        if (data.length == 1) {
            return data[0];
        }

        int size = 0;

        for (int i = 0; i < data.length; ++i) {
            size += data[i].length;
        }

        byte[] buffer = new byte[size];
        int destPos = 0;

        for (int i = 0; i < data.length; ++i) {
            System.arraycopy(data[i], 0, buffer, destPos, data[i].length);
            destPos += data[i].length;
        }

        return buffer;
    }

    /**
     * Decompress data if necessary and save the result into the data sample
     *
     * @param ranges  Data chunks position in file
     * @param tags    TIFF Tags of the file including the tile
     * @param geometry   Geometry of the tile in the raster
     * @param sourceRectangle The rectangle to extract from the decompressed data
     * @param destinationRaster Destination of decoded data
     */
    @Override
    public void decode(final RandomItemInput input, FileRange[] ranges, TIFFInfo tags,
                       Rectangle geometry, Rectangle sourceRectangle, ImageSampleRaster destinationRaster,
                       final Point targetPosition) throws Exception {
        byte[][] data = new byte[ranges.length][];

        for (int i = 0; i < ranges.length; ++i) {
            data[i] = readRange(input, ranges[i]);
        }

        ImageSampleRaster tileRaster = tags.createTileRaster(geometry, concatenate(data));

        ImageUtil.copyRasterPart(tileRaster,
                sourceRectangle.x, sourceRectangle.y,
                sourceRectangle.width, sourceRectangle.height,
                destinationRaster, targetPosition.x, targetPosition.y);
    }
}
