/*
 * Wraps a rectangle of a BufferedImage and reads ARGB pixels straight from it with getRGB.
 * asBufferedImage hands out the image itself or a sub-image that shares its pixels, never a copy.
 */
package com.torvibex.tool.image.images;

import java.awt.image.BufferedImage;

/**
 * A StandardImage (packed ARGB) on the rectangle (x,y,width,height) of a BufferedImage.
 */
public final class WrapperBufferedImage extends WrapperImage {
    private final BufferedImage image;

    /** The whole BufferedImage. */
    public WrapperBufferedImage(BufferedImage image) {
        this(image, 0, 0, image.getWidth(), image.getHeight());
    }

    /** A rectangle of the BufferedImage. */
    public WrapperBufferedImage(BufferedImage image, int x, int y, int width, int height) {
        super(image, x, y, width, height);
        // The superclass has already checked the origin and size signs; this adds the right and
        // bottom edges. For a 100x50 image, x 60 with width 50 reaches 110 and throws.
        if (x + width > image.getWidth() || y + height > image.getHeight()) {
            throw new IllegalArgumentException("WrapperBufferedImage : Illegal rectangle " + x + ","
                    + y + " " + width + "x" + height);
        }
        this.image = image;
    }

    @Override
    public void grabIntARGB(int gx, int gy, int w, int h, int[] buffer) {
        // gx and gy are relative to the rectangle and shifted by its origin. A scan size of w
        // packs row j at buffer[j * w].
        this.image.getRGB(this.x + gx, this.y + gy, w, h, buffer, 0, w);
    }

    @Override
    public BufferedImage asBufferedImage() {
        // Any other rectangle comes from getSubimage, which shares pixels, so writes to the result
        // show in the wrapped image.
        if (this.x == 0 && this.y == 0 && this.width == this.image.getWidth()
                && this.height == this.image.getHeight()) {
            return this.image;
        }
        return this.image.getSubimage(this.x, this.y, this.width, this.height);
    }
}
