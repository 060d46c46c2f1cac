/*
 * Exposes one level of a multi-resolution image as a plain StandardImage by forwarding each query
 * with a fixed level index. Size, models and pixel grabs come from that level. The geo transform
 * is derived from the level-0 transform. Closing does nothing, so the multi-resolution image stays
 * open for its owner.
 */
package com.torvibex.tool.image.images;

import com.torvibex.tool.image.BufferedImageFactory;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.StandardImageMR;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * One level of a multi-resolution image, as a StandardImage.
 */
public final class SingleLevelImage implements StandardImage {
    private final StandardImageMR image;
    private final int level;

    /** Level level of image. */
    public SingleLevelImage(StandardImageMR image, int level) {
        // Levels run from 0 to getLevelCount() - 1; with 3 levels, 0 to 2 pass and 3 throws. The
        // check is made once here, so every forwarded call uses a valid index.
        if (level < 0 || level >= image.getLevelCount()) {
            throw new IllegalArgumentException("SingleLevelImage : Illegal level " + level);
        }
        this.image = image;
        this.level = level;
    }

    @Override
    public int getWidth() {
        // The x field of the level size is cut to an int by the cast.
        return (int) this.image.getImageSize(this.level).x;
    }

    @Override
    public int getHeight() {
        return (int) this.image.getImageSize(this.level).y;
    }

    @Override
    public ImageSampleModel getSampleModel() {
        return this.image.getLevelSampleModel(this.level);
    }

    @Override
    public ImageColorModel getColorModel() {
        return this.image.getLevelColorModel(this.level);
    }

    /** The transform of level 0 scaled by 2^level, or null. */
    @Override
    public AffineTransform getGeoTransform() {
        AffineTransform t = this.image.getGeoTransform();
        if (t == null) {
            return null;
        }
        // The scale is applied to a new copy, never to the transform object returned by the image.
        t = new AffineTransform(t);
        // scale multiplies on the right, so level pixel coordinates are scaled before the level-0
        // transform applies. At level 2 the factor 1 << 2 is 4, and level pixel (1,0) maps like
        // level-0 pixel (4,0).
        t.scale(1 << this.level, 1 << this.level);
        return t;
    }

    @Override
    public ImageSampleRaster grab(int x, int y, int w, int h) throws Exception {
        return this.image.grabLevel(this.level, x, y, w, h);
    }

    @Override
    public BufferedImage asBufferedImage() throws Exception {
        return BufferedImageFactory.create(this);
    }

    @Override
    public void close(boolean force) {
        // The multi-resolution image belongs to the caller.
    }
}
