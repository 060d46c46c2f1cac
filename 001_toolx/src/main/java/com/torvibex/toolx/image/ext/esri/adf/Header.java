/*
 * Reads the descriptive files of an ESRI ADF raster directory and derives the raster's pixel grid
 * from them. The constructor first parses hdr.adf through readHeaderFile to get the cell type,
 * compression flag, pixel sizes and tile layout. It then reads four big-endian doubles each from
 * dblbnd.adf and sta.adf when those files exist. Finally it divides the bound extents by the pixel
 * sizes to get the raster size in pixels, and rejects results that are not whole numbers. TileData
 * calls the getters, the tile sizes in particular, to size and decode each tile.
 */
package com.torvibex.toolx.image.ext.esri.adf;

import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.stream.EndianReader;

import java.awt.geom.AffineTransform;
import java.io.BufferedInputStream;

/**
 * Description of the raster contained in the interesting files of an ESRI ADF
 * raster : hdr.adf : raster properties, dblbnd.adf : raster main bounds,
 * sta.adf : statistics min, max, mean, stdDev
 */
public final class Header {

    /**
     * Directory path as given; file names are built by appending "/" and a file name to it.
     */
    private String directory;
    /**
     * Cell type from hdr.adf: 1 is reported as integer, 2 as float, and any other value as
     * neither.
     */
    private int cellType;
    /**
     * Compression flag from hdr.adf; isCompressed reports true only when it is zero.
     */
    private int compression;
    private double pixelSizeX;
    private double pixelSizeY;
    /**
     * Reference coordinates from hdr.adf; they are only logged, and the transform uses bounds
     * instead.
     */
    private double refX;
    private double refY;
    private int tilesPerRow;
    private int tilesPerColumn;
    private int tileWidth;
    private int tileHeight;
    /**
     * Derived in the constructor from bounds and pixel size, not read from hdr.adf.
     */
    private int rasterWidth;
    private int rasterHeight;
    /**
     * X min, Y min, X max and Y max from dblbnd.adf, or null when that file is absent.
     */
    private double[] bounds;
    /**
     * Four doubles from sta.adf in file order, or null when that file is absent; nothing here
     * reads them after the constructor.
     */
    private double[] statistics;

    /**
     * Construct from the name of an existing ADF directory.
     *
     * @param directory Name of ADF directory (for example, "/adf/2band8").
     * @throws Exception An exception occurred while reading.
     */
    Header(final String directory) throws Exception {
        this.directory = directory;

        // The header must be read first because the size calculation below divides by the pixel
        // sizes that it sets.
        readHeaderFile();
        String bndName = this.directory + "/dblbnd.adf";
        if (FileSystem.exists(bndName)) {
            // A 32-byte buffer is exactly the four 8-byte doubles that this file holds.
            BufferedInputStream bs = new BufferedInputStream(
                    FileSystem.openInputStream(bndName), 32);
            double[] arr = new double[4];
            try {
            arr[0] = EndianReader.BIG.readStreamDouble(bs);    // X.MIN
            arr[1] = EndianReader.BIG.readStreamDouble(bs);    // Y.MIN
            arr[2] = EndianReader.BIG.readStreamDouble(bs);    // X.MAX
            arr[3] = EndianReader.BIG.readStreamDouble(bs);    // Y.MAX
            } finally {
                bs.close();
            }
            bounds = arr;
        } else {
            bounds = null;
        }

        String staName = this.directory + "/sta.adf";
        if (FileSystem.exists(staName)) {
            BufferedInputStream bs = new BufferedInputStream(
                    FileSystem.openInputStream(staName), 32);
            double[] arr = new double[4];
            try {
            arr[0] = EndianReader.BIG.readStreamDouble(bs);
            arr[1] = EndianReader.BIG.readStreamDouble(bs);
            arr[2] = EndianReader.BIG.readStreamDouble(bs);
            arr[3] = EndianReader.BIG.readStreamDouble(bs);
            } finally {
                bs.close();
            }
            statistics = arr;
        } else {
            statistics = null;
        }

        // Example: X running from 100.0 to 250.0 with pixel size 0.5 gives 300.0 and a width of
        // 300. An extent giving 300.4 also rounds to 300, but it differs by 0.4, which is more
        // than the 0.001 tolerance, so the constructor throws.
        double a = (bounds[2] - bounds[0]) / pixelSizeX;
        double b = (bounds[3] - bounds[1]) / pixelSizeY;
        rasterWidth = (int) Math.round(a);
        rasterHeight = (int) Math.round(b);

        if (Math.abs(a - rasterWidth) > 0.001) {
            throw new RuntimeException(
                    "Header : Invalid raster width " + a);
        }
        if (Math.abs(b - rasterHeight) > 0.001) {
            throw new RuntimeException(
                    "Header : Invalid raster height " + b);
        }

        Message.print("Header",
                "Opened ADF raster '" + directory + "' ("
                        + rasterWidth + "x" + rasterHeight + ")");
        Message.print("Header",
                "Tile size " + tileWidth + "x" + tileHeight
                        + ", tile count " + tilesPerRow + "x" + tilesPerColumn);
    }

    final String getDirectory() {
        return directory;
    }

    final boolean isInteger() {
        if (cellType == 0x0001) {
            return true;
        }
        return false;
    }

    final boolean isFloat() {
        if (cellType == 0x0002) {
            return true;
        }
        return false;
    }

    final int getRasterWidth() {
        return rasterWidth;
    }

    final int getRasterHeight() {
        return rasterHeight;
    }

    final int getTileWidth() {
        return tileWidth;
    }

    final int getTileHeight() {
        return tileHeight;
    }

    /**
     * True when the flag is zero; TileData then reads a compressed block, and otherwise raw 32-bit
     * integers.
     */
    final boolean isCompressed() {
        if (compression == 0) {
            return true;
        }
        return false;
    }

    /**
     * Maps column and row to map coordinates with the origin at X min, Y max and Y decreasing
     * downward. With pixel size 0.5 and origin (100, 50), column 2, row 3 maps to (101.0, 48.5).
     * Requires bounds to be set.
     */
    final AffineTransform getTransform() {
        return new AffineTransform(pixelSizeX, 0.0, 0.0, -pixelSizeY,
                bounds[0], bounds[3]);
    }

    final int getTilesPerRow() {
        return tilesPerRow;
    }

    private void readHeaderFile() throws Exception {

        String fileName = directory + "/hdr.adf";
        // 308 bytes is the whole fixed layout read below: 8+8+4+4 bytes, 232 skipped bytes, four
        // 8-byte doubles and five 4-byte ints.
        BufferedInputStream bs = new BufferedInputStream(
                FileSystem.openInputStream(fileName), 308);
        try {

        final long hdr_version = EndianReader.BIG.readStreamLong(bs);
        Message.print("Header", "Version: " + Long.toHexString(hdr_version));

        final long hdr_filesize = EndianReader.BIG.readStreamLong(bs);
        cellType = EndianReader.BIG.readStreamInt(bs);
        compression = EndianReader.BIG.readStreamInt(bs);
        // Skipping 232 bytes puts the pixel sizes at byte offset 256.
        for (int i = 0; i < 232; ++i) {
            EndianReader.BIG.readStreamByte(bs); // reserved
        }
        pixelSizeX = EndianReader.BIG.readStreamDouble(bs);
        pixelSizeY = EndianReader.BIG.readStreamDouble(bs);
        refX = EndianReader.BIG.readStreamDouble(bs);
        refY = EndianReader.BIG.readStreamDouble(bs);
        tilesPerRow = EndianReader.BIG.readStreamInt(bs);
        tilesPerColumn = EndianReader.BIG.readStreamInt(bs);
        tileWidth = EndianReader.BIG.readStreamInt(bs);
        // Read only to advance the stream; tileHeight follows it in the layout.
        final int maxTileBytes = EndianReader.BIG.readStreamInt(bs);
        tileHeight = EndianReader.BIG.readStreamInt(bs);
        } finally {
            bs.close();
        }

        // The long product guards the int pixel count that TileData uses. 4096x4096 gives
        // 16,777,216 and passes, while 65536x65536 exceeds Integer.MAX_VALUE and is rejected.
        if (tileWidth <= 0 || tileHeight <= 0
                || (long) tileWidth * (long) tileHeight > Integer.MAX_VALUE) {
            throw new RuntimeException("Header : Invalid tile size "
                    + tileWidth + "x" + tileHeight);
        }

        Message.print("Header", "Cell type: " + cellType);
        Message.print("Header", "Compression flag: " + compression);
        Message.print("Header", "Pixel size: " + pixelSizeX + "," + pixelSizeY);
        Message.print("Header", "Ref: " + refX + "," + refY);
        Message.print("Header", "TilesPerRow: " + tilesPerRow);
        Message.print("Header", "TilesPerColumn: " + tilesPerColumn);
        Message.print("Header", "Tile size: " + tileWidth + "x" + tileHeight);
    }

    /**
     * Opens a fixed directory and attaches its first tile file, with tile numbering starting at 0.
     * It walks every tile position but reads only the tile at column 73, row 254. Tile indices are
     * row-major: row * tilesPerRow + column.
     */
    public static void main(final String[] argv) throws Exception {

        Header t = new Header(
                "E:/test_user/GIS/moz_wgs");
        TileData tr = new TileData(t, 0, 0L);
        final int[] data = new int[t.tileWidth * t.tileHeight];
        for (int i, r = 0; r < t.tilesPerColumn; ++r) {
            for (i = 0; i < t.tilesPerRow; ++i) {
                if (i == 73 && r == 254) {
                    Message.print("Header",
                            "Reading tile (" + i + "," + r + ")");
                    tr.readTile(r * t.tilesPerRow + i, data, null);
                }
            }
        }
        Message.print("Header", "Done");
    }
}
