package com.torvibex.tool.image.raster;

/**
 * Position of a pixel in a raster; next() steps one column, wrapping to the next row.
 */
public final class RasterCursor {
    private final int width;
    private int x;
    private int y;

    /** Creates a cursor at (0,0) on a raster of the given width. */
    public RasterCursor(int width) {
        this.width = width;
    }

    /** Moves to pixel (x,y). */
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Moves to the next pixel. */
    public void next() {
        if (++this.x >= this.width) {
            this.x = 0;
            this.y++;
        }
    }

    /** Column. */
    public int getX() {
        return this.x;
    }

    /** Row. */
    public int getY() {
        return this.y;
    }
}
