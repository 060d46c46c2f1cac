package com.torvibex.toolx.image.ext.omi;

import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.ImageFormat;
import com.torvibex.tool.image.ImageInfo;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.tool.mutable.MDouble;
import com.torvibex.toolx.image.ext.oif.OIFReader;

/**
 * OMI reader.
 *
 * Actually a facade to the OIF reader.
 *
 */
public final class OMIReader implements I_ImageReader {

    /**
     * Format.
     */
    static final ImageFormat format = new ImageFormat("Orbit Multiresolution Image",
                                                      "omi",
                                                      true,
                                                      false,
                                                      false,
                                                      true);

    /**
     * The OIF Reader.
     */
    private OIFReader oifReader = new OIFReader("OMI");

    /**
     * @return the description of the reader as a string.
     */
    public String getDescription() {

        // The description comes from the OIF reader created with "OMI", not from this class.
        return oifReader.getDescription();
    }

    /**
     * Return the supported formats of the reader.
     *
     * @return The formats.
     */
    public ImageFormat[] getFormats() {

        // A fresh array is built per call, but the ImageFormat inside is the static instance that
        // OMIWriter also returns.
        return new ImageFormat[]{ format };
    }

    /**
     * Open.
     *
     * @param filename File name.
     * @throws Exception Exception
     */
    public void open(final String filename) throws Exception {

        // All reader state lives in the single OIFReader instance. Every call here is forwarded to
        // it without change.
        oifReader.open(filename);
    }

    /**
     * Open.
     *
     * @param stream Stream.
     * @throws Exception Exception.
     */
    public void open(final RandomItemInput stream) throws Exception {

        // Same forwarding as the file-name overload. Which open was used makes no difference to
        // the later calls.
        oifReader.open(stream);
    }

    /**
     * Close reader.
     */
    public void close() {

        oifReader.close();
    }

    /**
     * @return The number of image.
     *
     * @throws Exception Exception.
     */
    public int getImageCount() throws Exception {

        return oifReader.getImageCount();
    }

    /**
     * Get image info.
     *
     * @param index Image index.
     *
     * @return The image info.
     * @throws Exception Exception.
     */
    public ImageInfo getImageInfo(final int index) throws Exception {

        return oifReader.getImageInfo(index);
    }

    /**
     * Get image.
     *
     * @param index Image index.
     *
     * @return The image.
     * @throws Exception Exception.
     */
    public StandardImage getImage(final int index) throws Exception {

        return oifReader.getImage(index);
    }

    /**
     * Get image.
     *
     * @param index Index.
     * @param x X.
     * @param y Y.
     * @param width Width.
     * @param height Height.
     * @param rescale Rescale.
     *
     * @return The loaded image.
     * @throws Exception Ecception.
     */
    public StandardImage getImage(final int index,
                                  final int x,
                                  final int y,
                                  final int width,
                                  final int height,
                                  final MDouble rescale)
                                      throws Exception {

        // Region and rescale arguments are passed through untouched. Any value written to rescale
        // comes from the OIF reader.
        return oifReader.getImage(index, x, y, width, height, rescale);
    }
}
