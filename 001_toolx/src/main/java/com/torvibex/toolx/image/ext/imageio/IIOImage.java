/*
 * Presents a rectangle of one image from an InternalReader as a StandardImage, always as packed
 * 4-band 8-bit ARGB with no geo transform. The constructor checks the rectangle against the full
 * image size once. Later grabs take coordinates relative to the rectangle, add the stored offsets
 * and decode only that source region. Each read creates its own ImageIO reader on the
 * InternalReader's input while holding that reader's lock, and disposes of it afterwards, so no
 * decoder is kept between calls.
 */
package com.torvibex.toolx.image.ext.imageio;

import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageInfo;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.StandardModels;
import com.torvibex.tool.itemio.RandomItemInput;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;

public final class IIOImage implements StandardImage {

    /**
     * These fields fix the sub-rectangle within image imageIndex and are set only in the
     * constructor.
     */
    private int imageIndex;
    private int offsetX;
    private int offsetY;
    private int width;
    private int height;
    private InternalReader reader;

    /**
     * Rejects any rectangle that is empty or runs past the image: with an image 100 wide, offsetX
     * 90 with width 20 fails because 90+20=110 exceeds 100, while width 10 is accepted.
     */
    public IIOImage(InternalReader reader, int imageIndex, int offsetX,
            int offsetY, int width, int height) throws Exception {
        ImageInfo imageInfo = reader.getImageInfo(imageIndex);
        if (offsetX < 0) {
            throw new RuntimeException("IIOImage : Illegal x " + offsetX);
        }
        if (offsetX >= imageInfo.getWidth()) {
            throw new RuntimeException("IIOImage : Illegal x " + offsetX
                    + ", max is " + imageInfo.getWidth());
        }
        if (offsetY < 0) {
            throw new RuntimeException("IIOImage : Illegal y " + offsetY);
        }
        if (offsetY >= imageInfo.getHeight()) {
            throw new RuntimeException("IIOImage : Illegal y " + offsetY
                    + ", max is " + imageInfo.getHeight());
        }
        if (width <= 0) {
            throw new RuntimeException("IIOImage : Illegal width " + width);
        }
        if (offsetX + width > imageInfo.getWidth()) {
            throw new RuntimeException("IIOImage : Illegal x+width "
                    + (offsetX + width) + ", max is " + imageInfo.getWidth());
        }
        if (height <= 0) {
            throw new RuntimeException("IIOImage : Illegal height " + height);
        }
        if (offsetY + height > imageInfo.getHeight()) {
            throw new RuntimeException("IIOImage : Illegal y+height "
                    + (offsetY + height) + ", max is " + imageInfo.getHeight());
        }
        this.reader = reader;
        this.imageIndex = imageIndex;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.width = width;
        this.height = height;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final ImageSampleModel getSampleModel() {
        return StandardModels.SM_4BAND_8BIT_PACKED;
    }

    public final ImageColorModel getColorModel() {
        return StandardModels.CM_ARGB;
    }

    public final AffineTransform getGeoTransform() {
        return null;
    }

    public final void close(boolean force) {
    }

    /**
     * Coordinates are relative to the sub-rectangle and must lie inside its width and height. The
     * buffer needs at least w*h ints and receives rows packed with stride w, starting at index 0.
     */
    public final void grabARGB(int x, int y, int w, int h, int[] buffer) throws Exception {
        if (x < 0) {
            throw new RuntimeException("IIOImage : Illegal x " + x);
        }
        if (x >= width) {
            throw new RuntimeException("IIOImage : Illegal x " + x
                    + ", max is " + width);
        }
        if (y < 0) {
            throw new RuntimeException("IIOImage : Illegal y " + y);
        }
        if (y >= height) {
            throw new RuntimeException("IIOImage : Illegal y " + y
                    + ", max is " + height);
        }
        if (w <= 0) {
            throw new RuntimeException("IIOImage : Illegal width " + w);
        }
        if (x + w > width) {
            throw new RuntimeException("IIOImage : Illegal x+width "
                    + (x + w) + ", max is " + width);
        }
        if (h <= 0) {
            throw new RuntimeException("IIOImage : Illegal height " + h);
        }
        if (y + h > height) {
            throw new RuntimeException("IIOImage : Illegal y+height "
                    + (y + h) + ", max is " + height);
        }
        if (w * h > buffer.length) {
            throw new RuntimeException(
                    "IIOImage : Insufficient buffer size " + buffer.length
                            + " to grab area of size (" + w + "," + h + ")");
        }
        // The lock spans fetching the input and decoding, so reads through the same InternalReader
        // never use its input at the same time.
        synchronized ( reader.getLock() ) {
            RandomItemInput input = reader.getInput();
            ImageReader iReader = InternalReader.createReader(input);
            try {
            ImageReadParam iParam = iReader.getDefaultReadParam();
            // The requested region is shifted by the stored offsets; offsetX 50 with x 10 starts
            // reading at column 60 of the full image.
            iParam.setSourceRegion(new Rectangle(offsetX+x, offsetY+y, w, h));
            BufferedImage bi = iReader.read(imageIndex, iParam);
            // A decoded size that differs from the request is treated as an error rather than
            // partly copied.
            if ((bi.getWidth() != w) || (bi.getHeight() != h)) {
                throw new RuntimeException("IIOImage : Image size ("
                        + bi.getWidth() + "*" + bi.getHeight()
                        + " but expected " + w + "*" + h);
            }
            bi.getRGB(0,0,w,h,buffer,0,w);  
            } finally {
                // Disposed in finally so that a failed read still releases the decoder.
                InternalReader.disposeReader(iReader);
            }
        }
    }

    /**
     * Allocates a new w x h raster in the ARGB model and fills its int buffer directly through
     * grabARGB, so the same bounds and buffer checks apply.
     */
    public final ImageSampleRaster grab(int x, int y, int w, int h)
            throws Exception {
        ImageSampleModel sm = getSampleModel();
        ImageColorModel cm = getColorModel();
        ImageSampleRaster raster = sm.createRaster(w,h,cm);
        int[] buffer = (int[]) raster.getBuffer();
        grabARGB(x,y,w,h,buffer);
        return raster;
    }

    /**
     * Decodes the whole sub-rectangle into a new BufferedImage, using the same lock and per-call
     * reader as grabARGB.
     */
    public final BufferedImage asBufferedImage() throws Exception {
        synchronized ( reader.getLock() ) {
            RandomItemInput input = reader.getInput();
            ImageReader iReader = InternalReader.createReader(input);
            try {
                ImageReadParam iParam = iReader.getDefaultReadParam();
                iParam.setSourceRegion(new Rectangle(offsetX,offsetY,width,height));
                BufferedImage bi = iReader.read(imageIndex, iParam);
                return bi;
            } finally {
                InternalReader.disposeReader(iReader);
            }
        }
    }
}
