/*
 * Describes one entry of a tile directory: where the tile's bytes start, how many there are, which
 * codec encoded them, and a 64-bit compression info value. Size, read and write dispatch on the
 * file version: 4 goes to Version4, and all others go to Version3. The static helpers find the
 * height range of a tile whose heights are stored as RGB colors, and pack that range into the
 * compression info as two little-endian floats or unpack it again.
 */
package com.torvibex.toolx.image.ext.oif.model;

import com.torvibex.tool.image.util.HeightAsColor;
import com.torvibex.tool.stream.EndianReader;
import com.torvibex.tool.stream.EndianWriter;

import java.io.OutputStream;

public final class TileRecord {
    
    /**
     * Codec identifiers kept in compressionType.
     */
    public static final int RAW_CODEC_TYPE = 1;
    public static final int SINGLE_COLOR_TYPE = 2;
    public static final int JPEG_CODEC_TYPE = 3;
    public static final int LZW_CODEC_TYPE = 4;
    public static final int ZLIB_CODEC_TYPE = 5;
    public static final int PNG_CODEC_TYPE = 6;
    
    private long dataLocation;
    private int dataSize;
    private int compressionType;
    private long compressionInfo;
    
    public TileRecord(long dataLocation,int dataSize,int compressionType,long compressionInfo) {
        this.dataLocation = dataLocation;
        this.dataSize = dataSize;
        this.compressionType = compressionType;
        this.compressionInfo = compressionInfo;
    }
    public static int getSize(FileRecord record) {
        
        if (record.getVersion() == FileRecord.VERSION_4) {
            return Version4.getTileRecordSize(record);
        }
        return Version3.getTileRecordSize(record);
    }
    /**
     * read1 returns a new record, while read2 fills an existing one. Both advance the buffer past
     * one record.
     */
    public static TileRecord read1(FileRecord record,FileBuffer buffer) {
        
        if (record.getVersion() == FileRecord.VERSION_4) {
            return Version4.readTileRecord(record,buffer);
        }
        return Version3.readTileRecord(record,buffer);
    }
    public static void read2(FileRecord record,FileBuffer buffer,TileRecord tileRecord) {
        
        if (record.getVersion() == FileRecord.VERSION_4) {
            Version4.readTileRecordInto(record,buffer,tileRecord);
            return;
        }
        Version3.readTileRecordInto(record,buffer,tileRecord);
    }
    public static int write(FileRecord record,TileRecord tileRecord,OutputStream out) throws Exception {
        
        if (record.getVersion() == FileRecord.VERSION_4) {
            return Version4.writeTileRecord(record,tileRecord,out);
        }
        return Version3.writeTileRecord(record,tileRecord,out);
    }
    
    public final long getDataLocation() {
        return this.dataLocation;
    }
    public final void setDataLocation(long location) {
        this.dataLocation = location;
    }
    public final int getDataSize() {
        return this.dataSize;
    }
    public final void setDataSize(int dataSize) {
        this.dataSize = dataSize;
    }
    public final int getCompressionType() {
        return this.compressionType;
    }
    public final void setCompressionType(int compressionType) {
        this.compressionType = compressionType;
    }
    public final long getCompressionInfo() {
        return this.compressionInfo;
    }
    public final void setCompressionInfo(long compressionInfo) {
       this.compressionInfo = compressionInfo;
    }
    
    public static double[] calculateRGBRasterMinMax(int[] colorData,int dataWidth,int dataHeight) {
        
        // The first sample seeds min and max, so no sentinel values are needed. An empty colorData
        // array throws here. Zero width or height returns the first sample's height as both min
        // and max.
        double currentZ = HeightAsColor.toHeight(colorData[0]);
        double min = currentZ;
        double max = currentZ;
        int dataIndex = 0;
        // Scans dataWidth * dataHeight samples in row-major order from index 0. colorData must
        // hold at least that many.
        for (int dy = 0;dy < dataHeight;dy++) {
            for (int dx = 0;dx < dataWidth;dx++) {
                currentZ = HeightAsColor.toHeight(colorData[dataIndex++]);
                if (currentZ < min) {
                    min = currentZ;
                }
                if (currentZ > max) {
                    max = currentZ;
                }
            }
        }
        
        double[] result = new double[2];
        result[0] = min;
        result[1] = max;
        return result;
    }
    /**
     * Min goes into bytes 0-3 and max into bytes 4-7, and the eight bytes are read back as a
     * little-endian long. Min therefore occupies the low 32 bits. Both values are narrowed from
     * double to float.
     */
    public static long encodeRGBRasterMinMaxInfo(double[] minMax) {
        
        byte[] buffer = new byte[8];
        EndianWriter.LITTLE.writeBufferFloat(buffer,0,(float)minMax[0]);
        EndianWriter.LITTLE.writeBufferFloat(buffer,4,(float)minMax[1]);
        return EndianReader.LITTLE.readBufferLong(buffer,0);
    }
    public static float[] decodeRGBRasterMinMaxInfo(long compressionInfo) {
        
        // The exact inverse of encodeRGBRasterMinMaxInfo. It returns the float-rounded min and
        // max, in that order.
        byte[] buffer = new byte[8];
        EndianWriter.LITTLE.writeBufferLong(buffer,0,compressionInfo);
        float minValue = EndianReader.LITTLE.readBufferFloat(buffer,0);
        float maxValue = EndianReader.LITTLE.readBufferFloat(buffer,4);
        
        float[] result = new float[2];
        result[0] = minValue;
        result[1] = maxValue;
        return result;
    }
}
