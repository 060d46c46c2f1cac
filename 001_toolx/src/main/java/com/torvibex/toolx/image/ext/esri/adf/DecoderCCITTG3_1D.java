/*
 * Decodes one-dimensional CCITT Group 3 run-length data into an int array. Each line alternates
 * white and black runs, starting with white, and each run is read as makeup codes followed by one
 * terminating code from the shared horizontal code tables.
 */
package com.torvibex.toolx.image.ext.esri.adf;

import com.torvibex.tool.bitsource.DefaultBitSource;
import com.torvibex.tool.message.Message;
import com.torvibex.toolx.image.ext.tiff.coder.G4HorizontalCodes;

final class DecoderCCITTG3_1D {

    private DefaultBitSource bitSource;
    /**
     * When true, the bit position is moved to the next byte boundary after each decoded line.
     */
    private boolean lAlignOnByte;

    public DecoderCCITTG3_1D(byte[] b, boolean lAlignOnByte) {
        this.lAlignOnByte = lAlignOnByte;
        bitSource = new DefaultBitSource(b, 1, 0);
    }

    /**
     * Each table entry holds the code length in bits, the code value and the run length; a
     * negative run length marks a control code. Runs of 64 or more are summed until a run below 64
     * ends the loop, so makeup 128 followed by terminating 5 gives 133.
     */
    private static int readRun(DefaultBitSource bitSource, int[][] codes) {
        int codeValue = 0;
        while (true) {
            int codeBits = 16;
            int bits = bitSource.peek(codeBits);

            int[] cs = null;
            for (int ii = 0; ii < codes.length; ii++) {
                int[] c = codes[ii];
                // The peeked 16 bits are right-shifted to keep only the entry's code length, and
                // the first matching entry is used.
                if ((bits >> (codeBits - c[0])) == c[1]) {
                    cs = c;
                    break;
                }
            }
            if (cs == null) {
                Message.print("DecoderCCITTG3_1D", "Next 16 bits for horizontal code = " + Integer.toBinaryString(bits));
                throw new RuntimeException("DecoderCCITTG3_1D : Invalid horizontal code " + Integer.toBinaryString(bits));
            }
            if (cs[2] < 0) { // Found as control code
                throw new RuntimeException("DecoderCCITTG3_1D : Found control code "
                        + cs[1] + " (" + cs[0] + " bit) value " + cs[2] + ", expected horizontal code");
            }
            bitSource.skip(cs[0]);
            int runLength = cs[2];
            codeValue += runLength;

            if (runLength < 64) {
                break;
            }
        }

        return codeValue;
    }

    /**
     * result must hold lineWidth * height values, and row y starts at y * lineWidth. A run past
     * the line end throws, and a line stops as soon as a run ends exactly at lineWidth.
     */
    public final void decode(int[] result, int lineWidth, int height, int bgColor, int fgColor) {
        for (int y = 0; y < height; y++) {
            int lineBytesOffset = y * lineWidth;
            int x = 0;
            while (true) {
                int codeValue = readRun(bitSource, G4HorizontalCodes.WHITE_CODES);

                int lEnd = (x + codeValue);
                if (lEnd > lineWidth) {
                    throw new RuntimeException("DecoderCCITTG3_1D : Exceeded line width " + lineWidth + " with white run to " + lEnd);
                }
                for (int ii = 0; ii < codeValue; ii++) {// toggleWhite
                    result[lineBytesOffset++] = bgColor;
                }

                if (lEnd == lineWidth) {
                    break;
                }
                codeValue = readRun(bitSource, G4HorizontalCodes.BLACK_CODES);

                x = lEnd + codeValue;
                if (x > lineWidth) {
                    throw new RuntimeException("DecoderCCITTG3_1D : Exceeded line width " + lineWidth + " with black run to " + x);
                }
                for (int ii = 0; ii < codeValue; ii++) {// toggleBlack
                    result[lineBytesOffset++] = fgColor;
                }

                if (x == lineWidth) {
                    break;
                }
            }
            if (lAlignOnByte) {
                // After 13 bits have been read, 13 & 7 = 5, so 3 bits are skipped to reach bit 16.
                int lOffset = bitSource.getBitsRead() & 0x7;
                if (lOffset > 0) {
                    bitSource.skip(8 - lOffset);
                }
            }
        }
    }
}
