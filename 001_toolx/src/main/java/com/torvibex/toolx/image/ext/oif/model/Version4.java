/*
 * Keeps the version 3 file and image record layouts by delegating to Version3, and replaces only
 * the tile record with a packed form. That form holds a 6-byte location, a 3-byte size and a
 * 1-byte compression type, plus the same optional 8-byte compression info. Each tile record
 * therefore shrinks from 16 or 24 bytes to 10 or 18, and the flag test stays shared with Version3,
 * so both versions agree on when the info is present.
 */
package com.torvibex.toolx.image.ext.oif.model;

import java.io.OutputStream;

/**
 * Record layouts of version 4 files: file and image records as in version 3, compact tile records
 * of dataLocation (6 bytes), dataSize (3 bytes), compressionType (1 byte) and, with the flag
 * FLAG_COMPRESSION_INFO, compressionInfo (long); all little-endian.
 */
final class Version4 {

    static boolean hasCompressionInfo(FileRecord record) {
        return Version3.hasCompressionInfo(record);
    }

    static int getFileRecordSize(FileRecord record) {
        return Version3.getFileRecordSize(record);
    }

    static FileRecord readFileRecord(String fileName,long fileLength,int version,long offset,int size) throws Exception {
        return Version3.readFileRecord(fileName,fileLength,version,offset,size);
    }

    static int writeFileRecord(FileRecord record,OutputStream out) throws Exception {
        return Version3.writeFileRecord(record,out);
    }

    static int getImageRecordSize(FileRecord record) {
        return Version3.getImageRecordSize(record);
    }

    static ImageRecord readImageRecord(FileRecord record,FileBuffer buffer) {
        return Version3.readImageRecord(record,buffer);
    }

    static int writeImageRecord(FileRecord record,ImageRecord imageRecord,OutputStream out) throws Exception {
        return Version3.writeImageRecord(record,imageRecord,out);
    }

    static int getTileRecordSize(FileRecord record) {
        // 6 + 3 + 1 = 10 bytes, plus 8 for the compression info gives 18.
        return hasCompressionInfo(record) ? 18 : 10;
    }

    static TileRecord readTileRecord(FileRecord record,FileBuffer buffer) {
        TileRecord tileRecord = new TileRecord(0L,0,0,0L);
        readTileRecordInto(record,buffer,tileRecord);
        return tileRecord;
    }

    static void readTileRecordInto(FileRecord record,FileBuffer buffer,TileRecord tileRecord) {

        // The field widths and order must match writeTileRecord exactly: 6, then 3, then 1 byte,
        // then the optional long.
        tileRecord.setDataLocation(buffer.readCompactLong(6));
        tileRecord.setDataSize(buffer.readInt3());
        tileRecord.setCompressionType(buffer.readByte());
        tileRecord.setCompressionInfo(hasCompressionInfo(record) ? buffer.readLong() : 0L);
    }

    static int writeTileRecord(FileRecord record,TileRecord tileRecord,OutputStream out) throws Exception {

        // Only values that fit these widths can be stored: a location in 6 bytes, a data size in 3
        // bytes and a compression type in one byte.
        FileBuffer.writeLongN(out,tileRecord.getDataLocation(),6);
        FileBuffer.writeInt3(out,tileRecord.getDataSize());
        FileBuffer.writeByte(out,tileRecord.getCompressionType());
        if (hasCompressionInfo(record)) {
            FileBuffer.writeLong(out,tileRecord.getCompressionInfo());
        }
        return getTileRecordSize(record);
    }
}
