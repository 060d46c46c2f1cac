/*
 * Reads a square grid of 2-byte height samples as a StandardImage window over a file opened
 * through an FLTReader. infoFromFilename derives an FLTInfo header from the file's name and length
 * alone, without any side file. grab reads rows directly from the reader's shared input, offset by
 * the window origin given at construction.
 */
package com.torvibex.toolx.image.ext.esri;

import com.torvibex.tool.Files;
import com.torvibex.tool.image.BufferedImageFactory;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageFormat;
import com.torvibex.tool.image.ImageInfo;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.itemio.RandomItemInput;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Properties;

public final class HGTImage implements StandardImage {

    static final ImageFormat FORMAT = new ImageFormat(
            "NASA HGT Image format", "hgt", false, false, false, true);

    static final ImageSampleModel SAMPLE_MODEL = new ImageSampleModel(1, 1, 105, 0, true);

    private FLTReader reader;
    private FLTInfo header;
    private int offsetX, offsetY, width, height;
    private ImageInfo imageInfo;

    /**
     * offsetX and offsetY place this window inside the full grid described by imageInfo; width and
     * height are the window size reported to callers.
     */
    HGTImage(FLTReader reader, FLTInfo header, int offsetX, int offsetY,
            int width, int height, ImageInfo imageInfo) throws Exception {
        this.reader = reader;
        this.header = header;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.width = width;
        this.height = height;
        this.imageInfo = imageInfo;
    }

    /**
     * The name gives the origin in whole units and the file length gives the grid size; the nodata
     * value is fixed at -32768.
     */
    static FLTInfo infoFromFilename(String pathName) throws Exception {
        // Read the latitude & longitude origin from the filename
        String fName = Files.trimPathAndExtension(pathName);
        if (fName.length() != 7)
            throw new RuntimeException("HGTImage : Invalid HGT filename '" + pathName + "'");
        // The trimmed name must be seven characters: a letter, two latitude digits, a letter and
        // three longitude digits. "N45E006" gives lat 45 and lon 6, and only 'S' at position 0 or
        // 'W' at position 3 negates. A non-digit makes parseInt throw.
        int lat = Integer.parseInt(fName.substring(1, 3));
        if (fName.charAt(0) == 'S')
            lat = -lat;
        int lon = Integer.parseInt(fName.substring(4, 7));
        if (fName.charAt(3) == 'W')
            lon = -lon;

        // Check the file size
        long lFileLength = FileSystem.getFileLength(pathName);
        // Two bytes per sample on a square grid: a 2884802-byte file holds 1442401 samples, sqrt
        // gives 1201, and 1201 * 1201 * 2 matches, so it is accepted. Any length that is not twice
        // a perfect square throws.
        int size = (int) (lFileLength / 2);
        int xSize = (int) Math.sqrt(size), ySize = xSize;
        if ((xSize * ySize) << 1 != lFileLength)
            throw new RuntimeException("HGTImage : Invalid HGT file '" + pathName + "' size " + lFileLength);
        // The grid spans exactly one unit from its first to its last sample, so 1201 samples give
        // a step of 1/1200.
        double dCellSize = 1. / (xSize - 1);

        // Build the properties for the FLT header
        Properties hdrProperties = new Properties();
        hdrProperties.setProperty(FLTInfo.NCOLS_KEY, "" + xSize);
        hdrProperties.setProperty(FLTInfo.NROWS_KEY, "" + ySize);
        // The origin is stored under the lower-left center keys, not the corner keys.
        hdrProperties.setProperty(FLTInfo.XLL_CENTER_KEY, "" + lon);
        hdrProperties.setProperty(FLTInfo.YLL_CENTER_KEY, "" + lat);
        hdrProperties.setProperty(FLTInfo.CELL_SIZE_KEY, "" + dCellSize);
        hdrProperties.setProperty(FLTInfo.NODATA_VALUE_KEY, "-32768");

        return new FLTInfo(hdrProperties);
    }

    @Override
    public final int getWidth() {
        return width;
    }

    @Override
    public final int getHeight() {
        return height;
    }

    @Override
    public final ImageSampleModel getSampleModel() {
        return imageInfo.getSampleModel();
    }

    @Override
    public final ImageColorModel getColorModel() {
        return imageInfo.getColorModel();
    }

    @Override
    public final AffineTransform getGeoTransform() {
        return null;
    }

    @Override
    public final ImageSampleRaster grab(int x, int y, int width, int height)
            throws Exception {
        // Request coordinates are relative to the window; adding the offsets turns them into file
        // coordinates.
        x += offsetX;
        y += offsetY;
        ImageSampleModel iSM = imageInfo.getSampleModel();
        ImageSampleRaster raster = iSM.createRaster(width, height, getColorModel());

        int xSampleSize = (iSM.getBitsPerSample() >> 3), pxSize = iSM.getSamplesPerPixel() * xSampleSize;
        int lineSize = width * pxSize;
        byte[] bImage = (byte[]) raster.getBuffer();

        // The input is shared with the reader, so seek and read stay under its lock to stop
        // another thread from moving the position between them.
        synchronized (reader.getLock()) {
            RandomItemInput input = reader.getInput();
            // A file row spans the full image width from imageInfo, not the window width, so each
            // requested row starts at y * rowSize + x * pxSize.
            long rowSize = imageInfo.getWidth() * pxSize;

            int destOffset = 0;
            for (int hh = 0; hh < height; hh++) {
                input.seek(y * rowSize + x * pxSize);
                // Rows are packed one after another in the raster buffer, lineSize bytes each.
                input.readBytes(bImage, destOffset, lineSize);
                destOffset += lineSize;
                y++;
            }
        }

        return raster;
    }

    @Override
    public final BufferedImage asBufferedImage() throws Exception {
        return BufferedImageFactory.create(this);
    }

    @Override
    public final void close(boolean lImageOnly) {
    }
}
