package com.torvibex.tool.image.tile;

import com.torvibex.tool.image.util.ImageLoader;

import java.awt.Rectangle;

/**
 * The data of a run of consecutive tiles of one level: the raw tile headers and tile bytes read
 * from a file, or one loader per tile.
 */
public final class TileData {
    private final int imageIndex;
    private final int tileX;
    private final int tileY;
    private final int tileCount;
    private byte[] headerData;
    private byte[] tileData;
    private ImageLoader[] tileLoaders;

    /**
     * Create the data of tileCount tiles starting at tile (tileX, tileY) of level imageIndex.
     */
    public TileData(int imageIndex, int tileX, int tileY, int tileCount, byte[] headerData,
            byte[] tileData) {
        this.imageIndex = imageIndex;
        this.tileX = tileX;
        this.tileY = tileY;
        this.tileCount = tileCount;
        this.headerData = headerData;
        this.tileData = tileData;
    }

    /**
     * Pixel bounds of tile (tileX, tileY) in an image, clipped to the image: the last column and
     * row of tiles may be smaller than the tile size.
     */
    public static Rectangle getImageTileBounds(int imageWidth, int imageHeight, int tileWidth,
            int tileHeight, int tileX, int tileY) {
        int x = tileX * tileWidth;
        int y = tileY * tileHeight;
        return new Rectangle(x, y, Math.min(tileWidth, imageWidth - x),
                Math.min(tileHeight, imageHeight - y));
    }

    /** Column of the first tile. */
    public int getTileX() {
        return tileX;
    }

    /** Row of the first tile. */
    public int getTileY() {
        return tileY;
    }

    /** Number of tiles in the run. */
    public int getTileCount() {
        return tileCount;
    }

    /** The raw tile headers, one record per tile, or null. */
    public byte[] getHeaderData() {
        return headerData;
    }

    /** Set the raw tile headers. */
    public void setHeaderData(byte[] headerData) {
        this.headerData = headerData;
    }

    /** The tile bytes of all tiles, back to back, or null. */
    public byte[] getTileData() {
        return tileData;
    }

    /** Set the tile bytes. */
    public void setTileData(byte[] tileData) {
        this.tileData = tileData;
    }

    /** The loaders of the tiles, one per tile (an entry may be null), or null. */
    public ImageLoader[] getTileLoaders() {
        return tileLoaders;
    }

    /** The loader of tile i of the run. */
    public ImageLoader getTileLoader(int i) {
        return tileLoaders[i];
    }

    /** Set the loaders of the tiles. */
    public void setTileLoaders(ImageLoader[] tileLoaders) {
        this.tileLoaders = tileLoaders;
    }
}
