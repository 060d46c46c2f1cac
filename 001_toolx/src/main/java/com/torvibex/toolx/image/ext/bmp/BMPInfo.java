/*
 * Wraps the raw header bytes of a BMP file and decodes each field on demand as a little-endian
 * value at a fixed offset, using BMPReader's readShort and readInt; BMPReader attaches the palette
 * afterwards through setColorTable.
 */
package com.torvibex.toolx.image.ext.bmp;

/**
 * Header information of a BMP file.
 */
public class BMPInfo
{
    private byte[] header;
    private int[] colorTable;
    
    /**
     * Creates a new instance of BMPInfo
     */
    public BMPInfo(byte[] pHeader)
    {
        this.header = pHeader;
    }
    
    final boolean isValidSignature()
    {
        int sig = BMPReader.readShort(this.header, 0);
        if (sig != 0x4d42) { return false; }
        return true;
    }
    
    final int getDataOffset()
    {
        return BMPReader.readInt(header, 10);
    }
    
    final int getWidth()
    {
        return BMPReader.readInt(header, 18);
    }
    
    final int getHeight()
    {
        return BMPReader.readInt(header, 22);
    }
    
    final int getBitsPerPixel()
    {
        return BMPReader.readShort(header, 28);
    }
    
    final int getColorCount()
    {
        // A stored count of zero means the full palette for the depth: 8 bits gives 1<<8 = 256
        // entries, and 1 bit gives 2.
        int count = BMPReader.readInt(header, 46);
        if (count == 0)
        {
            int bits = this.getBitsPerPixel();
            count = 1 << bits;
        }
        return count;
    }
    
    final void setColorTable(int[] pColorTable)
    {
        this.colorTable = pColorTable;
    }
    
    final int[] getColorTable()
    {
        return this.colorTable;
    }
}
