/*
 * Decodes a JPEG-compressed TIFF strip or tile. The bytes of tag 347, the JPEG tables, are placed
 * before the first range's data, the whole buffer is decoded with ImageUtil.decodeJPEG, and the
 * requested part of the decoded image is copied into the band raster.
 */
package com.torvibex.toolx.image.ext.tiff.coder;

import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.tool.io.FileRange;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.toolx.image.ext.tiff.TIFFInfo;
import com.torvibex.toolx.image.ext.tiff.Tag;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public class DecoderJPEG7 implements I_Decoder {
    @Override
    public String getDecoderDescription() {
        return "JPEG";
    }

    @Override
    public void decode(RandomItemInput in, FileRange[] ranges, TIFFInfo info, Rectangle tileRect, Rectangle imagePart, ImageSampleRaster bandRaster, Point destLoc) throws Exception {
        // Only the first range is read; any further ranges are ignored.
        long offset = ranges[0].getOffset();
        int size = ranges[0].getSize();
        byte[] header = new byte[0];
        Tag tag = null;
        if ((tag = info.findTag(347)) != null)
            header = (byte[])tag.getRawData();
        // A negative size is rejected before any allocation or read.
        if (size < 0)
            throw new IllegalArgumentException("DecoderJPEG7 : Invalid strip size " + size);
        // Math.addExact throws ArithmeticException on int overflow; example: 289 table bytes plus
        // a 5000-byte strip makes a 5289-byte buffer.
        byte[] data = new byte[Math.addExact(header.length, size)];
        if (header.length > 0)
            System.arraycopy(header, 0, data, 0, header.length);
        in.seek(offset);
        in.readBytes(data, header.length, size);
        BufferedImage image = ImageUtil.decodeJPEG(data, 0, data.length);
        ImageUtil.copyImageRasterPart(image, imagePart.x, imagePart.y, imagePart.width, imagePart.height, bandRaster, destLoc.x, destLoc.y);
    }
}
