/*
 * Decompresses TIFF LZW data and copies part of the result into a destination raster. For each
 * file range, decode reads the compressed bytes and has a LineIterator expand them one line at a
 * time. It then optionally reverses the bit order and undoes the horizontal predictor on each
 * line, and appends the line to that range's buffer. The range buffers are concatenated into a
 * tile raster, and sourceRectangle of that raster is copied to targetPosition. Every LineIterator
 * uses the single codeTable held by the decoder, so decode calls on one instance overwrite each
 * other's entries.
 */
package com.torvibex.toolx.image.ext.tiff.coder;

import com.torvibex.tool.Bits;
import com.torvibex.tool.bitsource.DefaultBitSource;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.tool.io.FileRange;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.toolx.image.ext.tiff.TIFFInfo;

import java.awt.Point;
import java.awt.Rectangle;

public class DecoderLZW implements I_Decoder {

    /**
     * Has 4096 slots, the count of 12-bit codes; addTableEntry throws once every slot is used.
     */
    private byte[][] codeTable;

    public DecoderLZW() {
        codeTable = new byte[4096][];
    }

    /**
     * Return the description of this decoder = LZW
     *
     * @return the LZW constant
     */
    @Override
    public String getDecoderDescription() {
        return "LZW";
    }

    /**
     * Undoes horizontal differencing in place: each byte gets the byte stride positions before it
     * added, wrapping modulo 256. The first pixel is unchanged. Example with stride 1: [10, 2, 3]
     * becomes [10, 12, 15]. size counts pixels, so offset + size * stride must not exceed
     * data.length.
     */
    static void applyHorizontalPredictor(byte[] data, int offset, int size,
                                         int stride) {
        int index = offset;
        int subOffset = offset + stride;
        for (int i = 1; i < size; ++i, index += stride, subOffset += stride) {
            for (int s = 0; s < stride; ++s) {
                data[subOffset + s] = (byte) (data[subOffset + s] + data[index + s]);
            }
        }
    }


    /**
     * Expands one compressed range line by line. A decoded string can run past the end of a line,
     * so output may hold extra bytes that the next readLine moves to the front.
     */
    private final static class LineIterator {

        private byte[] input;
        private byte[] output;

        private byte[][] table;
        /**
         * Counts the valid entries in table. Before the first clear code it is 0, so getEntry
         * rejects every code.
         */
        private int tableSize;

        private DefaultBitSource bitSource;

        private int lineBytes;
        /**
         * Counts the valid bytes in output; it can exceed lineBytes when a string crosses a line
         * boundary.
         */
        private int outCount;

        private int code;
        /**
         * Holds the previous code, whose string starts each new table entry.
         */
        private int prevCode;

        /**
         * Contructor
         *
         * @param input     Compressed codes
         * @param output    Uncompressed result
         * @param lineBytes Expected result size, in byte
         * @param table     Temporary code table
         */
        LineIterator(byte[] input, byte[] output, int lineBytes, byte[][] table) {
            this.input = input;
            this.output = output;

            this.lineBytes = lineBytes;
            this.outCount = 0;

            this.table = table;
            this.tableSize = 0;

            // Codes start at 9 bits wide and widen as the table fills.
            this.bitSource = new DefaultBitSource(this.input, 9, 0);
            this.code = 0;
            this.prevCode = 0;

        }

        /**
         * Add an entry in the code table
         */
        private void addTableEntry(byte[] entry) {

            if (this.tableSize >= this.table.length) {
                throw new RuntimeException(
                        "DecoderLZW : Code table full ("
                                + this.tableSize
                                + ")");
            }

            this.table[this.tableSize] = entry;
            this.tableSize++;

            // The width grows when the table holds 511, 1023 or 2047 entries, one short of 512,
            // 1024 and 2048. This is the TIFF early change, which widens the code one step before
            // the next code needs the extra bit.
            if (this.tableSize == 2047) {
                this.bitSource.setSize(12);
            } else if (this.tableSize == 1023) {
                this.bitSource.setSize(11);
            } else if (this.tableSize == 511) {
                this.bitSource.setSize(10);
            }
        }

        /**
         * Return entry from code table
         */
        private byte[] getEntry(int index) {
            if (index >= 0 && index < this.tableSize) {
                return this.table[index];
            } else {
                throw new RuntimeException(
                        "DecoderLZW : Invalid code index "
                                + index
                                + " in table ("
                                + this.tableSize
                                + ")");
            }
        }

        /**
         * Append a single byte to a byte string
         */
        private static byte[] appendByte(final byte[] value, final byte b) {
            // Builds a new array instead of growing value, because table entries are shared and
            // must stay unchanged.
            byte[] buffer = new byte[value.length + 1];

            System.arraycopy(value, 0, buffer, 0, value.length);
            buffer[value.length] = b;

            return buffer;
        }

        /**
         * Append data to current output
         */
        private void appendOutput(byte[] data) {
            if (this.output == null) {
                this.output = new byte[1024];
            }

            int len = data.length;

            // Grows to the larger of double the size and the needed size. Example: length 8,
            // outCount 6, data of 5 bytes gives max(16, 11) = 16. The array is replaced, so
            // callers must use the array that readLine returns.
            if (this.outCount + len > this.output.length) {
                byte[] b = output;
                this.output = new byte[Math.max(
                        this.output.length << 1, this.outCount + len)];
                System.arraycopy(b, 0, this.output, 0, this.outCount);
            }

            System.arraycopy(data, 0, this.output, this.outCount, len);
            this.outCount += len;
        }

        /**
         * Decompress the next line
         *
         * @return Output buffer starting with the decompressed line
         */
        final byte[] readLine() {
            // Moves bytes left over from the previous line to the front. Example: lineBytes 4,
            // outCount 6 moves the bytes at 4 and 5 to 0 and 1 and leaves outCount 2.
            if (this.outCount > this.lineBytes) {
                this.outCount -= this.lineBytes;
                System.arraycopy(this.output, lineBytes, this.output, 0, outCount);
            } else {
                this.outCount = 0;
            }

            while (this.outCount < this.lineBytes) {
                this.code = this.bitSource.next();

                // 257 is the end-of-information code. Leaving the loop early makes the check below
                // throw if the line is not full.
                if (this.code == 257) {
                    break; // Decompression is finished

                } else if (this.code == 256) {
                    for (int i = 0; i < 256; ++i) {
                        this.table[i] = new byte[]{(byte) i};
                    }

                    this.table[256] = new byte[]{(byte) 0};
                    this.table[257] = new byte[]{(byte) 1};

                    this.tableSize = 258;
                    this.bitSource.setSize(9);

                    this.code = this.bitSource.next();

                    if (this.code == 257) {
                        break;
                    }

                    this.appendOutput(this.getEntry(this.code));
                    this.prevCode = this.code;

                } else if (this.code < this.tableSize) {
                    this.appendOutput(this.getEntry(this.code));
                    this.addTableEntry(appendByte(
                            this.getEntry(this.prevCode), this.getEntry(this.code)[0]));
                    this.prevCode = this.code;
                } else {
                    byte[] b = appendByte(
                            this.getEntry(this.prevCode),
                            this.getEntry(this.prevCode)[0]);
                    this.appendOutput(b);
                    this.addTableEntry(b);
                    this.prevCode = this.code;
                }
            }

            if (this.outCount < this.lineBytes) {
                throw new RuntimeException(
                        "DecoderLZW : Could decompress only "
                                + this.outCount
                                + " of "
                                + this.lineBytes
                                + " bytes in strip");
            }

            // Only the first lineBytes bytes are the line; any further bytes are kept for the next
            // call.
            return this.output;
        }
    }

    /**
     * Decompress data if necessary and save the result into the data sample
     *
     * @param ranges    Data chunks position in file
     * @param tags      TIFF Tags of the file including the tile
     * @param geometry  Geometry of the tile in the raster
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

            int stripsPerPixel = tags.getStripsPerPixel();
            // Gives ceil(bits per line / 8). Example: width 10, 24 bits per pixel, 3 strips per
            // pixel: 80 bits, so ((79 >> 3) + 1) = 10 bytes.
            int lineBytes = ((geometry.width * tags.getBitsPerPixel() / stripsPerPixel - 1) >> 3) + 1;
            // Gives the predictor stride in bytes. Example: 24 bits with 1 strip gives 3, and with
            // 3 strips gives 1. Below 8 bits it is 0, and the predictor then changes nothing.
            int horizontalDistance = (tags.getBitsPerPixel() >> 3) / stripsPerPixel;

            byte[] buffer = new byte[lineBytes];

            LineIterator lineIterator = new LineIterator(encoded,
                    buffer, lineBytes, codeTable);

            boolean inverseFillOrder = tags.isInverseFillOrder();

            boolean isPredictorEnabled = tags.hasHorizontalPredictor();

            // multiplyExact throws ArithmeticException rather than allocating a wrapped size.
            byte[] data = new byte[Math.multiplyExact(lineBytes, geometry.height)];
            int destIndex = 0;

            for (int line = 0; line < geometry.height; ++line) {

                byte[] currentLine = lineIterator.readLine();

                // Bit reversal is applied to the decompressed bytes, after LZW decoding.
                if (inverseFillOrder) {
                    Bits.reverseBits(currentLine, 0, lineBytes);
                }

                if (isPredictorEnabled) {
                    // Works in place on the iterator's buffer. This is safe because readLine only
                    // keeps the bytes after lineBytes.
                    applyHorizontalPredictor(currentLine, 0, geometry.width, horizontalDistance);
                }

                for (int j = 0; j < lineBytes; j++) {
                    data[destIndex++] = currentLine[j];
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
