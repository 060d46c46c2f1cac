package com.torvibex.tool.image;

import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.tool.mutable.MDouble;

/**
 * Reads the images of a file. A reader needs a public no-argument constructor (the
 * ImageReadManager makes one per file from its class name) and is opened before use.
 */
public interface I_ImageReader {
    /** Description of the reader and its input. */
    String getDescription();

    /** Formats the reader reads. */
    ImageFormat[] getFormats();

    /** Opens a file. */
    void open(String path) throws Exception;

    /** Opens an input. */
    void open(RandomItemInput input) throws Exception;

    /** Closes the input. */
    void close() throws Exception;

    /** Number of images. */
    int getImageCount() throws Exception;

    /** Description of image index. */
    ImageInfo getImageInfo(int index) throws Exception;

    /** Image index, whole. */
    StandardImage getImage(int index) throws Exception;

    /**
     * The rectangle (x,y,width,height) of image index, at the scale asked in scale (null = 1);
     * the reader writes back the scale it used.
     */
    StandardImage getImage(int index, int x, int y, int width, int height, MDouble scale)
            throws Exception;
}
