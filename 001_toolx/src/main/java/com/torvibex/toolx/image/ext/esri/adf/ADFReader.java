/*
 * Opens a tiled raster held in a directory. open builds a Header from the parent directory of the
 * given file, derives an ImageInfo with a gray color model and the header's transform, then
 * creates one TileData per tile file. ADFImage instances from getImage call back into getHeader
 * and getTile, so the reader must stay open while they are in use. close releases every TileData
 * and makes later calls fail checkOpen.
 */
package com.torvibex.toolx.image.ext.esri.adf;

import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageFormat;
import com.torvibex.tool.image.ImageInfo;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.StandardModels;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MDouble;

import java.awt.geom.AffineTransform;
import java.io.FileNotFoundException;

public final class ADFReader implements I_ImageReader {

    private static ImageFormat FORMAT = new ImageFormat("ADF Image format", "adf", false, false, false, true);
    private String path;
    private Header header;
    private TileData[] tiles;
    private ImageInfo imageInfo;

    public final String getDescription() {
        return "[ADF Reader to '" + path + "']";
    }

    @Override
    public final ImageFormat[] getFormats() {
        return new ImageFormat[]{FORMAT};
    }

    final Header getHeader() {
        return header;
    }

    /**
     * Linear search over the tile files, each covering a consecutive range of tile numbers; null
     * means no file holds the tile.
     */
    final TileData getTile(long iTileNum) {
        for (int ii = 0; ii < tiles.length; ii++) {
            if (tiles[ii].containsTile(iTileNum)) {
                return tiles[ii];
            }
        }
        return null;
    }

    @Override
    public final void open(String pathName) throws Exception {
        if (!FileSystem.exists(pathName)) {
            throw new FileNotFoundException("ADFReader : File not found '" + pathName + "'");
        }
        this.path = pathName;

        // Releases the tiles of any previous open before rebuilding.
        close();
        this.header = null;
        this.imageInfo = null;

        ADFReader reader = this;

        if (header == null) {
            if (!FileSystem.exists(reader.path)) {
                throw new RuntimeException("ADFReader : ADF file not found '" + reader.path + "'");
            }
            // The header is read from the directory that contains the file, not from the file
            // itself.
            reader.header = new Header(FileSystem.getParentFile(reader.path));

            Header h = reader.header;
            int xWidth = h.getRasterWidth(), yHeight = h.getRasterHeight();
            ImageSampleModel iSM;

            // Float data gets one sample model and integer data another; any other data type is
            // rejected.
            if (h.isFloat()) {
                iSM = new ImageSampleModel(1, 1, 108, 4, false);
            } else {
                if (!h.isInteger()) {
                    throw new RuntimeException("ADFReader : Invalid ADF datatype '" + h.getDirectory() + "'");
                }
                iSM = new ImageSampleModel(1, 1, 107, 3, false);
            }

            ImageColorModel iCM = StandardModels.CM_GRAY;
            // createInverse throws NoninvertibleTransformException when the header transform is
            // singular, which aborts the open.
            AffineTransform transform = h.getTransform(), iTransform = transform.createInverse();
            reader.imageInfo = new ImageInfo(0, xWidth, yHeight, new double[]{1.},
                    iSM, iCM, null, null, null, transform, iTransform, null);
        }
        // Tile numbering is chained: each file's first tile is the previous file's first tile plus
        // its count, so files holding 10 and 6 tiles start at 0 and 10.
        int nTiles = TileData.countTileFiles(this.header.getDirectory());
        this.tiles = new TileData[nTiles];
        for (int ii = 0; ii < nTiles; ii++) {
            long iFirstTileNum = 0;
            if (ii > 0) {
                iFirstTileNum = this.tiles[ii - 1].getFirstTile() + tiles[ii - 1].getTileCount();
            }
            this.tiles[ii] = new TileData(this.header, ii, iFirstTileNum);
        }
    }

    @Override
    public final void open(RandomItemInput input) throws Exception {
        // Only file-backed inputs work, since the reader needs the surrounding directory.
        String path = input.hasFile();
        if (path == null) {
            throw new RuntimeException("ADFReader : Cannot read ADF from a non-file input");
        }
        open(path);
    }

    @Override
    public final void close() throws Exception {
        if (tiles == null) {
            return;
        }
        // Each tile file is closed separately and failures are only logged, so one failing close
        // does not stop the rest.
        for (TileData t : tiles) {
            try {
                t.close();
            } catch (Exception e) {
                Message.printError("ADFReader", e, "Error while closing file");
            }
        }
        tiles = null;
        // Clearing header makes checkOpen throw until open is called again.
        header = null;
    }

    private void checkOpen() throws RuntimeException {
        if (this.header == null) {
            throw new RuntimeException("ADFReader : This reader is not open");
        }
    }

    @Override
    public final int getImageCount() throws Exception {
        checkOpen();
        return 1;
    }

    @Override
    public final ImageInfo getImageInfo(int imNum) throws Exception {
        checkOpen();
        return imageInfo;
    }

    @Override
    public final StandardImage getImage(int imNum) throws Exception {
        checkOpen();
        // The default image covers the whole raster.
        return getImage(imNum, 0, 0, header.getRasterWidth(), header.getRasterHeight(), null);
    }

    @Override
    public final StandardImage getImage(int imNum, int xOff, int yOff, int xWidth, int yHeight, MDouble dFactor) throws Exception {
        checkOpen();
        if (dFactor != null) {
            // No reduction is applied, so the scale factor reported back is 1.0.
            dFactor.set(1.0);
        }
        // The image shares this reader and its imageInfo; pixels are only read when grab is
        // called.
        return new ADFImage(this, xOff, yOff, xWidth, yHeight, imageInfo);
    }
}
