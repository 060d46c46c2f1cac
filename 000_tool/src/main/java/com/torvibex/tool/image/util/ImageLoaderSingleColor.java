package com.torvibex.tool.image.util;

import java.awt.Rectangle;

/**
 * A tile whose pixels all have one ARGB colour.
 */
public final class ImageLoaderSingleColor extends ImageLoader {
    private final int argb;
    private final int width;
    private final int height;

    /** Create a loader of the width x height tile at bounds, filled with argb. */
    public ImageLoaderSingleColor(int argb, int width, int height, Rectangle bounds) {
        super(bounds);
        this.argb = argb;
        this.width = width;
        this.height = height;
    }
}
