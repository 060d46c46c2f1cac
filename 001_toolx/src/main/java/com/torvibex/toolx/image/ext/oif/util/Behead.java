package com.torvibex.toolx.image.ext.oif.util;

import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.buffer.ByteBuffer;
import com.torvibex.tool.io.FileRange;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.itemio.RandomAccessFileInput;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.start.Start;
import com.torvibex.tool.stream.CountedOutputStream;
import com.torvibex.tool.stream.EndianWriter;
import com.torvibex.toolx.image.ext.oif.model.FileRecord;
import com.torvibex.toolx.image.ext.oif.model.ImageRecord;
import com.torvibex.toolx.image.ext.oif.model.TileRecord;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;

/**
 * Command line tool that removes the leading levels of an image.
 *
 */
public final class Behead {

    /**
     * Copy the image Level to a build an ImageRecord in the output stream.
     *
     * @param in Input.
     * @param src Source file.
     * @param iRecord src Image Record
     * @param stream Stream.
     * @return Image record
     * @throws Exception Exception
     */
    private static ImageRecord copyLevel(RandomAccessFileInput in,
                                         FileRecord src,
                                         ImageRecord iRecord,
                                         CountedOutputStream stream)
                                              throws Exception {

        // New tile records
        TileRecord[] tiles;

        int numberOfTiles;

        // One TileRecord per tile, filled in row-major order (y outer, x inner). For a grid 3
        // tiles wide and 2 high there are 6 records, and tile (x=1, y=1) lands at index 4.
        tiles = new
         TileRecord[numberOfTiles =
                    iRecord.getTileCountY() * iRecord.getTileCountX()];

        int i = 0;

        TileRecord tile;

        for (int y = 0 ; y < iRecord.getTileCountY() ; y++) {

            for (int x = 0 ; x < iRecord.getTileCountX() ; x++) {

                tile = iRecord.getTile(in, src, x, y);

                // Get the tile data size
                int dataSize = tile.getDataSize();

                // Read the tile data
                byte[] data =
                 in.readPart(tile.getDataLocation(),
                             dataSize,
                             "TileData").toByteArray();

                // Write the tile data
                long dataLocation = stream.getCount();
                // dataLocation is read before the write, so it is the absolute output offset of
                // this tile's first byte. It stays absolute only because every byte since the
                // header has gone through the same counted stream.
                stream.write(data, 0, dataSize);

                // Construct the TileRecord
                TileRecord t = new TileRecord(0, 0, 0, 0);

                // Set the data location
                t.setDataLocation(dataLocation);

                // Set the data size
                t.setDataSize(dataSize);

                // Set the compression type
                t.setCompressionType(tile.getCompressionType());

                // Set the compression information
                t.setCompressionInfo(tile.getCompressionInfo());

                // Save the tile record
                tiles[i++] = t;
            }
        }

        // Write the tile records, remember the location
        long tileLocation = stream.getCount();

        // The tile table follows all tile data of the level, in the same row-major order.
        // tileLocation points at its first entry, and TileRecord.getSize(src) is passed below as
        // the entry stride.
        for (i = 0 ; i < numberOfTiles ; i++) {

            TileRecord.write(src, tiles[i], stream);
        }

        // Construct the ImageRecord
        ImageRecord iRec = new ImageRecord(iRecord.getWidth(),
                                           iRecord.getHeight(),
                                           iRecord.getTileWidth(),
                                           iRecord.getTileHeight(),
                                           iRecord.getOffsetX(),
                                           iRecord.getOffsetY(),
                                           iRecord.getLevelWidth(),
                                           iRecord.getLevelHeight(),
                                           tileLocation,
                                           TileRecord.getSize(src),
                                           0);

        // Set the file range
        iRec.setFileRange(new FileRange(stream.getCount(),
                                        ImageRecord.getSize(src)));
        // The image record is written after its tile table. Its file range starts at the current
        // count and spans ImageRecord.getSize(src) bytes, so the range must be set before this
        // write.
        ImageRecord.write(src, iRec, stream);

        return iRec;
    }

    /**
     * Behead the source of the destination with the number of levels given.
     *
     * @param src Source.
     * @param levelsToDelete Number of levels to delete.
     * @param dest Destination.
     * @throws Exception Exception.
     */
    public static void behead(String src, int levelsToDelete, String dest)
                                                            throws Exception {

        Message.print("Behead", "Beheading image '" + src + "'");

        Message.print("Behead", levelsToDelete + " levels to remove");

        Message.print("Behead", "The target image is '" + dest + "'");

        // Rejected before any file is opened, so a zero or negative count leaves nothing to clean
        // up.
        if (levelsToDelete <= 0) {

            throw new
             IllegalArgumentException("Behead : Invalid number of levels "
                                       + levelsToDelete);
        }

        // Get the type
        String type = src.substring(src.length() - 3).toUpperCase();

        // Open the input stream
        RandomAccessFileInput in = new RandomAccessFileInput(src);
        in.open();

        CountedOutputStream stream = null;
        long offsetTofspace;
        int fileRecordSize;

        try {

        // Get the OIF file record
        FileRecord sourceFileRecord = FileRecord.openFile(src, type);

        // Get the version
        int version = sourceFileRecord.getVersion();

        // Do some checks
        int count = sourceFileRecord.getImageRecordCount() - levelsToDelete;

        // At least one level must remain. For example, a 5-level source with 2 levels to delete
        // gives count 3. The output is not open yet, so only the input is closed.
        if (count <= 0) {

            throw new
             RuntimeException("Behead : Cannot remove "
                               + levelsToDelete
                               + " levels from source "
                               + "image with "
                               + sourceFileRecord.getImageRecordCount()
                               + " levels");
        }

        // Open the stream

        // The 64 KiB buffer is written out by close(). The offsets taken from getCount() include
        // bytes still sitting in the buffer.
        stream = new CountedOutputStream(
                         new
                          BufferedOutputStream(
                           FileSystem.openOutputStream(dest),
                          65536));

        // Write the header
        stream.write(type.charAt(0));
        // The three header letters come from the last three characters of the source name,
        // upper-cased ("a.omi" gives "OMI"). The destination name plays no part in them.
        stream.write(type.charAt(1));
        stream.write(type.charAt(2));

        // This writes the ASCII digit of the version, so version 2 becomes '2'. Only versions 0 to
        // 9 give a single digit.
        stream.write('0' + version);

        // Write the reserved area, patched at the end
        for (int i = 0 ; i < 2 * 4 ; i++) {

            // Write a 0 byte
            stream.write(0);
        }

        // These 4 zero bytes and the 8 before them form a 12-byte placeholder at offsets 4 to 15.
        // It is later overwritten by an 8-byte offset and a 4-byte size, so level data starts at
        // offset 16.
        for (int i = 0 ; i < 4 ; i++) {

            // Write a 0 byte
            stream.write(0);
        }

        // New image record
        ImageRecord[] newImageRecords = new ImageRecord[count];


        ByteBuffer byteBuffer = new ByteBuffer(16 * 1024);

        // Copy the ImageRecords
        Message.print("Behead", "Copying " + count + " levels");

        for (int i = 0 ; i < count ; i++) {

            Message.print("Behead", "Copying level " + i);

            // Output level i is copied from source level levelsToDelete + i, so the first
            // levelsToDelete records are skipped.
            newImageRecords[i] = copyLevel(in,
                                           sourceFileRecord,
                                           sourceFileRecord
                                            .getImageRecord(levelsToDelete + i),
                                           stream);
        }

        // Construct the output file record
        FileRecord targetFileRecord = new FileRecord(0, version);

        // Pixel layout, colour map, transparency, flags, licence type and missing value carry over
        // unchanged. Only the image records differ from the source.
        targetFileRecord
         .setBitsPerPixel(sourceFileRecord.getBitsPerPixel());

        targetFileRecord
         .setSamplesPerPixel(sourceFileRecord.getSamplesPerPixel());

        targetFileRecord
         .setSampleDataType(sourceFileRecord.getSampleDataType());

        targetFileRecord
         .setColorMap(sourceFileRecord.getColorMap());

        targetFileRecord
         .setTransparentColor(sourceFileRecord.getTransparentColor());

        targetFileRecord.setFlags(sourceFileRecord.getFlags());

        targetFileRecord.setLicenseType(sourceFileRecord.getLicenseType());

        targetFileRecord.setRasterInvalid(sourceFileRecord.getRasterInvalid());

        targetFileRecord.setImageRecords(newImageRecords);

        // Get the offset where is must be patched
        offsetTofspace = stream.getCount();

        // Write the file record
        fileRecordSize = FileRecord.write(targetFileRecord, stream);

        } finally {

            // Close the stream, then the source
            try {
                if (stream != null) {
                    stream.close();
                }
            } finally {
                in.close();
            }
        }

        Message.print("Behead", "Finished streaming");

        // Patch the file with the fspace data
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        // The patch is 12 bytes: the little-endian long offset of the file record, then its int
        // size. A record at offset 1000000 with 300 bytes puts 1000000 in bytes 4 to 11 and 300 in
        // bytes 12 to 15.
        EndianWriter.LITTLE.writeStreamLong(buffer, offsetTofspace);
        EndianWriter.LITTLE.writeStreamInt(buffer, fileRecordSize);

        byte[] patch = buffer.toByteArray();

        // Patching happens only after the stream is closed, so the buffered bytes are on disk.
        // Offset 4 is just past the 3 type letters and the version byte.
        FileSystem.modifyFile(dest,
                              4,
                              patch,
                              0,
                              patch.length);

        Message.print("Behead", "Finished patching");
    }

    /**
     * Main.
     *
     * @param args Argument.
     * @throws Exception Exception.
     */
    public static void main(final String[] args)
                                        throws Exception {

        try {

            // Arguments

            Arguments arguments = new Arguments(args);

            // Init start class
            Start.init(arguments);

            Message.print("Behead", "Starting the image beheader");

            // Source
            String source = arguments.getValue("source");

            // Exit code 2 marks a missing argument, 1 any exception caught below, and 0 success.
            if (source == null) {

                Message.print("Behead", "Missing argument '-source'");
                Start.exit(2);
            }

            // Target
            String target = arguments.getValue("target");

            if (target == null) {

                Message.print("Behead", "Missing argument '-target'");
                Start.exit(2);
            }

            // Number of levels
            String levels = arguments.getValue("levels");

            if (levels == null) {

                Message.print("Behead", "Missing argument '-levels'");
                Start.exit(2);
            }

            // Operation
            behead(source, Integer.parseInt(levels), target);

            Message.print("Behead", "Done");

            Start.exit(0);

        } catch (Exception exception) {

            // This also covers a non-numeric -levels value (NumberFormatException from parseInt)
            // and the level-count checks in behead.
            Message.printError("Behead",
                               exception,
                               "Error while running the image beheader");
            Start.exit(1);
        }
    }
}
