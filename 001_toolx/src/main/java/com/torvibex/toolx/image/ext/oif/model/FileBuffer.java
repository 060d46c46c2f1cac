/*
 * Wraps a byte array with a read cursor and decodes little-endian values of 1, 2, 3, 4 and 8 bytes
 * through EndianReader, moving the cursor past each value it reads. The static writers do the
 * reverse, sending the same widths straight to an OutputStream through EndianWriter. readFromFile
 * loads one slice of a file into a new buffer.
 */
package com.torvibex.toolx.image.ext.oif.model;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.stream.EndianReader;
import com.torvibex.tool.stream.EndianWriter;

import java.io.OutputStream;

public final class FileBuffer {
    
    //============================================================
    // Static calls
    //============================================================
    
    public static FileBuffer readFromFile(String fileName,long offset,int size) throws Exception {
        
        // The buffer holds only the requested slice, so position 0 is the byte at offset in the
        // file, not the start of the file.
        byte[] fileData = FileSystem.readFilePart(fileName,offset,size);
        return new FileBuffer(fileData,0);
    }
        
    //============================================================
    // Object
    //============================================================
    
    private byte[] data;
    /**
     * Index of the next byte to read. Each read method advances it by the width it consumed, and
     * setPosition can move it anywhere.
     */
    private int position;
    
    public FileBuffer(byte[] data,int position) {
        
        this.data = data;
        this.position = position;
    }
    
    public final int getPosition() {
        return this.position;
    }
    public final void setPosition(int position) {
        
        this.position = position;
    }
    final int getLength() {
        
        return this.data.length;
    }
    
    final int readByte() {
        
        int value = EndianReader.LITTLE.readBufferByte(this.data,this.position);
        this.position++;
        return value;
    }
    final int readShort() {
        
        int value = EndianReader.LITTLE.readBufferShort(this.data,this.position);
        this.position += 2;
        return value;
    }
    final int readInt3() {
        
        int value = EndianReader.LITTLE.readBufferInt3(this.data,this.position);
        this.position += 3;
        return value;
    }
    final int readInt() {
        
        int value = EndianReader.LITTLE.readBufferInt(this.data,this.position);
        this.position += 4;
        return value;
    }
    final long readLong() {
        
        long value = EndianReader.LITTLE.readBufferLong(this.data,this.position);
        this.position += 8;
        return value;
    }
    /**
     * Always consumes six bytes: a 4-byte int first, then a 2-byte short. They are handed to
     * Numbers.createLong with the short part first. The byte-size argument does not change how
     * many bytes are read.
     */
    final long readCompactLong(int longByteSize) {
        
        int intPart = this.readInt();
        int shortPart = this.readShort();
        return Numbers.createLong(shortPart,intPart);
    }
    final double readDouble() {
        
        double value = EndianReader.LITTLE.readBufferDouble(this.data,this.position);
        this.position += 8;
        return value;
    }
    
    /**
     * Reads size consecutive 4-byte ints and advances the position by 4 * size. For example, size
     * 3 moves the cursor 12 bytes. Size 0 returns an empty array and leaves the position
     * unchanged.
     */
    final int[] readIntArray(int size) {
        
        int[] array = new int[size];
        for (int index = 0;index < size;index++) {
            array[index] = this.readInt();
        }
        return array;
    }
    
    //============================================================
    // Direct writer
    //============================================================
    
    public static void writeByte(OutputStream out,int value) throws Exception {
        
        EndianWriter.LITTLE.writeStreamByte(out,value);
    }
    public static void writeShort(OutputStream out,int value) throws Exception {
        
        EndianWriter.LITTLE.writeStreamShort(out,value);
    }
    public static void writeInt3(OutputStream out,int value) throws Exception {
        
        EndianWriter.LITTLE.writeStreamInt3(out,value);
    }
    public static void writeInt(OutputStream out,int value) throws Exception {
        
        EndianWriter.LITTLE.writeStreamInt(out,value);
    }
    public static void writeLong(OutputStream out,long value) throws Exception {
        
        EndianWriter.LITTLE.writeStreamLong(out,value);
    }
    /**
     * Writes only the low byteCount bytes of value, least significant first. The full 8-byte
     * little-endian form is built in a scratch buffer, and only its first byteCount bytes are
     * copied to the stream. For example, value 0x0102030405 with byteCount 3 writes 05 04 03. A
     * count outside 1..8 throws before anything is written.
     */
    public static void writeLongN(OutputStream out,long value,int byteCount) throws Exception {
        
        if ((byteCount <= 0)||(byteCount > 8)) {
            throw new RuntimeException("FileBuffer : Invalid long byte size "+byteCount);
        }
        
        byte[] buffer = new byte[8];
        
        EndianWriter.LITTLE.writeBufferLong(buffer,0,value);
        for (int index = 0;index < byteCount;index++) {
            EndianWriter.LITTLE.writeStreamByte(out,Numbers.getArrayByteAsInt(buffer,index));
        }
    }
    public static void writeFloat(OutputStream out,float value) throws Exception {
        
        EndianWriter.LITTLE.writeStreamFloat(out,value);
    }
    public static void writeDouble(OutputStream out,double value) throws Exception {
        
        EndianWriter.LITTLE.writeStreamDouble(out,value);
    }
}
