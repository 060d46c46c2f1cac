package com.torvibex.tool.image.util;

import java.awt.Rectangle;

/**
 * The content of one tile as a tile server hands it on, with the pixel bounds of the tile in its
 * image; each subclass keeps one kind of content (encoded bytes, raw samples, a colour, a URL).
 */
public abstract class ImageLoader {
    /** Pixel bounds of the tile in its image. */
    protected final Rectangle bounds;

    /** Create a loader of the tile at bounds. */
    protected ImageLoader(Rectangle bounds) {
        this.bounds = bounds;
    }
}
