package com.torvibex.tool.image.util;

import java.awt.Rectangle;

/**
 * A tile held as width x height raw samples of the image's sample model (more than 8 bits
 * each), row after row: length bytes at offset in data.
 */
public final class ImageLoaderRaw extends ImageLoader {
    private final byte[] data;
    private final int offset;
    private final int length;
    private final int width;
    private final int height;

    /** Create a loader of the width x height tile at bounds, in data[offset, offset+length). */
    public ImageLoaderRaw(byte[] data, int offset, int length, int width, int height,
            Rectangle bounds) {
        super(bounds);
        this.data = data;
        this.offset = offset;
        this.length = length;
        this.width = width;
        this.height = height;
    }
}
