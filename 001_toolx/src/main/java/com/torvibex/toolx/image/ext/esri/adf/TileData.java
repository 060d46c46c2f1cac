/*
 * Reads and decodes the tiles of an ADF raster from one pair of files: an index file named
 * fileBaseName plus "x.adf", and a data file named fileBaseName plus ".adf". After a 100-byte
 * preamble, the index holds one 8-byte entry per tile: a start and a size, both counted in 16-bit
 * words. readTile uses firstTile to turn a global tile index into a local entry, looks up that
 * entry, seeks the data file and checks the size word stored there. It then reads float pixels,
 * raw integers, or a compressed block that decodeTile expands using the base value read just
 * before it. Tile geometry and cell type come from the shared Header, and each file is locked
 * while its read position is in use; close releases both files.
 */
package com.torvibex.toolx.image.ext.esri.adf;

import com.torvibex.tool.Streams;
import com.torvibex.tool.Strings;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.itemio.RandomAccessFileInput;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.stream.EndianReader;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * Main data of an ESRI ADF raster. A raster is made of a set of tile data file
 * so as tile index file(s).
 */
final class TileData {

    /**
     * Index 0 gives w001001 and index 1 gives w001000. Index 2 onward gives z001 followed by the
     * index minus one, left-padded with '0' to three characters, so index 2 pads "1".
     */
    private static String fileBaseName(final int fileIndex) {
        return (fileIndex == 0) ? "w001001" : (fileIndex == 1) ? "w001000"
                : "z001" + Strings.lpad("" + (fileIndex - 1), 3, '0');
    }

    /**
     * Rejects a negative run or a run that would write past the end of the tile. The check is
     * written as count > nPixels - dataIdx so that dataIdx + count cannot overflow. Example: with
     * nPixels 16, dataIdx 10 and count 8, it throws because 8 > 6.
     */
    private static void checkPixelRun(final int dataIdx, final int count,
                                      final int nPixels,
                                      final int blockRemaining) {
        if (count < 0 || count > nPixels - dataIdx) {
            throw new RuntimeException("TileData : Pixel index "
                    + ((long) dataIdx + count) + ", pixel count " + nPixels
                    + ", remaining = " + blockRemaining);
        }
    }

    /**
     * Counts files from index 0 upward and stops at the first missing one, so a gap hides all
     * later files. Example: w001001.adf and w001000.adf present with no index 2 file gives 2.
     */
    static int countTileFiles(final String directory) {
        int c = 0;
        while (FileSystem.exists(directory + "/"
                + fileBaseName(c) + ".adf")) {
            ++c;
        }
        return c;
    }

    private Header header;
    private int fileIndex;
    /**
     * Index file; each readTile seeks it while holding a lock on this object.
     */
    private RandomAccessFileInput indexFile;
    private RandomAccessFileInput dataFile;
    /**
     * Global index of the tile that local entry 0 describes.
     */
    private long firstTile;
    /**
     * Number of 8-byte entries after the 100-byte preamble of the index file.
     */
    private long tileCount;

    TileData(final Header header,
                      final int fileIndex,
                      final long firstTile) throws Exception {
        this.header = header;
        this.fileIndex = fileIndex;

        String baseName = fileBaseName(fileIndex);
        indexFile = new RandomAccessFileInput(
                header.getDirectory() + "/" + baseName + "x.adf");
        indexFile.open();
        // If the data file cannot be opened, close releases the index file that is already open,
        // and then the exception is rethrown.
        try {
            dataFile = new RandomAccessFileInput(
                    header.getDirectory() + "/" + baseName + ".adf");
            dataFile.open();
        } catch (Exception e) {
            dataFile = null;
            close();
            throw e;
        }

        this.firstTile = firstTile;
        // Example: a 1,700-byte index file holds (1700 - 100) / 8 = 200 entries, so this file
        // covers tiles firstTile to firstTile + 199. Integer division drops any trailing partial
        // entry.
        this.tileCount = (indexFile.getLength() - 100l) / 8l;
        Message.print("TileData",
                "Opened tile data file " + fileIndex + " '" + baseName
                        + ".adf', tiles " + firstTile + ".."
                        + (firstTile + tileCount));
    }

    /**
     * Close this tile data.
     */
    final void close() {
        // Each file is closed on its own, so a failure on the first is logged and does not stop
        // the second. Both references are nulled, so a repeated call does nothing.
        if (indexFile != null) {
            try {
                indexFile.close();
            } catch (Exception e) {
                Message.printError("TileData", e, "Error while closing file");
            }
        }
        indexFile = null;
        if (dataFile != null) {
            try {
                dataFile.close();
            } catch (Exception e) {
                Message.printError("TileData", e, "Error while closing file");
            }
        }
        dataFile = null;
    }

    /**
     * Check whether this tile data contain data for a given tile.
     *
     * @param i Tile index.
     * @return True if this tile data file has its data.
     */
    final boolean containsTile(final long i) {
        // Same range test as readTile: true only for firstTile <= i < firstTile + tileCount.
        final long j = i - firstTile;
        if (j < 0) {
            return false;
        }
        if (j >= tileCount) {
            return false;
        }
        return true;
    }

    final long getFirstTile() {
        return firstTile;
    }

    final long getTileCount() {
        return tileCount;
    }

    /**
     * Decode a compressed tile.
     *
     * @param rStr       Input file data stream.
     * @param blockStart Start offset of tile data.
     * @param blockSize  Size of tile data.
     * @param data       Array for storing decoded data.
     * @param compType   Compression type.
     * @param min        Base value added to decoded pixels.
     * @throws Exception An exception occurred while reading the file.
     */
    private void decodeTile(final InputStream rStr,
                            final long blockStart, final int blockSize,
                            final int[] data, final int compType,
                            final int min) throws Exception {
        // Counts down the bytes of the block as each mode consumes them, so the final check can
        // compare what was decoded against the declared size.
        int blockRemaining = blockSize;
        final int tileWidth = header.getTileWidth();
        final int tileHeight = header.getTileHeight();
        final int nPixels = tileWidth * tileHeight;

        // Mode 0 reads no bytes and sets every pixel to min.
        if (compType == 0x00) {

            for (int i = 0; i < nPixels; ++i) {
                data[i] = min;
            }
        } else if (compType == 0x01) {

            //	Eight 1-bit pixels per byte.
            int data_idx = 0;
            // Bits are written most significant first: byte 0xA0 with min 10 gives 11, 10, 11, 10,
            // 10, 10, 10, 10. A pixel count that is not a multiple of 8 makes checkPixelRun throw
            // on the last byte.
            while (data_idx < nPixels) {
                int c = EndianReader.BIG.readStreamByte(rStr);
                --blockRemaining;
                checkPixelRun(data_idx, 8, nPixels, blockRemaining);
                data[data_idx++] = min + ((c >> 7) & 0x1);
                data[data_idx++] = min + ((c >> 6) & 0x1);
                data[data_idx++] = min + ((c >> 5) & 0x1);
                data[data_idx++] = min + ((c >> 4) & 0x1);
                data[data_idx++] = min + ((c >> 3) & 0x1);
                data[data_idx++] = min + ((c >> 2) & 0x1);
                data[data_idx++] = min + ((c >> 1) & 0x1);
                data[data_idx++] = min + (c & 0x1);
            }
            if (data_idx != nPixels) {
                throw new RuntimeException("TileData : Pixel index "
                        + data_idx + ", pixel count " + nPixels
                        + ", remaining = " + blockRemaining);
            }
        } else if (compType == 0x04) {

            //	Two 4-bit pixels per byte.
            int data_idx = 0;
            // High nibble first: byte 0x3C with min 0 gives 3, then 12.
            while (data_idx < nPixels) {
                int c = EndianReader.BIG.readStreamByte(rStr);
                --blockRemaining;
                checkPixelRun(data_idx, 2, nPixels, blockRemaining);
                data[data_idx++] = min + ((c >> 4) & 0xf);
                data[data_idx++] = min + (c & 0xf);
            }
            if (data_idx != nPixels) {
                throw new RuntimeException("TileData : Pixel index "
                        + data_idx + ", pixel count " + nPixels
                        + ", remaining = " + blockRemaining);
            }
        } else if (compType == 0x08) {

            // Modes 0x08, 0x10 and 0x20 hold one 8-, 16- or 32-bit value per pixel, added to min.
            // The block therefore shrinks by one, two or four bytes per pixel, with no per-run
            // checks.
            for (int i = 0; i < nPixels; ++i) {
                data[i] = min + EndianReader.BIG.readStreamByte(rStr);
            }
            blockRemaining -= nPixels;
        } else if (compType == 0x10) {

            for (int i = 0; i < nPixels; ++i) {
                data[i] = min + EndianReader.BIG.readStreamShort(rStr);
            }
            blockRemaining -= 2 * nPixels;
        } else if (compType == 0x20) {

            for (int i = 0; i < nPixels; ++i) {
                data[i] = min + EndianReader.BIG.readStreamInt(rStr);
            }
            blockRemaining -= 4 * nPixels;
        } else if (compType == 0xcf) {

            int data_idx = 0;
            while (data_idx < nPixels) {
                // A marker byte below 128 is a count of 16-bit literal values that follow. A
                // marker of 128 or above fills 256 minus the marker pixels with Integer.MIN_VALUE
                // + 1 and reads no further bytes, so 0xFE fills 2 pixels.
                int repeat = EndianReader.BIG.readStreamByte(rStr);
                --blockRemaining;
                int value;
                if (repeat < 128) {
                    checkPixelRun(data_idx, repeat, nPixels, blockRemaining);
                    while (repeat-- > 0) {
                        value = min + EndianReader.BIG.readStreamShort(rStr);
                        data[data_idx++] = value;
                        blockRemaining = blockRemaining - 2;
                    }
                } else {
                    repeat = 256 - repeat;
                    checkPixelRun(data_idx, repeat, nPixels, blockRemaining);
                    while (repeat-- > 0) {
                        data[data_idx++] = Integer.MIN_VALUE + 1;
                    }
                }
            }
            if (data_idx != nPixels) {
                throw new RuntimeException("TileData : Pixel index "
                        + data_idx + ", pixel count " + nPixels
                        + ", remaining = " + blockRemaining);
            }
        } else if (compType == 0xd7) {

            int data_idx = 0;
            while (data_idx < nPixels) {
                // Same marker scheme as mode 0xcf, but each literal is one byte added to min.
                int repeat = EndianReader.BIG.readStreamByte(rStr);
                --blockRemaining;
                int value;
                if (repeat < 128) {
                    checkPixelRun(data_idx, repeat, nPixels, blockRemaining);
                    while (repeat-- > 0) {
                        value = min + EndianReader.BIG.readStreamByte(rStr);
                        data[data_idx++] = value;
                        blockRemaining = blockRemaining - 1;
                    }
                } else {
                    repeat = 256 - repeat;
                    checkPixelRun(data_idx, repeat, nPixels, blockRemaining);
                    while (repeat-- > 0) {
                        data[data_idx++] = Integer.MIN_VALUE + 1;
                    }
                }
            }
            if (data_idx != nPixels) {
                throw new RuntimeException("TileData : Pixel index "
                        + data_idx + ", pixel count " + nPixels
                        + ", remaining = " + blockRemaining);
            }
        } else if (compType == 0xdf) {

            int data_idx = 0;
            while (data_idx < nPixels) {

                // A marker below 128 fills that many pixels with min; otherwise 256 minus the
                // marker pixels get Integer.MIN_VALUE + 1. No value bytes follow either kind.
                int repeat = EndianReader.BIG.readStreamByte(rStr);
                --blockRemaining;

                if (repeat < 128) {
                    checkPixelRun(data_idx, repeat, nPixels, blockRemaining);
                    while (repeat-- > 0) {

                        data[data_idx++] = min;
                    }
                } else {
                    repeat = 256 - repeat;
                    checkPixelRun(data_idx, repeat, nPixels, blockRemaining);
                    while (repeat-- > 0) {

                        data[data_idx++] = Integer.MIN_VALUE + 1;
                    }
                }
            }

            if (data_idx != nPixels) {
                throw new RuntimeException("TileData : Pixel index "
                        + data_idx + ", pixel count " + nPixels
                        + ", remaining = " + blockRemaining);
            }
        } else if (compType == 0xe0) {

            int data_idx = 0;
            while (data_idx < nPixels) {

                // Each run is a count byte followed by a 32-bit value added to min, 5 bytes in
                // all. A count of 0 consumes the 5 bytes but adds no pixels.
                int repeat = EndianReader.BIG.readStreamByte(rStr);
                int value = min + EndianReader.BIG.readStreamInt(rStr);
                blockRemaining = blockRemaining - 5;
                checkPixelRun(data_idx, repeat, nPixels, blockRemaining);

                while (repeat-- > 0) {
                    data[data_idx++] = value;
                }
            }

            if (data_idx != nPixels) {
                throw new RuntimeException("TileData : Pixel index "
                        + data_idx + ", pixel count " + nPixels
                        + ", remaining = " + blockRemaining);
            }
        } else if (compType == 0xf0) {

            int data_idx = 0;
            while (data_idx < nPixels) {

                // Runs are a count byte and a 16-bit value, 3 bytes per run. Example: bytes 04 00
                // 07 with min 100 write four pixels of 107.
                int repeat = EndianReader.BIG.readStreamByte(rStr);
                int value = min + EndianReader.BIG.readStreamShort(rStr);
                blockRemaining = blockRemaining - 3;
                checkPixelRun(data_idx, repeat, nPixels, blockRemaining);

                while (repeat-- > 0) {
                    data[data_idx++] = value;
                }
            }

            if (data_idx != nPixels) {
                throw new RuntimeException("TileData : Pixel index "
                        + data_idx + ", pixel count " + nPixels
                        + ", remaining = " + blockRemaining);
            }
        } else if (compType == 0xf8 || compType == 0xfc) {

            int data_idx = 0;
            while (data_idx < nPixels) {

                // Runs are a count byte and a one-byte value, 2 bytes per run, for both 0xf8 and
                // 0xfc.
                int repeat = EndianReader.BIG.readStreamByte(rStr);
                int value = min + EndianReader.BIG.readStreamByte(rStr);
                blockRemaining = blockRemaining - 2;
                checkPixelRun(data_idx, repeat, nPixels, blockRemaining);

                while (repeat-- > 0) {
                    data[data_idx++] = value;
                }
            }

            if (data_idx != nPixels) {
                throw new RuntimeException("TileData : Pixel index "
                        + data_idx + ", pixel count " + nPixels
                        + ", remaining = " + blockRemaining);
            }
        } else if (compType == 0xff) {

            //	CCITT Group 3 1D encoded bi-level data.

            if (blockRemaining < 0) {
                throw new RuntimeException("TileData : Remaining = "
                        + blockRemaining + " for type "
                        + Integer.toHexString(compType));
            }
            // The whole remaining block is buffered and handed to the decoder, which writes min
            // and min + 1 as its two levels. This mode alone reads by byte count rather than by
            // pixel count.
            byte[] buf = new byte[blockRemaining];
            Streams.readFully(rStr, buf, 0, blockRemaining);
            blockRemaining = 0;
            DecoderCCITTG3_1D decoder;
            decoder = new DecoderCCITTG3_1D(buf, true);
            decoder.decode(data, tileWidth, tileHeight, min, min + 1);
        } else {

            // Any other mode stops the read and reports the block start offset and the mode in
            // hex.
            throw new RuntimeException("TileData : Reading compressed ADF '"
                    + header.getDirectory() + "' at 0x"
                    + Long.toHexString(blockStart)
                    + " (type 0x" + Integer.toHexString(compType)
                    + ") is not yet implemented");
        }

        //	Up to 3 trailing bytes left in the block are tolerated.

        if (blockRemaining > 0 && blockRemaining < 4) {
            blockRemaining = 0;
        }

        // After the tolerance above, any other leftover, or an overrun shown as a negative count,
        // throws. Example: a 124-byte block in mode 0x08 for 121 pixels leaves 3 and passes, while
        // a 125-byte block would leave 4 and fail.
        if (blockRemaining != 0) {
            throw new RuntimeException("TileData : Remaining = "
                    + blockRemaining + " for type "
                    + Integer.toHexString(compType));
        }
    }

    /**
     * Read data of a tile.
     *
     * @param i   Tile index.
     * @param tmp Array for storing tile data (integer pixels).
     * @param tmf Array for storing tile data (floating point pixels).
     * @return True if the tile data was read, false if this file has no data for it.
     * @throws Exception An exception occurred while reading.
     */
    final boolean readTile(final long i, final int[] tmp,
                           final float[] tmf) throws Exception {

        // Tiles outside this file's range return false without reading or touching the arrays.
        long j = i - firstTile;
        if (j < 0) {
            return false;
        }
        if (j >= tileCount) {
            return false;
        }

        long tileStart, tileSize;

        synchronized (indexFile) {
            // Entry j starts at byte 100 + 8j, so tile 5 is at byte 140.
            indexFile.seek(100l + (j << 3));
            InputStream ais = indexFile.getInputStream();
            // Masking reads both words as unsigned 32-bit values. Doubling then turns word counts
            // into byte counts, so a stored offset of 0x32 means byte 100.
            tileStart = EndianReader.BIG.readStreamInt(ais) & 0xffffffffl;
            tileSize = EndianReader.BIG.readStreamInt(ais) & 0xffffffffl;
            tileStart <<= 1;
            tileSize <<= 1;
        }

        // An entry of size zero has no data; false is returned and the arrays are left as they
        // were.
        if (tileSize == 0) {
            return false;
        }

        int nPixels = header.getTileWidth() * header.getTileHeight();

        // The data file lock is held through decoding because the stream shares the file position
        // that the seek set.
        synchronized (dataFile) {
            dataFile.seek(tileStart);

            BufferedInputStream rStr = new BufferedInputStream(
                    dataFile.getInputStream(), 1024);

            // The tile begins with its own size as a 16-bit word count, which must agree with the
            // index entry: 0x0040 means 128 bytes.
            int dataSize = EndianReader.BIG.readStreamShort(rStr) << 1;
            if (dataSize != tileSize) {
                throw new RuntimeException("TileData : ADF '"
                        + header.getDirectory()
                        + "' tile size mismatch "
                        + dataSize + "<>" + tileSize + " at offset " + tileStart);
            }

            // Float rasters read nPixels big-endian floats into tmf and leave tmp unused, so tmf
            // must then be non-null and at least nPixels long.
            if (header.isFloat()) {
                for (int ip = 0; ip < nPixels; ++ip) {
                    tmf[ip] = EndianReader.BIG.readStreamFloat(rStr);
                }
                return true;
            }
            if (!header.isInteger()) {
                throw new RuntimeException("TileData : ADF '"
                        + header.getDirectory()
                        + "' is neither 'float' nor 'integer'");
            }

            // A nonzero compression flag means raw 32-bit integers, one per pixel, with no min
            // added.
            if (!header.isCompressed()) {
                //	Binary, in tile data
                for (int ip = 0; ip < nPixels; ++ip) {
                    tmp[ip] = EndianReader.BIG.readStreamInt(rStr);
                }
                return true;
            }

            //	Compressed (RLE or TIFF)

            int compressionType = EndianReader.BIG.readStreamByte(rStr);
            int min_num_bytes = EndianReader.BIG.readStreamByte(rStr);

            // min is a signed big-endian value of 0 to 4 bytes, sign-extended from its top bit.
            // One byte 0xFE reads as 254, then OR 0xffffff00 gives -2; two bytes 0x8001 become
            // -32767.
            int min = 0;
            if (min_num_bytes == 0) {

                min = 0;
            } else if (min_num_bytes == 1) {

                min = EndianReader.BIG.readStreamByte(rStr);
                if ((min & 0x80) == 0x80) {
                    min |= 0xffffff00;
                }
            } else if (min_num_bytes == 2) {

                min = EndianReader.BIG.readStreamByte(rStr);
                min <<= 8;
                min |= EndianReader.BIG.readStreamByte(rStr);
                if ((min & 0x8000) == 0x8000) {
                    min |= 0xffff0000;
                }
            } else if (min_num_bytes == 3) {

                min = EndianReader.BIG.readStreamByte(rStr);
                min <<= 8;
                min |= EndianReader.BIG.readStreamByte(rStr);
                min <<= 8;
                min |= EndianReader.BIG.readStreamByte(rStr);
                if ((min & 0x800000) == 0x800000) {
                    min |= 0xff000000;
                }
            } else if (min_num_bytes == 4) {

                min = EndianReader.BIG.readStreamInt(rStr);
            } else {
                throw new RuntimeException("TileData : Invalid 'min' byte size: "
                        + min_num_bytes);
            }

            // The block handed on excludes 2 bytes plus the min bytes: tileSize 128 with
            // min_num_bytes 2 leaves 124 bytes to decode.
            decodeTile(rStr, tileStart, (int) (tileSize - 2 - min_num_bytes),
                    tmp, compressionType, min);
        }
        return true;
    }
}
