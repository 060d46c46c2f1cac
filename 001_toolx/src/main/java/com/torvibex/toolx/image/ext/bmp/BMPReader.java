/*
 * Opens a BMP file or input, reads its header and palette once in open, and then serves a single
 * image whose pixels BMPImage fetches later through getInput and getLock. The bit depth picks both
 * the sample and the color model, and only 1, 8, 24 and 32 bits per pixel are accepted there.
 * Header reading and every BMPImage grab synchronize on the same lock object because they share
 * one seekable input.
 */
package com.torvibex.toolx.image.ext.bmp;

import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageFormat;
import com.torvibex.tool.image.ImageInfo;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.StandardModels;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.itemio.RandomAccessFileInput;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MDouble;

/**
 * Image reader for the BMP format.
 */
public final class BMPReader
        implements I_ImageReader {

    static final ImageFormat FORMAT = new ImageFormat(
            "Windows Bitmap", "bmp", false, false, false);
    private RandomItemInput input;
    /**
     * Shared with every BMPImage made by this reader so that each seek and the read after it stay
     * together.
     */
    private Object lock = new Object();
    private BMPInfo info;

    /**
     * Creates a new instance of BMPReader
     */
    public BMPReader() {
    }

    /**
     * Little-endian: the byte at off is the low byte, so the bytes 0x36, 0x00 give 54.
     */
    static final int readShort(byte[] buf, int off) {
        return (buf[off] & 0xff) | ((buf[off + 1] & 0xff) << 8);
    }

    /**
     * Combines four bytes, low byte first, into a signed int, so a top byte of 0x80 or more gives
     * a negative value.
     */
    static final int readInt(byte[] buf, int o) {
        return (buf[o] & 0xff) | ((buf[o + 1] & 0xff) << 8)
                | ((buf[o + 2] & 0xff) << 16) | ((buf[o + 3] & 0xff) << 24);
    }

    public final String getDescription() {
        return "[BMP Reader to '" + this.input.getDescription() + "']";
    }

    @Override
    public final ImageFormat[] getFormats() {
        return new ImageFormat[]{FORMAT};
    }

    static ImageSampleModel sampleModelFor(int pbpp) {
        if (pbpp == 1) {
            return StandardModels.SM_BIT; // indexed image 1bit per pixel
        } else if (pbpp == 8) {
            return StandardModels.SM_1BAND_8BIT; // indexed image 8 bits per pixel
        } else if (pbpp == 24) {
            return StandardModels.SM_3BAND_8BIT; // RGB image 24bits per pixel
        } else if (pbpp == 32) {
            return StandardModels.SM_4BAND_8BIT; // ARGB image 32bits per pixel 
        } else {
            throw new RuntimeException("BMPReader : Unsupported bit depth " + pbpp);
        }
    }

    static ImageColorModel colorModelFor(int pbpp) {
        if (pbpp == 1) {
            return StandardModels.CM_INDEXED; // indexed image 1bit per pixel
        } else if (pbpp == 8) {
            return StandardModels.CM_INDEXED; // indexed image 8 bits per pixel
        } else if (pbpp == 24) {
            return StandardModels.CM_BGR; // 24bits per pixel RGB image 
        } else if (pbpp == 32) {
            return StandardModels.CM_BGRA; // 32bits per pixel ARGB image 
        } else {
            throw new RuntimeException("BMPReader : Unsupported bit depth " + pbpp);
        }
    }

    private BMPInfo readHeader()
            throws Exception {
        synchronized (this.lock) {
            // 54 bytes cover the 14-byte file header plus a 40-byte info header.
            final int HEADER_LEN = 0x36; // Normal header
            BMPInfo hdr;
            byte[] buf = new byte[HEADER_LEN];
            // Reads from the current position, so this must run right after open(). The palette is
            // read straight after the full info header, whose size is stored at offset 14.
            this.input.readBytes(buf, 0, HEADER_LEN);
            hdr = new BMPInfo(buf);
            if (!hdr.isValidSignature()) {
                throw new RuntimeException("BMPReader : Invalid BMP signature");
            }

            int bpp = hdr.getBitsPerPixel();
            // Only depths up to 8 bits carry a palette; deeper images leave the color table null.
            if (bpp <= 8)
            {
                int colorCount = hdr.getColorCount();
                // Rejects any count that the depth's palette could not hold, such as more than 256
                // at 8 bits, before it sizes the 4-bytes-per-entry buffer.
                if (colorCount < 0 || colorCount > (1 << bpp)) {
                    throw new RuntimeException("BMPReader : Invalid color count " + colorCount);
                }
                int infoHeaderSize = readInt(buf, 14);
                // Skips the part of a longer info header beyond the 40 bytes already read, so the
                // palette read starts right after it.
                if (infoHeaderSize > 40) {
                    byte[] extra = new byte[infoHeaderSize - 40];
                    this.input.readBytes(extra, 0, extra.length);
                }
                byte[] b = new byte[colorCount * 4];
                this.input.readBytes(b, 0, b.length);
                int[] colorTable = new int[colorCount];
                for (int i = 0; i < colorCount; i++) {
                    int c = readInt(b, i * 4);
                    // Each palette entry is read as a little-endian int with its top byte forced
                    // to 0xff, so every color is fully opaque.
                    colorTable[i] = c | 0xff000000;
                }
                hdr.setColorTable(colorTable);
            }
            return hdr;
        }
    }

    @Override
    public final void open(String filename)
            throws Exception {
        if (!FileSystem.exists(filename)) {
            throw new RuntimeException(
                    "BMPReader : Unable to find file '"
                    + filename + "'");
        }
        this.open(new RandomAccessFileInput(filename));
    }

    @Override
    public final void open(RandomItemInput input)
            throws Exception {
        // readHeader reads from the position the input has just after opening, so opening must
        // come first.
        this.input = input;
        this.input.open();
        this.info = readHeader();
    }

    @Override
    public final void close() {
        // A second close does nothing; a failure while closing is reported through
        // Message.printError and not rethrown, and input is cleared in either case.
        if (this.input == null) {
            return;
        }
        try {
            this.input.close();
        } catch (Exception ex) {
            Message.printError("BMPReader", ex, "Error while closing input");
        }
        this.input = null;
    }

    @Override
    public final int getImageCount()
            throws Exception {
        return 1;
    }

    @Override
    public final ImageInfo getImageInfo(int pIndex)
            throws Exception {
        // Describes the same image whatever pIndex is, with a single 1.0 in the double array and
        // the models chosen by bit depth.
        return new ImageInfo(
                0,
                this.info.getWidth(), // width
                this.info.getHeight(), // height
                new double[]{1.0},
                sampleModelFor(this.info.getBitsPerPixel()),
                colorModelFor(this.info.getBitsPerPixel()),
                null,
                null,
                null,
                null,
                null,
                null);
    }

    @Override
    public final StandardImage getImage(int pIndex)
            throws Exception {
        // pIndex is not checked; the view returned always spans the whole image.
        return new BMPImage(this, this.info, 0, 0, this.info.getWidth(), this.info.getHeight());
    }

    @Override
    public final StandardImage getImage(int pIndex,
            int x, int y, int width, int height,
            MDouble scale)
            throws Exception {
        // No subsampling is done, so the scale reported back is always 1.0, and the requested
        // rectangle goes unchanged to BMPImage, which validates it.
        if (scale != null) {
            scale.set(1.0);
        }
        return new BMPImage(this, this.info, x, y, width, height);
    }

    final Object getLock() {
        return this.lock;
    }

    final RandomItemInput getInput()
            throws Exception {
        return this.input;
    }
}
