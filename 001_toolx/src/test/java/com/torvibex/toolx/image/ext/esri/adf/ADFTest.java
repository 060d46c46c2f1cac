/*
 * Writes a grid folder of ".adf" files by hand and checks that ImageReadManager, opened on
 * hdr.adf, gives the right transform and cell values. The folder holds a header, a bounds file,
 * and a data file with its index. Each index entry gives a tile's offset and length in 16-bit
 * words, and each tile in the data file is preceded by its word length. Tile 0 is run-length coded
 * and tile 1 holds one byte per cell.
 */
package com.torvibex.toolx.image.ext.esri.adf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.start.Start;

import java.awt.geom.AffineTransform;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ADFTest {
    @TempDir
    Path dir;

    /**
     * Callers close the stream with try-with-resources; DataOutputStream writes big-endian.
     */
    static DataOutputStream open(Path file) throws Exception {
        return new DataOutputStream(new FileOutputStream(file.toFile()));
    }

    /**
     * An integer grid of two 8x2 tiles: tile 0 coded CCITT G3 1-D (row 0: white 3 = 1000, black
     * 5 = 0011; row 1: white 8 = 10011, byte aligned) above the minimum 10, tile 1 one byte a cell.
     */
    @Test
    void readsIntegerGridsWithRunLengthAndByteTiles() throws Exception {
        Start.init(new String[0]);
        Path grid = Files.createDirectories(dir.resolve("grid"));
        try (DataOutputStream o = open(grid.resolve("hdr.adf"))) {
            o.writeLong(0);
            o.writeLong(0);
            o.writeInt(1);
            o.writeInt(0);
            o.write(new byte[232]);
            // Cell size 5 by 5, which becomes the scale of the transform; the numbers after it set
            // up the tiling described above.
            o.writeDouble(5);
            o.writeDouble(5);
            o.writeDouble(0);
            o.writeDouble(0);
            o.writeInt(2);
            o.writeInt(1);
            o.writeInt(8);
            o.writeInt(64);
            o.writeInt(2);
        }
        try (DataOutputStream o = open(grid.resolve("dblbnd.adf"))) {
            // Bounds left 100, bottom 200, right 180, top 210, so the grid is (180-100)/5 = 16
            // cells wide and (210-200)/5 = 2 cells high.
            o.writeDouble(100);
            o.writeDouble(200);
            o.writeDouble(180);
            o.writeDouble(210);
        }
        // Both tile lengths (6 and 18) are even, as the word counts below require.
        byte[][] tiles = {{(byte)0xff, 1, 10, (byte)0x83, (byte)0x98, 0}, new byte[18]};
        tiles[1][0] = 0x08;
        for (int i = 0; i < 16; i++)
            tiles[1][2 + i] = (byte)(i * 3);
        try (DataOutputStream data = open(grid.resolve("w001001.adf")); DataOutputStream index = open(grid.resolve("w001001x.adf"))) {
            data.write(new byte[100]);
            index.write(new byte[100]);
            for (byte[] t : tiles) {
                // Offsets and sizes are in 16-bit words: tile 0's length prefix sits at 100/2 = 50
                // with 3 words, and tile 1's at (100+2+6)/2 = 54 with 9 words.
                index.writeInt(data.size() / 2);
                index.writeInt(t.length / 2);
                data.writeShort(t.length / 2);
                data.write(t);
            }
        }
        I_ImageReader r = ImageReadManager.read(grid.resolve("hdr.adf").toString());
        try {
            // The origin is the bounds' left edge 100 and top edge 210.
            assertEquals(new AffineTransform(5, 0, 0, -5, 100, 210), r.getImageInfo(0).getTransform());
            ImageSampleRaster raster = r.getImage(0).grab(0, 0, 16, 2);
            RasterCursor c = raster.createCursor();
            for (int y = 0; y < 2; y++)
                for (int x = 0; x < 16; x++) {
                    // setPosition places the cursor directly, so the visiting order does not
                    // matter.
                    c.setPosition(x, y);
                    // Tile 1: cell (9, 1) is (8+1)*3 = 27. Tile 0: row 0 reads 10 for x < 3 and 11
                    // from x = 3 on, and row 1 reads 10 throughout.
                    int expected = x >= 8 ? (y * 8 + x - 8) * 3 : y == 0 && x >= 3 ? 11 : 10;
                    assertEquals(expected, raster.getInt1(c, 0), "cell " + x + "," + y);
                }
        } finally {
            r.close();
        }
    }
}
