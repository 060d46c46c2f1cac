package com.torvibex.tool.image.util;

import java.awt.Rectangle;
import java.util.Properties;

/**
 * A tile held as a JPG stream: length bytes at offset in data.
 */
public final class ImageLoaderJPG extends ImageLoader {
    private final byte[] data;
    private final int offset;
    private final int length;
    private final Properties properties;

    /** Create a loader of the JPG stream data[offset, offset+length) of the tile at bounds. */
    public ImageLoaderJPG(byte[] data, int offset, int length, Rectangle bounds,
            Properties properties) {
        super(bounds);
        this.data = data;
        this.offset = offset;
        this.length = length;
        this.properties = properties;
    }
}
