package com.torvibex.tool.image.images;

/**
 * An image whose pixels can be read as packed ARGB ints.
 */
public interface RawIntARGBImage {
    /** Width in pixels. */
    int getWidth();

    /** Height in pixels. */
    int getHeight();

    /** Reads the rectangle (x,y,w,h) into buffer as ARGB ints, row after row from index 0. */
    void grabIntARGB(int x, int y, int w, int h, int[] buffer) throws Exception;
}
