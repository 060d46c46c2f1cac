package com.torvibex.tool.image.images;

import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;

/**
 * Reads any StandardImage as ARGB ints, through its colour model.
 */
public final class ImageARGB32 implements RawIntARGBImage {
    private final StandardImage image;

    private ImageARGB32(StandardImage image) {
        this.image = image;
    }

    /** The image itself when it reads ARGB ints, else an ARGB reader on it. */
    public static RawIntARGBImage create(StandardImage image) {
        if (image instanceof RawIntARGBImage) {
            return (RawIntARGBImage) image;
        }
        return new ImageARGB32(image);
    }

    @Override
    public int getWidth() {
        return this.image.getWidth();
    }

    @Override
    public int getHeight() {
        return this.image.getHeight();
    }

    @Override
    public void grabIntARGB(int x, int y, int w, int h, int[] buffer) throws Exception {
        ImageSampleRaster r = this.image.grab(x, y, w, h);
        r.toARGB(buffer);
        r.close();
    }
}
