/*
 * Writes and parses the fixed little-endian binary layouts of version 3 file, image and tile
 * records through FileBuffer, and each write returns the byte count of its layout so callers can
 * advance file positions. Reading a file record takes the header from one file range, then follows
 * each stored (location, size) pair to read that image record from its own range and keeps the
 * range on the record. The tile layout depends on the file record's FLAG_COMPRESSION_INFO bit, so
 * the flags must be set before any tile record is sized, read or written. Version4 reuses the file
 * and image parts unchanged.
 */
package com.torvibex.toolx.image.ext.oif.model;

import com.torvibex.tool.io.FileRange;

import java.io.OutputStream;

/**
 * Record layouts of version 2 and 3 files (little-endian).
 * FileRecord: sampleDataType, samplesPerPixel, bitsPerPixel, singleCodec, flags, transparentColor,
 * licenseType (int), rasterInvalid, rasterMin, rasterMax, rasterOffset (double), color count (int)
 * and colors (int), image record count (int) and per image record its location (long) and size (int).
 * ImageRecord: width, height, tileWidth, tileHeight (int), offsetX, offsetY, levelWidth,
 * levelHeight (double), tileDirectoryLocation (long), tileDirectoryRecordSize (int),
 * tileDataLocation (long).
 * TileRecord: dataLocation (long), dataSize (int), compressionType (int) and, with the flag
 * FLAG_COMPRESSION_INFO, compressionInfo (long).
 */
final class Version3 {

    static boolean hasCompressionInfo(FileRecord record) {
        return (record.getFlags() & FileRecord.FLAG_COMPRESSION_INFO) != 0;
    }

    /**
     * Seven ints (28), four doubles (32), the color count (4), 4 bytes per color, the image count
     * (4) and 12 bytes (long plus int) per image entry; with 2 colors and 3 images that is
     * 28+32+4+8+4+36 = 112.
     */
    static int getFileRecordSize(FileRecord record) {
        return 7 * 4 + 4 * 8 + 4 + 4 * record.getColorCount() + 4 + 12 * record.getImageRecordCount();
    }

    static FileRecord readFileRecord(String fileName,long fileLength,int version,long offset,int size) throws Exception {

        FileBuffer buffer = FileBuffer.readFromFile(fileName,offset,size);
        FileRecord record = new FileRecord(fileLength,version);
        record.setSampleDataType(buffer.readInt());
        record.setSamplesPerPixel(buffer.readInt());
        record.setBitsPerPixel(buffer.readInt());
        record.setSingleCodec(buffer.readInt());
        record.setFlags(buffer.readInt());
        record.setTransparentColor(buffer.readInt());
        record.setLicenseType(buffer.readInt());
        record.setRasterInvalid(buffer.readDouble());
        record.setRasterMin(buffer.readDouble());
        record.setRasterMax(buffer.readDouble());
        record.setRasterOffset(buffer.readDouble());
        int colorCount = buffer.readInt();
        // A count of zero or below reads no entries and leaves the color map unset.
        if (colorCount > 0) {
            record.setColorMap(buffer.readIntArray(colorCount));
        }
        // The stored image count sizes the array directly, and each entry is a 12-byte (offset,
        // size) pair pointing elsewhere in the file.
        ImageRecord[] imageRecords = new ImageRecord[buffer.readInt()];
        for (int index = 0;index < imageRecords.length;index++) {
            long imageOffset = buffer.readLong();
            int imageSize = buffer.readInt();
            // Each image record is read from its own range of the file, not from the header
            // buffer, and that range is kept so writeFileRecord can emit it again.
            imageRecords[index] = ImageRecord.read(record,FileBuffer.readFromFile(fileName,imageOffset,imageSize));
            imageRecords[index].setFileRange(new FileRange(imageOffset,imageSize));
        }
        record.setImageRecords(imageRecords);
        record.setFileRange(new FileRange(offset,size));
        return record;
    }

    static int writeFileRecord(FileRecord record,OutputStream out) throws Exception {

        FileBuffer.writeInt(out,record.getSampleDataType());
        FileBuffer.writeInt(out,record.getSamplesPerPixel());
        FileBuffer.writeInt(out,record.getBitsPerPixel());
        FileBuffer.writeInt(out,record.getSingleCodec());
        FileBuffer.writeInt(out,record.getFlags());
        FileBuffer.writeInt(out,record.getTransparentColor());
        FileBuffer.writeInt(out,record.getLicenseType());
        FileBuffer.writeDouble(out,record.getRasterInvalid());
        FileBuffer.writeDouble(out,record.getRasterMin());
        FileBuffer.writeDouble(out,record.getRasterMax());
        FileBuffer.writeDouble(out,record.getRasterOffset());
        FileBuffer.writeInt(out,record.getColorCount());
        for (int index = 0;index < record.getColorCount();index++) {
            FileBuffer.writeInt(out,record.getColorMap()[index]);
        }
        FileBuffer.writeInt(out,record.getImageRecordCount());
        for (int index = 0;index < record.getImageRecordCount();index++) {
            // Offsets and sizes come from each image record's stored FileRange, so every image
            // record needs its range before the file record is written.
            FileRange range = record.getImageRecord(index).getFileRange();
            FileBuffer.writeLong(out,range.getOffset());
            FileBuffer.writeInt(out,range.getSize());
        }
        // The size is recomputed from the same counts the loops used, not counted from the stream.
        return getFileRecordSize(record);
    }

    static int getImageRecordSize(FileRecord record) {
        // Four ints, four doubles, a long, an int and a long: 16+32+8+4+8 = 68 bytes, the same for
        // every file record.
        return 4 * 4 + 4 * 8 + 8 + 4 + 8;
    }

    static ImageRecord readImageRecord(FileRecord record,FileBuffer buffer) {
        // Java evaluates arguments left to right, so the reads follow the on-disk order: the four
        // ints, the four doubles, then the directory location, the record size and the data
        // location.
        return new ImageRecord(
            buffer.readInt(),buffer.readInt(),
            buffer.readInt(),buffer.readInt(),
            buffer.readDouble(),buffer.readDouble(),
            buffer.readDouble(),buffer.readDouble(),
            buffer.readLong(),buffer.readInt(),
            buffer.readLong());
    }

    static int writeImageRecord(FileRecord record,ImageRecord imageRecord,OutputStream out) throws Exception {

        FileBuffer.writeInt(out,imageRecord.getWidth());
        FileBuffer.writeInt(out,imageRecord.getHeight());
        FileBuffer.writeInt(out,imageRecord.getTileWidth());
        FileBuffer.writeInt(out,imageRecord.getTileHeight());
        FileBuffer.writeDouble(out,imageRecord.getOffsetX());
        FileBuffer.writeDouble(out,imageRecord.getOffsetY());
        FileBuffer.writeDouble(out,imageRecord.getLevelWidth());
        FileBuffer.writeDouble(out,imageRecord.getLevelHeight());
        FileBuffer.writeLong(out,imageRecord.getTileDirectoryLocation());
        FileBuffer.writeInt(out,imageRecord.getTileDirectoryRecordSize());
        FileBuffer.writeLong(out,imageRecord.getTileDataLocation());
        return getImageRecordSize(record);
    }

    static int getTileRecordSize(FileRecord record) {
        // An 8-byte location plus two 4-byte ints make 16 bytes; the optional long compression
        // info adds 8, for 24.
        return hasCompressionInfo(record) ? 24 : 16;
    }

    static TileRecord readTileRecord(FileRecord record,FileBuffer buffer) {
        // Starts from an all-zero record and fills it, sharing the parsing with
        // readTileRecordInto, which callers can also use to refill an existing record.
        TileRecord tileRecord = new TileRecord(0L,0,0,0L);
        readTileRecordInto(record,buffer,tileRecord);
        return tileRecord;
    }

    static void readTileRecordInto(FileRecord record,FileBuffer buffer,TileRecord tileRecord) {

        tileRecord.setDataLocation(buffer.readLong());
        tileRecord.setDataSize(buffer.readInt());
        tileRecord.setCompressionType(buffer.readInt());
        // Without the flag nothing extra is read and the info is set to 0, which also clears a
        // value left in a reused record.
        tileRecord.setCompressionInfo(hasCompressionInfo(record) ? buffer.readLong() : 0L);
    }

    static int writeTileRecord(FileRecord record,TileRecord tileRecord,OutputStream out) throws Exception {

        FileBuffer.writeLong(out,tileRecord.getDataLocation());
        FileBuffer.writeInt(out,tileRecord.getDataSize());
        FileBuffer.writeInt(out,tileRecord.getCompressionType());
        // The same flag test as getTileRecordSize, so the bytes written always match the size
        // returned.
        if (hasCompressionInfo(record)) {
            FileBuffer.writeLong(out,tileRecord.getCompressionInfo());
        }
        return getTileRecordSize(record);
    }
}
