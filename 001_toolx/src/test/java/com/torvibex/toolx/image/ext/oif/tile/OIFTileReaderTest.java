/*
 * Exercises OIFTileReader on OMI files written by ImageWriteManager. The first test opens a file
 * asynchronously, counts levels and tiles, and decodes tile data into loaders whose kind depends
 * on the tile content and the compression. The second test redirects one tile record on disk and
 * then deletes the file. It expects each asynchronous read to reject its promise rather than hang.
 */
package com.torvibex.toolx.image.ext.oif.tile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.io.FileRange;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.image.tile.TileData;
import com.torvibex.tool.image.util.ImageLoader;
import com.torvibex.tool.image.util.ImageLoaderJPG;
import com.torvibex.tool.image.util.ImageLoaderRGB;
import com.torvibex.tool.image.util.ImageLoaderSingleColor;
import com.torvibex.tool.start.Start;
import com.torvibex.toolx.image.ext.oif.model.FileBuffer;
import com.torvibex.toolx.image.ext.oif.model.FileRecord;
import com.torvibex.toolx.image.ext.oif.model.TileRecord;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** OIFTileReader gives the tiles of a written OMI file as a TiledImageSet. */
public class OIFTileReaderTest {

    @TempDir
    Path dir;

    String write(String name, String compression) throws Exception {
        BufferedImage image = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 400; y++) {
            // The left 256 columns are one colour, so level-0 tile column 0 is uniform while
            // columns 1 and 2 vary per pixel.
            for (int x = 0; x < 600; x++) image.setRGB(x, y, x < 256 ? 0x336699 : (x << 16) | (y << 8) | (x ^ y));
        }
        String path = dir.resolve(name).toString();
        Properties props = new Properties();
        props.setProperty("compression", compression);
        ImageWriteManager.write(path, image, props, null);
        return path;
    }

    @Test
    void readsTilesOfEveryLevel() throws Exception {
        Start.init(new String[0]);
        OIFTileReader reader = new OIFTileReader();
        // waitFor blocks until the asynchronous open finishes, so the queries below see a loaded
        // file.
        reader.openFileAsync(write("tiles.omi", "none")).waitFor();
        assertTrue(reader.isFileReady());
        assertEquals(3, reader.getTiledImageCount());
        OIFTileImage level0 = (OIFTileImage) reader.getTiledImage(0);
        // 600 pixels in 256-pixel tiles need three tile columns, the last one 88 pixels wide.
        assertEquals(3, level0.getTileCountX());
        TileData data = level0.readTileData(0, 1, 3);
        // The test expects index 1 onward to decode as RGB, and index 0, inside the one-colour
        // columns, as a single colour.
        ImageLoader[] loaders = reader.decodeTileData(0, 600, 400, 256, 256, data, 1, 2);
        assertTrue(loaders[0] instanceof ImageLoaderRGB);
        assertTrue(loaders[1] instanceof ImageLoaderRGB);
        assertTrue(reader.decodeTileData(0, 600, 400, 256, 256, data, 0, 1)[0] instanceof ImageLoaderSingleColor);
        // Level 2 is the source halved twice: 600 / 4 = 150.
        assertEquals(150, reader.getTiledImage(2).getWidth());

        // The same reader opens a second file; quality compression makes its tile content JPEG.
        reader.openFileAsync(write("jpeg.omi", "quality")).waitFor();
        data = ((OIFTileImage) reader.getTiledImage(0)).readTileDataAsync(1, 0, 2).waitFor();
        assertEquals("image/jpeg", reader.getTileContentType(data, 1));
        assertTrue(reader.decodeTileData(0, 600, 400, 256, 256, data, 1, 1)[0] instanceof ImageLoaderJPG);
    }

    /** A failed async read rejects the promise: first the tile data, then (the file gone) the tile headers. */
    @Test
    void rejectsFailedAsyncReads() throws Exception {
        Start.init(new String[0]);
        OIFTileReader reader = new OIFTileReader();
        String path = write("lost.omi", "none");
        reader.openFileAsync(path).waitFor();
        OIFTileImage level0 = (OIFTileImage) reader.getTiledImage(0);
        FileRecord fr = reader.getFileRecord();
        // Reads the raw bytes of one tile record from its range in the file and parses them, so
        // only the data location changes.
        FileRange range = fr.getImageRecord(0).getTileRecordDataRange(fr, 1, 0, 1);
        TileRecord tile = TileRecord.read1(fr, new FileBuffer(FileSystem.readFilePart(path, range.getOffset(), range.getSize()), 0));
        // An offset of 1 << 30 lies far past the end of this small file, so reading that tile's
        // data must fail.
        tile.setDataLocation(1L << 30);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        TileRecord.write(fr, tile, record);
        try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
            // The record goes back over its own range, so the rewritten bytes must be no longer
            // than those read.
            file.seek(range.getOffset());
            file.write(record.toByteArray());
        }
        // Fails the test if the promise neither resolves nor rejects within five seconds.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(Exception.class, () -> level0.readTileDataAsync(1, 0, 1).waitFor()));
        Files.delete(Path.of(path));
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(Exception.class, () -> level0.readTileDataAsync(2, 0, 1).waitFor()));
    }
}
