/*
 * Decodes Deflate-compressed TIFF strips or tiles: each range is inflated into a buffer sized for
 * the tile rows, the horizontal predictor is undone row by row when the image uses it, and the
 * buffers are joined into one tile raster from which the requested part is copied into the band
 * raster.
 */
package com.torvibex.toolx.image.ext.tiff.coder;

import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.tool.io.FileRange;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.toolx.image.ext.tiff.TIFFInfo;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.zip.Inflater;

public class DecoderDeflate implements I_Decoder {
    @Override
    public String getDecoderDescription() {
        return "Deflate";
    }

    @Override
    public void decode(RandomItemInput in, FileRange[] ranges, TIFFInfo info, Rectangle tileRect, Rectangle imagePart, ImageSampleRaster bandRaster, Point destLoc) throws Exception {
        byte[][] strips = new byte[ranges.length][];
        for (int i = 0; i < ranges.length; i++) {
            byte[] data = DecoderUncompressed.readRange(in, ranges[i]);
            int spp = info.getStripsPerPixel();
            int bitWidth = Math.multiplyExact(tileRect.width, info.getBitsPerPixel()) / spp;
            int bytesPerRow = ((bitWidth - 1 >> 3) + 1);
            // Each row is padded to whole bytes; output beyond what the stream yields stays zero,
            // since a single inflate call fills what it can.
            byte[] rawData = new byte[Math.multiplyExact(bytesPerRow, tileRect.height)];
            // Byte step between neighbouring samples for the predictor: 24 bits with 1 strip per
            // pixel gives 3, 24 bits with 3 gives 1.
            int predictorByteIncr = (info.getBitsPerPixel() >> 3) / spp;
            // nowrap false means the stream must carry the zlib header and checksum; end in the
            // finally block frees the native inflater state even when inflate throws.
            Inflater inflater = new Inflater(false);
            try {
                inflater.setInput(data, 0, data.length);
                inflater.inflate(rawData, 0, rawData.length);
            } finally {
                inflater.end();
            }
            if (info.hasHorizontalPredictor())
                for (int y = 0; y < tileRect.height; y++)
                    DecoderLZW.applyHorizontalPredictor(rawData, y * bytesPerRow, tileRect.width, predictorByteIncr);
            strips[i] = rawData;
        }
        ImageSampleRaster tileRaster = info.createTileRaster(tileRect, DecoderUncompressed.concatenate(strips));
        ImageUtil.copyRasterPart(tileRaster, imagePart.x, imagePart.y, imagePart.width, imagePart.height, bandRaster, destLoc.x, destLoc.y);
    }
}
