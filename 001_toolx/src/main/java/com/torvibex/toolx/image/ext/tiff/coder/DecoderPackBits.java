/*
 * Decompresses TIFF PackBits data and copies part of the result into a destination raster. A
 * header byte n from 0 to 127 copies the next n + 1 bytes. A header from -1 to -127 repeats the
 * next byte 1 - n times, and -128 is skipped. With inverse fill order, every input byte, headers
 * included, is bit-reversed through a lookup table before it is read. decode expands each range
 * line by line into a fixed buffer, concatenates the ranges, builds a tile raster, and copies
 * sourceRectangle to targetPosition.
 */
package com.torvibex.toolx.image.ext.tiff.coder;

import com.torvibex.tool.Bits;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.tool.io.FileRange;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.toolx.image.ext.tiff.TIFFInfo;

import java.awt.Point;
import java.awt.Rectangle;

public class DecoderPackBits implements I_Decoder {

    public DecoderPackBits() {
    }

    /**
     * Return the description of this decoder = PackBits
     */
    @Override
    public String getDecoderDescription() {
        return "PackBits";
    }


    private final static class LineIterator {
        private byte[] input;
        private byte[] output;

        private int lineBytes;

        private int inPos;
        private int outPos;

        /**
         * Stays null for normal fill order, which selects the loop without the lookup table.
         */
        private byte[] reverseTable;

        /**
         * Creates a new instance
         */
        LineIterator(byte[]input, byte[]output, int lineBytes, boolean inverseBitOrder) {
            this.input = input;
            this.output = output;

            this.lineBytes = lineBytes;
            this.inPos = 0;
            this.outPos = 0;
            if (inverseBitOrder) {
                this.reverseTable = Bits.getReverseBitsTable();
            }
        }


        /**
         * Check that a run fits in the input and output buffers
         */
        private void checkRun(int count, int consumed) {
            // Bounds use output.length. With the lineBytes buffer that decode passes, a run that
            // crosses the end of a line throws instead of carrying into the next line.
            if (this.outPos + count > this.output.length
                    || this.inPos + consumed > this.input.length) {
                throw new RuntimeException("DecoderPackBits : Invalid run of "
                        + count + " bytes at offset " + this.inPos);
            }
        }

        /**
         * Check that a run header remains in the input
         */
        private void checkHeader() {
            // Throws when the input ends before the line is full.
            if (this.inPos >= this.input.length) {
                throw new RuntimeException("DecoderPackBits : Could decompress only "
                        + this.outPos + " of " + this.lineBytes + " bytes in strip");
            }
        }

        /**
         * Decompress the next line into the output buffer
         */
        final void decodeLine() {
            // Any bytes past lineBytes move to the front. With the buffer decode passes, checkRun
            // keeps outPos at most lineBytes, so each call starts from 0.
            if (this.outPos > this.lineBytes) {
                this.outPos -= this.lineBytes;
                System.arraycopy(this.output, lineBytes, this.output, 0, outPos);
            } else {
                this.outPos = 0;
            }

            if (this.reverseTable == null) {
                while (this.outPos < this.lineBytes) {
                    checkHeader();
                    byte b = this.input[this.inPos];
                    ++this.inPos;

                    // A negative header is a repeat run that uses one data byte. Example: -3
                    // writes the next byte 4 times.
                    if (b < 0) {
                        if (b != -128) {
                            checkRun(1 - b, 1);
                            for (int i = 0; i < 1 - b; ++i) {
                                this.output[this.outPos++] = this.input[this.inPos];
                            }

                            // The repeated byte is consumed only after the whole run has been
                            // written.
                            ++this.inPos;
                        }
                    } else {
                        // A header of 0 to 127 is a literal run. Example: 2 copies the next 3
                        // bytes.
                        checkRun(b + 1, b + 1);
                        for (int i = 0; i < b + 1; ++i) {
                            this.output[this.outPos++] = this.input[this.inPos++];
                        }
                    }
                }
            } else {
                while (this.outPos < this.lineBytes) {
                    checkHeader();
                    // The header is reversed first, so the run length is taken from the reversed
                    // bits.
                    byte b = this.reverseTable[this.input[this.inPos] & 0xff];
                    ++this.inPos;

                    if (b < 0) {
                        if (b != -128) {
                            checkRun(1 - b, 1);
                            for (int i = 0; i < 1 - b; ++i) {
                                this.output[this.outPos++] = this.reverseTable[this.input[this.inPos] & 0xff];
                            }

                            ++this.inPos;
                        }
                    } else {
                        checkRun(b + 1, b + 1);
                        for (int i = 0; i < b + 1; ++i) {
                            this.output[this.outPos++] = this.reverseTable[this.input[this.inPos++] & 0xff];
                        }
                    }
                }
            }
        }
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
    public void decode(RandomItemInput input, FileRange[] ranges, TIFFInfo tags,
                             Rectangle geometry, Rectangle sourceRectangle, ImageSampleRaster destinationRaster,
                             final Point targetPosition) throws Exception {

        byte[][] decoded = new byte[ranges.length][];

        for (int i = 0; i < ranges.length; ++i) {
            byte[] encoded = DecoderUncompressed.readRange(input, ranges[i]);

            // Uses the same rounded-up bytes per line as the LZW decoder. Example: width 10 at 1
            // bit gives ((9 >> 3) + 1) = 2.
            int lineBytes = ((geometry.width * tags.getBitsPerPixel() / tags.getStripsPerPixel() - 1) >> 3) + 1;

            byte[] buffer = new byte[lineBytes];

            boolean inverseFillOrder = tags.isInverseFillOrder();

            LineIterator lineIterator = new LineIterator(encoded,
                    buffer, lineBytes, inverseFillOrder);

            byte[] data = new byte[Math.multiplyExact(lineBytes, geometry.height)];
            int destIndex = 0;

            for (int line = 0; line < geometry.height; ++line) {
                // The iterator writes into buffer itself and never replaces it, so buffer can be
                // read directly.
                lineIterator.decodeLine();

                for (int j = 0; j < lineBytes; j++) {
                    data[destIndex++] = buffer[j];
                }
            }

            decoded[i] = data;
        }

        // The concatenated data holds the ranges in array order, each lineBytes * geometry.height
        // long.
        ImageSampleRaster tileRaster = tags.createTileRaster(
                geometry, DecoderUncompressed.concatenate(decoded));

        ImageUtil.copyRasterPart(tileRaster,
                sourceRectangle.x, sourceRectangle.y,
                sourceRectangle.width, sourceRectangle.height,
                destinationRaster, targetPosition.x, targetPosition.y);
    }
}
