package com.torvibex.tool.image.tile;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * One level of a {@link TiledImageSet}: an image cut into a grid of equal tiles.
 */
public interface TiledImage {
    /** Width of the level, in pixels. */
    int getWidth();

    /** Height of the level, in pixels. */
    int getHeight();

    /** Width of one tile, in pixels. */
    int getTileWidth();

    /** Height of one tile, in pixels. */
    int getTileHeight();

    /** Number of tile columns. */
    int getTileCountX();

    /** Number of tile rows. */
    int getTileCountY();

    /** Pixel-to-world transform of the level, or null when not georeferenced. */
    AffineTransform getGeoTransform();

    /** Offset of the tile grid, in tiles. */
    Point2D.Double getTileGridOffset();

    /** Pixel size scale of the level against the full-resolution level (1, 1/2, 1/4 ...). */
    double getPixelSizeScale();
}
