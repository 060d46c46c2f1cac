/*
 * Decodes CCITT Group 4 (T.6) bilevel data in TIFF strips or tiles into a packed 1-bit tile
 * raster, then copies the requested part into the band raster. decode reads each file range,
 * reverses bit order when the fill order asks for it, and runs a fresh LineIterator over it, one
 * decodeLine call per row. Each returned row holds one byte per pixel; a value of 0 sets the
 * matching bit, and rows are padded to whole bytes. Single-strip images keep the decoded raster in
 * TIFFInfo, so later requests copy from it without decoding again. Unknown or extended codes raise
 * RuntimeException.
 */
package com.torvibex.toolx.image.ext.tiff.coder;

import com.torvibex.tool.Bits;
import com.torvibex.tool.bitsource.DefaultBitSource;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.tool.io.FileRange;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.tool.message.Message;
import com.torvibex.toolx.image.ext.tiff.TIFFInfo;

import java.awt.Point;
import java.awt.Rectangle;

public final class DecoderCCITTG4 implements I_Decoder {
    @Override
    public final String getDecoderDescription() {
        return "CCITT G4";
    }

    /**
     * Precondition: tileRect.height rows must be decodable from each range, since decodeLine is
     * called exactly that many times per range.
     */
    @Override
    public final void decode(RandomItemInput in, FileRange[] ranges, TIFFInfo info, Rectangle tileRect, Rectangle imagePart, ImageSampleRaster bandRaster, Point destLoc) throws Exception {
        // The cache check runs only for single-strip images, where the whole image is one tile
        // raster and many imagePart requests can share it.
        if (info.isSingleStrip()) {
            ImageSampleRaster strip;
            if ((strip = (ImageSampleRaster)info.getStripCache()) != null) {
                ImageUtil.copyRasterPart(strip, imagePart.x, imagePart.y, imagePart.width, imagePart.height, bandRaster, destLoc.x, destLoc.y);
                return;
            }
        }
        // One packed byte buffer per range; they are joined in range order before the raster is
        // built.
        byte[][] strips = new byte[ranges.length][];
        for (int i = 0; i < ranges.length; i++) {
            byte[] data = DecoderUncompressed.readRange(in, ranges[i]);
            // Reversal covers the whole buffer so the bit source sees codes in the order the
            // decoder expects.
            if (info.isInverseFillOrder())
                Bits.reverseBits(data, 0, data.length);
            // Math.multiplyExact throws ArithmeticException on int overflow instead of wrapping.
            // Example: width 100, 1 bit per pixel, 1 strip per pixel gives 100 bits.
            int bitWidth = Math.multiplyExact(tileRect.width, info.getBitsPerPixel()) / info.getStripsPerPixel();
            // Rounds the bit width up to whole bytes: (99 >> 3) + 1 = 13 bytes for 100 bits.
            int bytesPerRow = ((bitWidth - 1 >> 3) + 1);
            // Both work lines hold one byte per pixel and are reused for every row of this range.
            byte[] codingLine=new byte[tileRect.width];
            byte[] referenceLine = new byte[tileRect.width];
            // A new iterator per range makes each range decode from its own first row, with no
            // state carried over from the previous range.
            LineIterator iterator = new LineIterator(data, codingLine, referenceLine, tileRect.width);
            byte[] raw = new byte[Math.multiplyExact(bytesPerRow, tileRect.height)];
            for (int y = 0; y < tileRect.height; y++) {
                byte[] line = iterator.decodeLine();
                // Multiplication binds before the shift, so this is the bit offset of the row
                // start, (y * bytesPerRow) * 8; with 13 bytes per row, row 2 starts at bit 208.
                int bitPtr = y * bytesPerRow << 3;
                for (int x = 0; x < tileRect.width; x++) {
                    // Pixel value 0 in the decoded line becomes a set bit; any other value leaves
                    // the bit clear, as the raw buffer starts zeroed.
                    boolean isBlack = (line[x] == 0);
                    if (isBlack)
                        Bits.setBit(raw, bitPtr);
                    bitPtr++;
                }
            }
            strips[i] = raw;
        }
        ImageSampleRaster tileRaster = info.createTileRaster(tileRect, DecoderUncompressed.concatenate(strips));
        // Stores the new raster so the cache check above succeeds on the next call for this image.
        if (info.isSingleStrip())
            info.setStripCache(tileRaster);
        ImageUtil.copyRasterPart(tileRaster, imagePart.x, imagePart.y, imagePart.width, imagePart.height, bandRaster, destLoc.x, destLoc.y);
    }

    /**
     * Turns a G4 code stream into pixel rows, keeping a pair of lines in G4LineDuo. decodeLine
     * swaps the pair and then appends runs to the line returned by getReferenceLine; that line's
     * buffer is the row handed back.
     */
    static final class LineIterator {
        /**
         * Reads the encoded bytes with peek and skip; each call consumes exactly the length of the
         * code it matched.
         */
        private DefaultBitSource bitSource;

        private G4LineDuo lineDuo;

        LineIterator(byte[] bitData, byte[] codingLine, byte[] referenceLine, int width) {
            this.bitSource = new DefaultBitSource(bitData, 1, 0);
            this.lineDuo = new G4LineDuo(codingLine, referenceLine, width);
        }

        /**
         * Pass-mode handling: moves the coding line past the next changes and measures from the
         * output line's position to the reached change. The length is returned, not appended, so
         * decodeLine adds it to the next appended run.
         */
        private int readVerticalRun() {
            this.lineDuo.codePass();
            this.lineDuo.getCodingLine().nextChange();
            int startIndex = this.lineDuo.getCodingLine().getPosition();
            int length = startIndex - this.lineDuo.getReferenceLine().getPosition();
            // Moves the output line's read position to the measured change so later offsets are
            // taken from there.
            this.lineDuo.getReferenceLine().setReadPos(startIndex);
            this.lineDuo.getCodingLine().nextChange();
            return length;
        }

        /**
         * Reads one run length built from zero or more make-up codes of 64 or more plus one
         * terminating code under 64. Each table row is {code length, code value, run length}; the
         * first row whose code matches the top bits wins. Example: make-up 128 then terminating 5
         * returns 133.
         */
        private int readRunLength(int[][] table) {
            int totalLen = 0;
            while (true) {
                int[] code = null;
                int bits = this.bitSource.peek(16);
                for (int i = 0; i < table.length; i++) {
                    int[] testcode = table[i];
                    // Subtraction binds before the shift, so this keeps the top testcode[0] bits
                    // of the 16 peeked; for a 4-bit code the shift is 12.
                    if (bits >> 16 - testcode[0] == testcode[1]) {
                        code = testcode;
                        break;
                    }
                }
                // No table row matched, so the stream cannot be read further and the row is
                // abandoned.
                if (code == null) {
                    Message.print("DecoderCCITTG4", "Next 16 bits for horizontal code = " + Integer.toBinaryString(bits));
                    throw new RuntimeException("DecoderCCITTG4 : Invalid horizontal code " + Integer.toBinaryString(bits));
                }
                int codeLen = code[0];
                this.bitSource.skip(codeLen);
                int runLength = code[2];
                totalLen += runLength;
                // A terminating code ends the run; a make-up code loops to read the next part.
                if (runLength < 64)
                    return totalLen;
            }
        }

        /**
         * Decodes one row by reading mode codes until the output line reports complete or an end
         * code appears. appendLen carries pass-mode lengths forward into the next run that is
         * appended.
         */
        final byte[] decodeLine() {
            // The line written during the previous row becomes the other half of the pair for this
            // row.
            this.lineDuo.swapLines();
            int appendLen = 0;
            do {
                int bits = this.bitSource.peek(12);
                int modeIdx = -1;
                // Each codeTable row is tested as {length, unused here, mask, value}: the mask
                // picks the code's bits from the 12 peeked, and the first match gives the mode.
                for (int i = 0; i < 12; i++) {
                    int[] testCode = G4Modes.codeTable[i];
                    if ((bits & testCode[2]) == testCode[3]) {
                        modeIdx = i;
                        break;
                    }
                }
                if (modeIdx < 0)
                    throw new RuntimeException("DecoderCCITTG4 : Illegal mode " + Integer.toBinaryString(bits));
                int codeLen = G4Modes.codeTable[modeIdx][0];
                this.bitSource.skip(codeLen);
                switch (modeIdx) {
                    case 0:
                        appendLen += readVerticalRun();
                        continue;
                    case 1:
                        // Horizontal mode: two explicit runs follow, the first read with the code
                        // table for the output line's current colour. Pending pass lengths join
                        // only the first run; example pass 5 then white 10 and black 3 appends 15
                        // and then 3.
                        appendLen += readRunLength(this.lineDuo.getReferenceLine().isWhiteRun() ? G4HorizontalCodes.WHITE_CODES : G4HorizontalCodes.BLACK_CODES);
                        this.lineDuo.getReferenceLine().appendRun(appendLen);
                        appendLen = readRunLength(this.lineDuo.getReferenceLine().isWhiteRun() ? G4HorizontalCodes.WHITE_CODES : G4HorizontalCodes.BLACK_CODES);
                        this.lineDuo.getReferenceLine().appendRun(appendLen);
                        appendLen = 0;
                        this.lineDuo.codePass();
                        continue;
                    case 2:
                        // Vertical mode with offset 0: the run reaches exactly the change found on
                        // the coding line. Example: coding position 20, output position 12 appends
                        // a run of 8.
                        this.lineDuo.codePass();
                        appendLen += this.lineDuo.getCodingLine().getPosition() - this.lineDuo.getReferenceLine().getPosition();
                        this.lineDuo.getReferenceLine().appendRun(appendLen);
                        appendLen = 0;
                        this.lineDuo.getCodingLine().nextChange();
                        continue;
                    case 3:
                        // Vertical offsets +1, +2 and +3 extend the run past the coding change by
                        // that many pixels, then step to the next change.
                        this.lineDuo.codePass();
                        appendLen += this.lineDuo.getCodingLine().getPosition() - this.lineDuo.getReferenceLine().getPosition() + 1;
                        this.lineDuo.getReferenceLine().appendRun(appendLen);
                        appendLen = 0;
                        this.lineDuo.getCodingLine().nextChange();
                        continue;
                    case 4:
                        this.lineDuo.codePass();
                        appendLen += this.lineDuo.getCodingLine().getPosition() - this.lineDuo.getReferenceLine().getPosition() + 2;
                        this.lineDuo.getReferenceLine().appendRun(appendLen);
                        appendLen = 0;
                        this.lineDuo.getCodingLine().nextChange();
                        continue;
                    case 5:
                        this.lineDuo.codePass();
                        appendLen += this.lineDuo.getCodingLine().getPosition() - this.lineDuo.getReferenceLine().getPosition() + 3;
                        this.lineDuo.getReferenceLine().appendRun(appendLen);
                        appendLen = 0;
                        this.lineDuo.getCodingLine().nextChange();
                        continue;
                    case 6:
                        // Vertical offsets -1, -2 and -3 stop the run that many pixels before the
                        // coding change; stepBack is used instead of nextChange.
                        this.lineDuo.codePass();
                        appendLen += this.lineDuo.getCodingLine().getPosition() - this.lineDuo.getReferenceLine().getPosition() - 1;
                        this.lineDuo.getReferenceLine().appendRun(appendLen);
                        appendLen = 0;
                        this.lineDuo.getCodingLine().stepBack();
                        continue;
                    case 7:
                        this.lineDuo.codePass();
                        appendLen += this.lineDuo.getCodingLine().getPosition() - this.lineDuo.getReferenceLine().getPosition() - 2;
                        this.lineDuo.getReferenceLine().appendRun(appendLen);
                        appendLen = 0;
                        this.lineDuo.getCodingLine().stepBack();
                        continue;
                    case 8:
                        this.lineDuo.codePass();
                        appendLen += this.lineDuo.getCodingLine().getPosition() - this.lineDuo.getReferenceLine().getPosition() - 3;
                        this.lineDuo.getReferenceLine().appendRun(appendLen);
                        appendLen = 0;
                        this.lineDuo.getCodingLine().stepBack();
                        continue;
                    case 9:
                    case 10:
                        // Extension codes are rejected, so images that use them fail to decode.
                        throw new RuntimeException("DecoderCCITTG4 : Extended modes not supported");
                    case 11:
                        // Code 11 leaves the loop at once, ending the row even when it is not yet
                        // complete.
                        break;
                    default:
                        continue;
                }
                break;
            } while (!this.lineDuo.getReferenceLine().isComplete());
            // A short or long row is only reported; the buffer is returned anyway, so unwritten
            // pixels keep whatever values the buffer already holds.
            if (this.lineDuo.getReferenceLine().getWritePos() != this.lineDuo.getReferenceLine().getLength())
				Message.print("DecoderCCITTG4", "Returning pixel line of " + this.lineDuo
						.getReferenceLine().getWritePos() + " instead of " + this.lineDuo
						.getReferenceLine().getLength());
            return this.lineDuo.getReferenceLine().getBuffer();
        }
    }
}
