/*
 * Exposes a window of a tiled raster as a StandardImage, assembling each grab from the tiles an
 * ADFReader holds. grab maps the request to tile indices, decodes each touched tile into a scratch
 * buffer, and copies the overlapping part into an int or float raster chosen by the Header's data
 * type. A tile that is absent, fails to decode or throws is skipped, so its area keeps the
 * raster's initial content.
 */
package com.torvibex.toolx.image.ext.esri.adf;

import com.torvibex.tool.image.BufferedImageFactory;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageInfo;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.message.Message;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

final class ADFImage implements StandardImage {

    private ADFReader reader;
    private int offsetX, offsetY, width, height;
    private ImageInfo imageInfo;

    /**
     * offsetX and offsetY position this window in the full raster; width and height are the window
     * size.
     */
    ADFImage(ADFReader reader, int offsetX, int offsetY, int width, int height,
            ImageInfo imageInfo) throws Exception {
        this.reader = reader;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.width = width;
        this.height = height;
        this.imageInfo = imageInfo;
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
        return imageInfo.getTransform();
    }

    @Override
    public final ImageSampleRaster grab(int x, int y, int xSize, int ySize) throws Exception {
        // Compute the extent of the full image buffer to read
        x += offsetX;
        y += offsetY;
        Header header = reader.getHeader();
        ImageSampleRaster raster = getSampleModel().createRaster(xSize, ySize, getColorModel());
        int iFullImage[] = null;
        float fFullImage[] = null;

        // The buffer type follows the header: int[] for integer data and float[] for float data.
        // Only the matching pair of arrays is used below.
        if (header.isInteger())
            iFullImage = (int[]) raster.getBuffer();
        if (header.isFloat())
            fFullImage = (float[]) raster.getBuffer();

        // These are the first and last tile columns and rows touched by the request. With a tile
        // width of 256, x = 300 and xSize = 400, the columns run from 300/256 = 1 to 699/256 = 2.
        int xFirstTile = x / header.getTileWidth(), xLastTile = (x + xSize - 1) / header.getTileWidth();
        int yFirstTile = y / header.getTileHeight(), yLastTile = (y + ySize - 1) / header.getTileHeight();

        // One scratch tile buffer is reused for every tile read in this call.
        int tileImageSize = header.getTileWidth() * header.getTileHeight();
        int iTileImage[] = null;
        float fTileImage[] = null;

        if (header.isInteger())
            iTileImage = new int[tileImageSize];
        if (header.isFloat())
            fTileImage = new float[tileImageSize];

        // Loop on all the tiles to collect image areas
        for (int yTile = yFirstTile; yTile <= yLastTile; yTile++) {
            for (int xTile = xFirstTile; xTile <= xLastTile; xTile++) {
                // The start inside a tile is non-zero only on the first tile, and the size is
                // clipped only on the last. In the example, tile 1 starts at 300 - 256 = 44 and
                // covers 256 - 44 = 212 pixels, and tile 2 starts at 0 and covers 300 + 400 - 512
                // = 188, for a total of 400.
                int xTileBegin = (xTile == xFirstTile ? (x - xFirstTile * header.getTileWidth()) : 0), yTileBegin = (yTile == yFirstTile ? (y - yFirstTile
                        * header.getTileHeight()) : 0);
                int xTileSize = (xTile == xLastTile ? (x + xSize - xLastTile
                        * header.getTileWidth() - xTileBegin) : header.getTileWidth()
                        - xTileBegin), yTileSize = (yTile == yLastTile ? (y + ySize
                        - yLastTile * header.getTileHeight() - yTileBegin)
                        : header.getTileHeight() - yTileBegin);
                if (xTileSize <= 0 || yTileSize <= 0)
                    continue;

                try {
                    // Tiles are numbered row-major across the whole raster; the reader maps that
                    // number to the TileData that holds it.
                    int tileOffset = xTile + yTile * header.getTilesPerRow();
                    TileData tile = reader.getTile(tileOffset);
                    if (tile == null)
                        continue;

                    // readTile fills the scratch buffer; a false result skips this tile.
                    boolean lOK = tile.readTile(tileOffset, iTileImage, fTileImage);
                    if (!lOK)
                        continue;

                    // This is where the copied block lands in the output. In the example, tile 1
                    // lands at 256 + 44 - 300 = 0 and tile 2 at 512 + 0 - 300 = 212.
                    int xImageBegin = ((xTile * header.getTileWidth()) + xTileBegin - x);
                    int yImageBegin = ((yTile * header.getTileHeight()) + yTileBegin - y);
                    for (int ligne = 0; ligne < yTileSize; ligne++) {
                        // The source index steps by the tile width and the destination index by
                        // the request width xSize.
                        int tileLigneIndex = (yTileBegin + ligne) * header.getTileWidth() + xTileBegin;
                        int imageLigneIndex = (yImageBegin + ligne) * xSize + xImageBegin;
                        if (header.isInteger())
                            for (int ii = 0; ii < xTileSize; ii++)
                                iFullImage[imageLigneIndex++] = iTileImage[tileLigneIndex++];
                        if (header.isFloat())
                            for (int ii = 0; ii < xTileSize; ii++)
                                fFullImage[imageLigneIndex++] = fTileImage[tileLigneIndex++];
                    }
                } catch (Exception e) {
                    // Errors are logged per tile and the loop goes on, so one bad tile does not
                    // fail the whole grab.
                    Message.printError("ADFImage", e, "Error while reading tile (" + xTile + "," + yTile + ") of ADF '" + header.getDirectory() + "'");
                }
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
