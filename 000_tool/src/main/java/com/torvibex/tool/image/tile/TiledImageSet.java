package com.torvibex.tool.image.tile;

/**
 * A file or service that offers an image as a pyramid of {@link TiledImage} levels, for tile
 * servers; the implementations open asynchronously and hand themselves over through a promise.
 */
public interface TiledImageSet {
}
