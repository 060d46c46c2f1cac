package com.torvibex.toolx.image.ext.tiff.coder;

import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.toolx.image.ext.tiff.Tag;

import java.io.OutputStream;
import java.util.ArrayList;

/**
 * For each step the encoder tries every mode on a counting writer and keeps the mode that covers
 * the most pixels per bit.
 */
public final class EncoderCCITTG4 implements I_Encoder {
    /**
     * Image width
     */
    private int width;

    private int runLimit;
    /**
     * Current line data
     */
    private byte[] currentLine;
    /**
     * Reference line data
     */
    private byte[] referenceLine;

    private int[] modeCounts;

    public EncoderCCITTG4(int width) {
        this.width = width;
        this.runLimit = width * 3;
        // Mode usage counts, indexed by mode number, kept for statistics only.
        this.modeCounts = new int[12];
    }

    /**
     * Read one raster line into a pixel buffer (1 for a zero bit, 0 otherwise)
     *
     * @param data  Bilevel raster
     * @param size  Number of pixels to read
     * @param destinationLine Pixel buffer
     */
    private static void readLine(ImageSampleRaster data, RasterCursor cursor, int size, byte[] destinationLine) {
        for (int x = 0; x < size; ++x) {
            int value = data.getBit(cursor, 0);

            // The buffer is inverted: a zero bit in the raster is stored as 1.
            destinationLine[x] = (byte) (value == 0 ? 1 : 0);
            cursor.next();
        }
    }

    /**
     * Write a mode code
     *
     * @param mode       Mode code to write
     * @param bitWriter Output (it can be a test class, without any actual output)
     * @param distance   Number of pixels covered by the code
     */
    private static void writeModeCode(final int mode, final BitWriter bitWriter, final int distance)
            throws Exception {
        int[] code = G4Modes.codeTable[mode];
        bitWriter.write(code[0], code[1], distance);
    }

    /**
     * Write a run of pixels, using horizontal codes
     *
     * @param codes     Codes for White or Black runs
     * @param run       Run length
     * @param bitWriter Output (it can be a test class, without any actual output)
     */
    private static void writeRun(int[][] codes, int run, BitWriter bitWriter) throws Exception {
        // Greedy: each pass takes the longest code that fits what is left of the run. The loop
        // goes on after a code of 64 or more, because a run must end with a code shorter than 64.
        // For example, 70 is written as 64 then 6, and 64 as 64 then a zero-length code.
        while (true) {
            int[] bestCode = null;

            for (int i = 0; i < codes.length; i++) {
                int length = codes[i][2];

                if (length <= run
                        && (bestCode == null || length > bestCode[2])) {
                    bestCode = codes[i];
                    // An exact fit cannot be beaten, so the scan stops early.
                    if (length == run) {
                        break;
                    }
                }
            }

            bitWriter.write(bestCode[0], bestCode[1], bestCode[2]);
            run -= bestCode[2];
            if (run == 0 && bestCode[2] < 64) {
                break;
            }
        }
    }

    /**
     * Write a vertical mode, and update pixel buffer
     *
     * @param mode       Mode code to write
     * @param offset     Position offset of the mode
     * @param distance   Run size of the current color
     * @param bitWriter It can be a test class, without any actual output
     */
    private void writeVertical(int mode, int offset, G4LineDuo duo, int distance, BitWriter bitWriter)
            throws Exception {
        G4Line codingLine = duo.getCodingLine();

        int a0Position = codingLine.getReadPos();

        // A positive offset that would reach past the line end writes nothing.
        if (offset > 0 && a0Position + offset > codingLine.getLength()) {
            return;
        }

        G4Line referenceLine = duo.getReferenceLine();

        int currentPos = referenceLine.getReadPos();

        // The mode only applies when the run matches this offset. Otherwise nothing is written,
        // and the counting writer reports 0 pixels, so encodeLine discards the mode.
        if (distance != a0Position - currentPos + offset) {
            return;
        }

        writeModeCode(mode, bitWriter, distance);

        referenceLine.setReadPos(currentPos + distance);
        referenceLine.setChangeCount(referenceLine.getChangeCount() + 1);

        if (offset < 0) {
            codingLine.stepBack();
        } else {
            codingLine.advanceChange();
        }
    }

    /**
     * Write a specific mode, and update pixel buffer
     *
     * @param mode       Mode code to write
     * @param distance   Run size of the current color
     * @param bitWriter It can be a test class, without any actual output
     */
    private void writeMode(int mode, G4LineDuo duo, int distance, BitWriter bitWriter) throws Exception {
        int a1, a2;
        switch (mode) {
            case 0:
                duo.getCodingLine().advanceChange();

                int length = duo.getCodingLine().getReadPos()
                        - duo.getReferenceLine().getReadPos();

                // Pass mode writes only when the run reaches beyond the reference change.
                if (distance > length) {
                    writeModeCode(0, bitWriter, length);
                    duo.getReferenceLine().setReadPos(duo.getCodingLine().getReadPos());
                    duo.getCodingLine().advanceChange();
                }

                return;
            case 1:
                G4Line line = duo.getReferenceLine();

                // Color and start position are taken before the changes are advanced
                int changeCount = line.getChangeCount();
                int startPos = line.getReadPos();

                a1 = line.advanceChange();
                a2 = line.advanceChange();

                int a0 = a1 - startPos;
                int b = a2 - a1;

                writeModeCode(1, bitWriter, 0);

                // An even change count means the current color comes first as a white run, then a
                // black run. An odd count swaps the two tables.
                if ((changeCount & 1) == 0) {
                    writeRun(G4HorizontalCodes.WHITE_CODES, a0, bitWriter);
                } else {
                    writeRun(G4HorizontalCodes.BLACK_CODES, a0, bitWriter);
                }

                if ((changeCount & 1) == 0) {
                    writeRun(G4HorizontalCodes.BLACK_CODES, b, bitWriter);
                } else {
                    writeRun(G4HorizontalCodes.WHITE_CODES, b, bitWriter);
                }

                return;
            case 2:
                writeVertical(mode, 0, duo, distance, bitWriter);
                return;
            case 3:
                writeVertical(mode, 1, duo, distance, bitWriter);
                return;
            case 4:
                writeVertical(mode, 2, duo, distance, bitWriter);
                return;
            case 5:
                writeVertical(mode, 3, duo, distance, bitWriter);
                return;
            case 6:
                writeVertical(mode, -1, duo, distance, bitWriter);
                return;
            case 7:
                writeVertical(mode, -2, duo, distance, bitWriter);
                return;
            case 8:
                writeVertical(mode, -3, duo, distance, bitWriter);
                return;
        }

    }

    /**
     * Output of mode and run codes
     */
    protected interface BitWriter {
        /**
         * Write a mode code
         *
         * @param code  Number of bits in the code
         * @param value Code bits
         * @param size  Number of pixels covered by the code
         */
        void write(int code, int value, int size) throws Exception;

    }

    /**
     * Helper BitWriter class to save compressed data as stream
     */
    protected static class StreamBitWriter implements BitWriter {
        private OutputStream stream;

        private int bitBuffer;
        private int bitCount;
        private int byteCount;

        protected StreamBitWriter(OutputStream stream) {
            this.stream = stream;
        }

        /**
         * Flush bit buffer into stream
         */
        protected void flush() throws Exception {
            // Whole bytes are taken from the top of the pending bits. stream.write keeps only the
            // low 8 bits, so the older bits still held in bitBuffer are dropped on output. After
            // this, fewer than 8 bits are pending, so a code of up to 24 bits still fits in the
            // int.
            while (this.bitCount >= 8) {
                this.bitCount -= 8;
                this.stream.write(this.bitBuffer >> this.bitCount);
                this.byteCount++;
            }
        }

        /**
         * Write a mode code
         *
         * @param code  Number of bits in the code
         * @param value Code bits
         * @param size  Number of pixels covered by the code
         */
        @Override
        public void write(int code, int value, int size) throws Exception {

            this.bitBuffer <<= code;
            this.bitCount += code;
            this.bitBuffer |= value;
            flush();
        }

        /**
         * Forwards bits in buffer to the underling output stream.
         * If the amount of bits in the buffer is not a multiple of 8,
         * the bits will be filled with zeroes until the next multiple of 8.
         *
         * @throws Exception if all the bits in the buffer cannot be written
         */
        protected void flushToByte() throws Exception {
            flush();

            if (this.bitCount > 0) {
                // Pads the last partial byte with zero bits. For example, 3 pending bits 101 are
                // written as 10100000.
                this.stream.write(this.bitBuffer << (8 - this.bitCount));
                this.byteCount++;
            }
            this.bitBuffer = 0;
            this.bitCount = 0;
        }

        protected int getByteCount() {
            return this.byteCount;
        }

    }

    /**
     * Helper BitWriter class to test codecs without actual output
     */
    protected static class TestBitWriter implements BitWriter {

        private int bitTotal;
        private int pixelTotal;

        /**
         * Write a mode code
         *
         * @param code  Number of bits in the code
         * @param value Code bits
         * @param size  Number of pixels covered by the code
         */
        @Override
        public void write(int code, int value, int size) throws Exception {

            this.bitTotal += code;
            this.pixelTotal += size;

        }

        protected int getBitCount() {
            return this.bitTotal;
        }

        protected int getPixelCount() {
            return this.pixelTotal;
        }

        protected void reset() {
            this.bitTotal = 0;
            this.pixelTotal = 0;
        }
    }

    /**
     * Return the description of this encoder = CCITT G4
     */
    @Override
    public final String getEncoderDescription() {
        return "CCITT G4";
    }


    /**
     * Encode data
     *
     * @param originalBitLevel Data to encode
     */
    @Override
    public final int encode(OutputStream stream, ImageSampleRaster originalBitLevel)
            throws Exception {
        // Only 1-bit rasters are accepted.
        if (originalBitLevel.getSampleModel().getBitsPerPixel() != 1) {
            throw new RuntimeException("EncoderCCITTG4 : Cannot compress non-bilevel images "
                    + originalBitLevel.getSampleModel());
        }

        int lineWidth = originalBitLevel.getWidth();
        int lineCount = originalBitLevel.getHeight();

        StreamBitWriter realBitWriter = new StreamBitWriter(stream);
        TestBitWriter codeTestBitWriter = new TestBitWriter();

        // Initialization of data structure
        if (this.currentLine == null || this.currentLine.length < lineWidth) {
            this.currentLine = new byte[lineWidth];
        }
        if (this.referenceLine == null || this.referenceLine.length < lineWidth) {
            this.referenceLine = new byte[lineWidth];
        }

        G4LineDuo duo = new G4LineDuo(this.currentLine, this.referenceLine, lineWidth);

        // Each row is read into the buffer of getReferenceLine(), and the lines are swapped once
        // before the loop and after every row.
        duo.swapLines();

        RasterCursor cursor = originalBitLevel.createCursor();

        for (int row = 0; row < lineCount; ++row) {

            cursor.setPosition(0, row);
            // Get data from input
            readLine(originalBitLevel, cursor, lineWidth, duo.getReferenceLine().getBuffer());

            this.encodeLine(duo, realBitWriter, codeTestBitWriter);

            // For next loop
            duo.swapLines();
        }

        // The returned count includes the padding byte.
        realBitWriter.flushToByte();

        return realBitWriter.getByteCount();
    }

    /**
     * @param pixelBuffer    Reference line and coding line
     * @param realBitWriter Output for real codes
     * @param testBitWriter Output for codes calculation
     */
    private void encodeLine(G4LineDuo pixelBuffer, BitWriter realBitWriter, TestBitWriter testBitWriter)
            throws Exception {
        while (!pixelBuffer.getReferenceLine().isReadAtEnd()) {

            // Re-initialize pixel buffer
            pixelBuffer.codePass();

            G4Line referenceLine = pixelBuffer.getReferenceLine();

            int maxSize = referenceLine.getLength();
            int colorValue = referenceLine.getReadPos();
            int pixelValue = referenceLine.getChangeCount();
            byte[] data = referenceLine.getBuffer();

            // The change-count parity gives the color of the run that starts at the read position.
            int m = (pixelValue & 1) == 0 ? 0 : 1;

            while (colorValue < maxSize && data[colorValue] == m) {
                ++colorValue;
            }

            int runSize = colorValue - referenceLine.getReadPos();

            int mode = -1;

            // Rapport longueur/taille mode courant maximal
            int bitRunRatioMax = 0;

            // Every mode except 1 is tried on the counting writer, with both lines' state saved
            // and restored. The ratio is pixels times 256 divided by bits. For example, 7 pixels
            // in 3 bits gives 597. Because the comparison is strict, a tie keeps the earlier mode.
            for (int tryMode = 0; tryMode <= 8; ++tryMode) {
                if (tryMode != 1) {
                    // Mesure le rapport efficacité/taille du mode actuel
                    testBitWriter.reset();
                    // Coding line data is altered during mode calculation
                    Object backup = pixelBuffer.getCodingLine().saveState();
                    Object altBackup = pixelBuffer.getReferenceLine().saveState();
                    writeMode(tryMode, pixelBuffer, runSize, testBitWriter);

                    // Restore data after mode calculation
                    pixelBuffer.getCodingLine().restoreState(backup);
                    pixelBuffer.getReferenceLine().restoreState(altBackup);

                    // Modes that wrote nothing are ignored, which also avoids division by zero.
                    if (testBitWriter.getPixelCount() != 0
                            && testBitWriter.getBitCount() != 0) {

                        int bitRunRatio = (testBitWriter.getPixelCount() << 8)
                                / testBitWriter.getBitCount();

                        if (mode < 0 || bitRunRatio > bitRunRatioMax) {
                            mode = tryMode;
                            bitRunRatioMax = bitRunRatio;
                        }
                    }
                }
            }

            // No measured mode: fall back to mode 1
            if (mode < 0) {
                mode = 1;
            }

            // Write best mode into real output
            int startPosition = pixelBuffer.getReferenceLine().getReadPos();

            writeMode(mode, pixelBuffer, runSize, realBitWriter);

            int stopPosition = pixelBuffer.getReferenceLine().getReadPos();

            // Chaque mode doit avancer le buffer de pixel d'un cran !
            if (stopPosition <= startPosition) {
                throw new RuntimeException("EncoderCCITTG4 : Encoding mode " + mode + " ("
                        + G4Modes.getModeName(mode) + ") did not advance pixel buffer : "
                        + startPosition + "->" + stopPosition);
            }

            // Just statistics
            ++this.modeCounts[mode];
        }
    }

    /**
     * Does nothing (G4 encoding does not need extra data)
     */
    @Override
    public final void endEncoding(ArrayList<Tag> extra, boolean littleEndian, boolean bigTiff) throws Exception {
        // Nothing to do
    }
}
