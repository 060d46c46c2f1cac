package com.torvibex.toolx.image.ext.standard;

import com.torvibex.tool.image.BufferedImageFactory;
import com.torvibex.tool.image.I_ImageWriter;
import com.torvibex.tool.image.ImageFormat;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.WriteOptionsEditor;
import com.torvibex.tool.image.WriteStatus;
import com.torvibex.tool.image.images.BandCachedImage;
import com.torvibex.tool.image.images.ImageARGB32;
import com.torvibex.tool.image.images.RawIntARGBImage;
import com.torvibex.tool.image.images.WrapperBufferedImage;
import com.torvibex.tool.image.util.ColorMap;
import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.itemio.FileOutput;
import com.torvibex.tool.mapcompression.CompressorStream;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Standard image writer for the JPG and GIF formats.
 */
public final class StandardWriter implements I_ImageWriter {
    
    /** Writes a JPG file.
     * @param sOutputName The file to write.
     * @param im The image to write.
     * @param quality The quality [1 to 100].
     * @param stm The progression listener.
     * @return The status.
     * @throws Exception If there was problems.
     */
    public static WriteStatus writeJPG(String sOutputName, StandardImage im,
        int quality, ProgressMonitor stm) throws Exception {
        // The StandardImage is converted to a BufferedImage in full before encoding, so the whole
        // image is held in memory.
        return writeJPG(sOutputName, im.asBufferedImage(), quality, stm);
    }

    /** Writes a JPG file.
     * @param out The file to write.
     * @param im The image to write.
     * @param quality The quality [1 to 100].
     * @param stm The progression listener.
     * @return The status.
     * @throws Exception If there was problems.
     */
    public static WriteStatus writeJPG(OutputStream out, StandardImage im,
        int quality, ProgressMonitor stm) throws Exception {
        return writeJPG(out, im.asBufferedImage(), quality, stm);
    }

    /** Writes a JPG file.
     * @param sOutputName The file to write.
     * @param bim The image to write.
     * @param quality The quality [1 to 100].
     * @param stm The progression listener.
     * @return The status.
     * @throws Exception If there was problems.
     */
    public static WriteStatus writeJPG(String sOutputName, BufferedImage bim,
        int quality, ProgressMonitor stm) throws Exception {
        // This overload closes the buffered file stream after writing; the stream overload only
        // writes and leaves closing to its caller.
        BufferedOutputStream out = new BufferedOutputStream(FileSystem
            .openOutputStream(sOutputName), 4096);
        WriteStatus retour;
        try {
            retour = writeJPG(out, bim, quality, stm);
        } finally {
            out.close();
        }
        return retour;
    }

    /** Writes a JPG file at the end of the stream.
     * @param out The stream to write to.
     * @param bim The image to write to.
     * @param quality The quality [1 to 100].
     * @param stm The progression listener.
     * @return The status.
     * @throws Exception If there was problems.
     */
    public static WriteStatus writeJPG(OutputStream out, BufferedImage bim,
        int quality, ProgressMonitor stm) throws Exception {
        // JPEG has no alpha channel, so an image with alpha is first copied into an opaque RGB int
        // image, read as packed ARGB with a scanline stride of w.
        if (bim.getColorModel().hasAlpha()) {
            int w = bim.getWidth(), h = bim.getHeight();
            Message
                .printWarning("StandardWriter",
                    "Removing alpha channel from image (" + w + "," + h
                        + ") for JPEG saving");
            // w * h is an int product; writeStream rejects images above Integer.MAX_VALUE pixels
            // before reaching this call.
            int[] argb = new int[w * h];
            bim.getRGB(0, 0, w, h, argb, 0, w);
            bim = BufferedImageFactory.createRGBInt(w, h, argb, false);
        }
        // Quality 1..100 is scaled to the encoder's 0..1 range, e.g. 80 becomes 0.8f.
        ImageUtil.encodeJPEG(bim, quality * 0.01f, out);
        return null;
    }

    /** Writes a GIF file.
     * @param sOutputName The file to write.
     * @param bim The image to write.
     * @param bInterlaced True if the writing is interlaced.
     * @return The status.
     * @throws Exception If there was problems.
     */
    public static WriteStatus writeGIF(String sOutputName, BufferedImage bim,
        boolean bInterlaced) throws Exception {
        return writeGIF(sOutputName, bim, bInterlaced, null);
    }

    /** Writes a GIF file.
     * @param sOutputName The file to write.
     * @param bim The image to write.
     * @param bInterlaced True if the writing is interlaced.
     * @param stm The progression listener.
     * @return The status.
     * @throws Exception If there was problems.
     */
    public static WriteStatus writeGIF(String sOutputName, BufferedImage bim,
        boolean bInterlaced, ProgressMonitor stm) throws Exception {
        return writeGIF(sOutputName, new WrapperBufferedImage(bim),
            bInterlaced, stm);
    }

    /** Writes a GIF file.
     * @param sOutputName The file to write.
     * @param im The image to write.
     * @param bInterlaced True if the writing is interlaced.
     * @param stm The progression listener.
     * @return The status.
     * @throws Exception If there was problems.
     */
    public static WriteStatus writeGIF(String sOutputName, StandardImage im,
        boolean bInterlaced, ProgressMonitor stm) throws Exception {
        BufferedOutputStream out = new BufferedOutputStream(
            FileSystem.openOutputStream(sOutputName), 4096);
        WriteStatus retour;
        try {
            retour = writeGIF(out, im, bInterlaced, stm);
        } finally {
            out.close();
        }
        return retour;
    }

    /** Writes a GIF file.
     * @param out The stream to write to.
     * @param im The image to write.
     * @param transpColor The color that is considered transparent.
     * @param bInterlaced True if the writing is interlaced.
     * @param stm The progression listener.
     * @return The status.
     * @throws Exception If there was problems.
     */
    public static WriteStatus writeGIF(OutputStream out, StandardImage im,
        Color transpColor, boolean bInterlaced, ProgressMonitor stm)
        throws Exception {
        // im is read twice below, once for the colour map and once for the pixel rows, and both
        // reads go through this BandCachedImage wrapper.
        im = new BandCachedImage(im, 20, 1);
        RawIntARGBImage api = ImageARGB32.create(im);
        int w = im.getWidth(), h = im.getHeight();
        if (stm != null)
            stm.newTask("Writing GIF", 0, h);
        // Compute the colormap
        int[] lut = new int[256];
        // lut receives up to 256 colours, the most a GIF palette holds; nbColor is how many were
        // used.
        int nbColor = ColorMap.makeColorMap(im, 0, 0, w, h, lut, 256, true, stm);

        // bpp is the smallest bit count with 2^bpp >= nbColor, at least 1; e.g. 5 colours give bpp
        // 3 (8 entries), 256 colours give 8.
        int bpp = 1;
        while ((1 << bpp) < nbColor)
            ++bpp;

        // Write the header
        out.write('G');
        out.write('I');
        out.write('F');
        out.write('8');
        out.write('9');
        out.write('a');

        // Write the logical screen description
        out.write(w); // size of the screen [2]
        out.write(w >> 8);
        out.write(h);
        out.write(h >> 8);
        // Packed byte: bit 7 marks a global colour table, bits 4-6 hold the colour resolution and
        // bits 0-2 the table size, both as bpp - 1.
        out.write(0x80 | ((bpp - 1) << 4) | (bpp - 1)); // Global ColorMap
        // Flag | number
        // of colors |
        // bpp
        out.write(0); // background color [1]
        out.write(0); // pixel aspect ratio [1]

        // Write the global color map
        for (int i = 0, nb = 1 << bpp; i < nb; ++i) {
            int rgb = i < nbColor ? lut[i] : 0;
            // write keeps the low byte, so each shift selects one channel of the packed RGB value.
            out.write(rgb >> 16); // red
            out.write(rgb >> 8); // green
            out.write(rgb); // blue
        }

        // Write the graphics control extension
        out.write(33); // 0x21
        out.write(249); // 0xF9
        out.write(4); // length
        out.write(0 | (transpColor == null ? 0 : 1)); // Flag for transparency
        out.write(0); // Timer [2]
        out.write(0);
        // Alpha is forced to 0xFF so the key matches the opaque values used for pixel lookups
        // below.
        int transpIndex = 0xFF000000;
        if (transpColor != null)
            transpIndex |= transpColor.getRGB() & 0xFFFFFF;
        out.write(transpColor == null ? 0 : ColorMap.indexOf(transpIndex, lut,
            nbColor));
        out.write(0); // block terminator

        // Write the image descriptor header
        out.write(',');
        out.write(0); // x offset [2]
        out.write(0);
        out.write(0); // y offset [2]
        out.write(0);
        out.write(w); // width [2]
        out.write(w >> 8);
        out.write(h); // height [2]
        out.write(h >> 8);
        // Bit 6 is the interlace flag; no local colour table is set, so the global one applies.
        out.write(0 | (bInterlaced ? 1 : 0) << 6); // interlace flag [1]

        // Write the data
        bpp = bpp < 2 ? 2 : bpp;
        out.write(bpp); // initial code size
        int[] argb = new int[w];
        int index;
        // The coder writes through bOut, which frames the compressed data as GIF sub-blocks.
        GIFBlockOutputStream bOut = new GIFBlockOutputStream(out);
        CompressorStream outStream = new CompressorStream(bOut, bpp, 12, false);
        if (!bInterlaced) {
            for (int y = 0; y < h; ++y) {
                if (stm != null)
                    stm.position(y);
                api.grabIntARGB(0, y, w, 1, argb);
                for (int x = 0; x < w; ++x) {
                    // Alpha is forced to 0xFF so every pixel matches an opaque colour map key;
                    // transparency comes only from transpColor.
                    int rgb = 0xFF000000 | argb[x];
                    index = ColorMap.indexOf(rgb, lut, nbColor);
                    outStream.write(index);
                }
            }
        } else {
            // Four interlaced passes
            int line = 0;
            // GIF interlace order: rows 0,8,16..., then 4,12,..., then 2,6,..., then all odd rows,
            // so each row is written exactly once; line keeps progress counting 0..h-1.
            for (int y = 0, p = 0, s; p < 4; ++p) {
                if (p == 0) {
                    y = 0;
                    s = 8;
                } else if (p == 1) {
                    y = 4;
                    s = 8;
                } else if (p == 2) {
                    y = 2;
                    s = 4;
                } else {
                    y = 1;
                    s = 2;
                }
                for (; y < h; y += s) {
                    if (stm != null)
                        stm.position(line++);
                    api.grabIntARGB(0, y, w, 1, argb);
                    for (int x = 0; x < w; ++x) {
                        int rgb = 0xFF000000 | argb[x];
                        index = ColorMap.indexOf(rgb, lut, nbColor);
                        outStream.write(index);
                    }
                }
            }
        }
        // The coder must be flushed and closed before bOut so its last codes are framed; bOut must
        // leave out open, since the trailer is written to out afterwards.
        outStream.flush();
        outStream.close();
        bOut.flush();
        bOut.close();

        // Write the trailer
        out.write(';');
        if (stm != null)
            stm.finishTask();
        return null;
    }

    /** Writes a GIF file.
     * @param out The stream to write to.
     * @param im The image to write.
     * @param bInterlaced True if the writing is interlaced.
     * @param stm The progression listener.
     * @return The status.
     * @throws Exception If there was problems.
     */
    public static WriteStatus writeGIF(OutputStream out, StandardImage im,
        boolean bInterlaced, ProgressMonitor stm) throws Exception {
        return writeGIF(out, im, null, bInterlaced, stm);
    }

    public StandardWriter() {
    }

    /*
     * (non-Javadoc)
     * @see com.torvibex.tool.image.I_ImageWriter#getDescription()
     */
    public final String getDescription() {
        return "Orbit Standard Image Writer";
    }

    /*
     * (non-Javadoc)
     * @see com.torvibex.tool.image.I_ImageWriter#getFormats()
     */
    public final ImageFormat[] getFormats() {
        // Formats are taken from StandardReader so reader and writer share the same format
        // instances.
        return new ImageFormat[] {
            StandardReader.GIF_FORMAT, StandardReader.JPG_FORMAT};
    }

    /*
     * (non-Javadoc)
     * @see com.torvibex.tool.image.I_ImageWriter#canWrite(java.lang.String,
     *      int, int)
     */
    public final WriteStatus canWrite(String sOutputName, int w, int h) {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.torvibex.tool.image.I_ImageWriter#printPropertyInfo(java.lang.String)
     */
    public final void printPropertyInfo(String sFormatName) {
        if (sFormatName.equalsIgnoreCase("JPG")) {
            System.out.println("Writing 24-bit JPG images :");
            System.out.println("    type : jpg");
            System.out
                .println("    quality : [1..100]"
                    + ", default is 50, high quality is 75, small size is 25");
        }
        if (sFormatName.equalsIgnoreCase("GIF")) {
            System.out.println("Writing 8-bit GIF images :");
            System.out.println("    type : gif");
            System.out.println("    interlaced : [true|false], default is true");
        }
    }

    /*
     * (non-Javadoc)
     * @see com.torvibex.tool.image.I_ImageWriter#getWriteOptionsEditor(java.lang.String)
     */
    public final WriteOptionsEditor getWriteOptionsEditor(String sFormatName) {
        // Both "JPG" and "JPEG" map to the JPEG editor, while printPropertyInfo recognises only
        // "JPG".
        if (sFormatName.equalsIgnoreCase("JPG")) {
            return new JPEGWriteOptionsEditor();
        } else if (sFormatName.equalsIgnoreCase("JPEG")) {
            return new JPEGWriteOptionsEditor();
        } else if (sFormatName.equalsIgnoreCase("GIF")) {
            return new GIFWriteOptionsEditor();
        } else {
            return null;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.torvibex.tool.image.I_ImageWriter#write(java.lang.String,
     *      java.awt.image.BufferedImage, java.util.Properties,
     *      com.torvibex.tool.progress.ProgressMonitor)
     */
    public final WriteStatus write(String sOutputName, BufferedImage bim,
        Properties props, ProgressMonitor stm) throws Exception {
        return write(sOutputName, new WrapperBufferedImage(bim), props, stm);
    }

    /*
     * (non-Javadoc)
     * @see com.torvibex.tool.image.I_ImageWriter#write(java.lang.String,
     *      com.torvibex.tool.image.StandardImage, java.util.Properties,
     *      com.torvibex.tool.progress.ProgressMonitor)
     */
    public final WriteStatus write(String sOutputName, StandardImage im,
        Properties props, ProgressMonitor stm) throws Exception {
        // The file stream is closed here after writeStream, which only writes.
        BufferedOutputStream out = new BufferedOutputStream(FileSystem
            .openOutputStream(sOutputName), 16384);
        WriteStatus retour;
        try {
            retour = writeStream(out, im, props, stm);
        } finally {
            out.close();
        }
        return retour;
    }

    /*
     * (non-Javadoc)
     * @see com.torvibex.tool.image.I_ImageWriter#canWriteStream(java.lang.String)
     */
    public final boolean canWriteStream(String sOutputName) {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.torvibex.tool.image.I_ImageWriter#writeStream(java.io.OutputStream,
     *      com.torvibex.tool.image.StandardImage, java.util.Properties,
     *      com.torvibex.tool.progress.ProgressMonitor)
     */
    public final WriteStatus writeStream(OutputStream out, StandardImage im,
        Properties props, ProgressMonitor stm) throws Exception {
        // props must contain "type"; without it sType is null and the comparison below throws.
        String sType = props.getProperty("type");
        if (sType.equalsIgnoreCase("JPG")) {
            long w = im.getWidth(), h = im.getHeight();
            // The product is taken in long so the check sees the true pixel count; JPEG writing
            // copies the image into int-indexed pixel arrays.
            if (w * h > Integer.MAX_VALUE)
                throw new RuntimeException(
                    "StandardWriter : Image is too big (" + w + "," + h
                        + ") for JPEG (" + w * h + " pixels)");
            // Quality defaults to 80 and is clamped to 1..100; non-numeric text throws
            // NumberFormatException.
            int quality = Integer
                .parseInt(props.getProperty("quality", "80"));
            if (quality <= 0)
                quality = 1;
            else if (quality > 100)
                quality = 100;
            return writeJPG(out, im, quality, stm);
        } else if (sType.equalsIgnoreCase("GIF")) {
            // Interlacing is on only for "true" in any case; absent or any other text means false.
            boolean bInterlaced = props.getProperty("interlaced", "false")
                .equalsIgnoreCase("true");
            return writeGIF(out, im, ImageWriteManager
                .getTransparentColor(props), bInterlaced, stm);
        }
        // Any other type yields a status rather than an exception.
        return new WriteStatus(3);
    }

    /*
     * (non-Javadoc)
     * @see com.torvibex.tool.image.I_ImageWriter#canWriteFileOutput(java.lang.String)
     */
    public final boolean canWriteFileOutput(String sOutputName) {
        // File output is not supported, so writeFileOutput below only throws.
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.torvibex.tool.image.I_ImageWriter#writeFileOutput(com.torvibex.tool.itemio.FileOutput,
     *      com.torvibex.tool.image.StandardImage, java.util.Properties,
     *      com.torvibex.tool.progress.ProgressMonitor)
     */
    public final WriteStatus writeFileOutput(FileOutput fOut, StandardImage im,
        Properties props, ProgressMonitor stm) throws Exception {
        throw new RuntimeException("StandardWriter : File output is not implemented");
    }

}
