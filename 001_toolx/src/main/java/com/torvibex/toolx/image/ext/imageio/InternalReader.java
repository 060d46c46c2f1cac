/*
 * Reads any image format the installed javax.imageio readers support through the I_ImageReader
 * interface. open stores the input, then uses a short-lived ImageIO reader under the lock to
 * record the number of images and their sizes. Those sizes answer the count, info and image calls,
 * while the returned IIOImage objects use getLock and getInput to reach the data. createReader and
 * disposeReader must be used in pairs so that each stream opened for a reader is closed again.
 */
package com.torvibex.toolx.image.ext.imageio;

import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.ImageFormat;
import com.torvibex.tool.image.ImageInfo;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.StandardModels;
import com.torvibex.tool.itemio.RandomAccessFileInput;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.tool.mutable.MDouble;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashSet;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Reads every format that javax.imageio reads; IIOReader loads it by name.
 */
public final class InternalReader implements I_ImageReader {

    /**
     * Set by open and cleared by close.
     */
    private RandomItemInput input;
    /**
     * Serialises use of the input, because createReader may seek in it and read from it.
     */
    private Object lock = new Object();
    /**
     * Filled by open, with one entry per image index; they stay null until open succeeds.
     */
    private int[] widths;
    private int[] heights;

    public InternalReader() {
    }

    public final String getDescription() {
        // Uses an empty name when no input is open, so the description also works before open and
        // after close.
        return "[ImageIO Reader to '" + (input == null ? "" : input.getDescription()) + "']";
    }

    public final ImageFormat[] getFormats() {
        // The formats follow the suffixes of the ImageIO readers installed at call time.
        return formats(ImageIO.getReaderFileSuffixes());
    }

    /** Returns one format per distinct (lower-case) ImageIO file suffix. */
    static ImageFormat[] formats(String[] names) {
        // Keeps the first-seen order while dropping suffixes that differ only in case, so "jpg",
        // "JPG", "jpeg" give two formats.
        LinkedHashSet<String> suffixes = new LinkedHashSet<String>();
        for (String s : names)
            suffixes.add(s.toLowerCase());
        ImageFormat[] formats = new ImageFormat[suffixes.size()];
        int i = 0;
        for (String s : suffixes)
            formats[i++] = new ImageFormat(IIOFormatNames.describeExtension(s), s, false, false, false);
        return formats;
    }

    public final void open(String filename) throws Exception {
        open(new RandomAccessFileInput(filename));
    }

    /**
     * Opens the input and reads the number and the sizes of its images.
     */
    public final void open(RandomItemInput input) throws Exception {
        // Stored before reading, so the description names the input even if opening or reading
        // fails.
        this.input = input;
        // The input must be open before createReader, which asks for its length and bytes.
        input.open();
        synchronized (lock) {
            ImageReader reader = createReader(input);
            try {
                // true allows the reader to scan the whole stream in order to count the images.
                int n = reader.getNumImages(true);
                widths = new int[n];
                heights = new int[n];
                for (int i = 0; i < n; i++) {
                    widths[i] = reader.getWidth(i);
                    heights[i] = reader.getHeight(i);
                }
            } finally {
                // Runs even if a size query fails, so the reader and its stream are always
                // released; the sizes are kept and only the reader goes.
                disposeReader(reader);
            }
        }
    }

    public final void close() throws Exception {
        // A second close, or a close before open, only clears the field.
        if (input != null)
            input.close();
        input = null;
    }

    public final int getImageCount() throws Exception {
        return widths.length;
    }

    public final ImageInfo getImageInfo(int index) throws Exception {
        // Every image is described with scale 1.0 and the 8-bit ARGB model, whatever the source
        // format.
        return new ImageInfo(index, widths[index], heights[index], new double[] {1.0}, StandardModels.SM_4BAND_8BIT_PACKED,
            StandardModels.CM_ARGB, null, null, null, null, null, null);
    }

    public final StandardImage getImage(int index) throws Exception {
        // Covers the whole image, from 0,0 to the recorded size.
        return new IIOImage(this, index, 0, 0, widths[index], heights[index]);
    }

    public final StandardImage getImage(int index, int x, int y, int w, int h, MDouble scale) throws Exception {
        // Only scale 1.0 is offered, so a given holder is set to it and the region is taken as
        // requested.
        if (scale != null)
            scale.set(1.0);
        return new IIOImage(this, index, x, y, w, h);
    }

    /** Returns the lock guarding the input. */
    final Object getLock() {
        return lock;
    }

    /** Returns the input; callers hold the lock. */
    final RandomItemInput getInput() {
        return input;
    }

    /**
     * Creates an ImageIO reader on the input (its file, else its bytes); the caller disposes it
     * with disposeReader.
     */
    static ImageReader createReader(RandomItemInput input) throws Exception {
        ImageInputStream stream;
        // hasFile gives a path or null; with a path, ImageIO reads the file directly.
        if (input.hasFile() != null) {
            stream = ImageIO.createImageInputStream(new File(input.hasFile()));
        } else {
            // Otherwise the whole input is copied into memory, so its length must fit an int
            // array.
            byte[] data = new byte[(int)input.getLength()];
            // Rewinds first, since earlier reads may have left the input at another position.
            input.seek(0);
            input.readBytes(data, 0, data.length);
            stream = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
        }
        // The first reader that claims the stream is used.
        Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
        if (!readers.hasNext()) {
            // Closed before throwing so that a failed lookup leaves no stream open.
            stream.close();
            throw new RuntimeException("InternalReader : No ImageIO reader for '" + input.getDescription() + "'");
        }
        ImageReader reader = readers.next();
        reader.setInput(stream);
        return reader;
    }

    /** Disposes a reader from createReader and closes the stream it reads. */
    static void disposeReader(ImageReader reader) throws IOException {
        // Taken before dispose so that the stream can still be closed after the reader is
        // released.
        Object in = reader.getInput();
        reader.dispose();
        if (in instanceof ImageInputStream)
            ((ImageInputStream)in).close();
    }
}
