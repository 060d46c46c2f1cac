/*
 * Describes one image level: its pixel size, tile size, placement (offset and level extent), and
 * where its tile directory and tile data sit in the file. The constructor derives the tile grid
 * and the size of the right and bottom edge tiles. Tile lookups turn a grid position into a
 * row-major index into a directory of fixed-size tile records, whose size comes from the
 * version-specific code. getTile reads and caches one record at a time in a map guarded by
 * synchronizing on it. getTiles reads a run of consecutive records in a single read, without
 * caching.
 */
package com.torvibex.toolx.image.ext.oif.model;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.io.FileRange;
import com.torvibex.tool.itemio.ByteArrayInput;
import com.torvibex.tool.itemio.RandomItemInput;

import java.io.OutputStream;
import java.util.TreeMap;

public final class ImageRecord {
    
    private int width;
    private int height;
    private int tileWidth;
    private int tileHeight;
    private double offsetX;
    private double offsetY;
    /**
     * Treated as the level's extent. A value of 0.0 passed to the constructor is replaced by the
     * pixel width or height.
     */
    private double levelWidth;
    private double levelHeight;
    private long tileDirectoryLocation;
    private int tileDirectoryRecordSize;
    private long tileDataLocation;
    
    private int tileCountX;
    private int tileCountY;
    private int lastTileWidth;
    private int lastTileHeight;
    /**
     * Cached tile records keyed by row-major tile index (tileY * tileCountX + tileX).
     */
    private TreeMap<Long,TileRecord> tileCache;
    
    private FileRange fileRange;
    
    public ImageRecord(
        int width,int height,
        int tileWidth,int tileHeight,
        double offsetX,double offsetY,
        double levelWidth,double levelHeight,
        long tileDirectoryLocation,int tileDirectoryRecordSize,
        long tileDataLocation
        ) {
        
        // Init
        this.width = width;
        this.height = height;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.levelWidth = levelWidth;
        this.levelHeight = levelHeight;
        this.tileDirectoryLocation = tileDirectoryLocation;
        this.tileDirectoryRecordSize = tileDirectoryRecordSize;
        this.tileDataLocation = tileDataLocation;
        
        // Sizes
        if (this.levelWidth == 0.0) {
            this.levelWidth = this.width;
        }
        if (this.levelHeight == 0.0) {
            this.levelHeight = this.height;
        }
        // Ceiling division by the tile size. If divInt divides to a whole number, width 1000 with
        // tile width 256 gives 999 / 256 + 1 = 4 columns, and width 1024 also gives 4.
        this.tileCountX = Numbers.divInt((this.width - 1),this.tileWidth) + 1;
        this.tileCountY = Numbers.divInt((this.height - 1),this.tileHeight) + 1;
        // The last column holds what remains after the full tiles. Width 1000 gives 1000 - 3 * 256
        // = 232, while an exact multiple such as 1024 gives a full 256.
        this.lastTileWidth = this.width - ((this.tileCountX - 1) * this.tileWidth);
        this.lastTileHeight = this.height - ((this.tileCountY - 1) * this.tileHeight);
        
        this.tileCache = new TreeMap<Long,TileRecord>();
        
        this.fileRange = null;
    }
    
    public final FileRange getFileRange() {
        return this.fileRange;
    }
    public final void setFileRange(FileRange fileRange) {
        this.fileRange = fileRange;
    }
    
    public final int getWidth() {
        return this.width;
    }
    public final int getHeight() {
        return this.height;
    }
    public final int getTileWidth() {
        return this.tileWidth;
    }
    public final int getTileHeight() {
        return this.tileHeight;
    }
    public final double getOffsetX() {
        return this.offsetX;
    }
    public final double getOffsetY() {
        return this.offsetY;
    }
    public final double getLevelWidth() {
        return this.levelWidth;
    }
    public final double getLevelHeight() {
        return this.levelHeight;
    }
    public final long getTileDirectoryLocation() {
        return this.tileDirectoryLocation;
    }
    public final void setTileDirectoryLocation(long location) {
        this.tileDirectoryLocation = location;
    }
    public final int getTileDirectoryRecordSize() {
        return this.tileDirectoryRecordSize;
    }
    public final void setTileDirectoryRecordSize(int recordSize) {
        this.tileDirectoryRecordSize = recordSize;
    }
    public final long getTileDataLocation() {
        return this.tileDataLocation;
    }
    public final void setTileDataLocation(long location) {
        this.tileDataLocation = location;
    }
    
    //============================================================
    // Calculations
    //============================================================
    
    private void checkTileIndex(int tileX,int tileY) throws IllegalArgumentException {
        
        // Valid tile positions are 0 .. tileCount - 1 on each axis. Anything outside throws
        // IllegalArgumentException.
        if (tileX < 0) {
            throw new IllegalArgumentException("ImageRecord : Illegal tile x position "+tileX);
        }
        if (tileY < 0) {
            throw new IllegalArgumentException("ImageRecord : Illegal tile y position "+tileY);
        }
        if (tileX >= this.tileCountX) {
            throw new IllegalArgumentException("ImageRecord : Illegal tile x position "+tileX+" for width "+this.tileCountX);
        }
        if (tileY >= this.tileCountY) {
            throw new IllegalArgumentException("ImageRecord : Illegal tile y position "+tileY+" for height "+this.tileCountY);
        }
    }
    public final int getTileWidthAtXY(int tileX,int tileY) {
        
        this.checkTileIndex(tileX,tileY);
        // Every column but the last has the full tile width. The y index is validated but does not
        // affect the width.
        if (tileX < this.tileCountX - 1) {
            return this.tileWidth;
        }
        return this.lastTileWidth;
    }
    public final int getTileHeightAtXY(int tileX,int tileY) {
        
        this.checkTileIndex(tileX,tileY);
        // Every row but the last has the full tile height.
        if (tileY < this.tileCountY - 1) {
            return this.tileHeight;
        }
        return this.lastTileHeight;
    }
    public final int getTileCountX() {
        return this.tileCountX;
    }
    public final int getTileCountY() {
        return this.tileCountY;
    }
    
    //============================================================
    // I/O
    //============================================================
    
    public static int getSize(FileRecord record) {
        
        // Byte size of one image record for the file's version.
        if (record.getVersion() == FileRecord.VERSION_4) {
            return Version4.getImageRecordSize(record);
        }
        return Version3.getImageRecordSize(record);
    }
    public static ImageRecord read(FileRecord record,FileBuffer buffer) {
        
        if (record.getVersion() == FileRecord.VERSION_4) {
            return Version4.readImageRecord(record,buffer);
        }
        return Version3.readImageRecord(record,buffer);
    }
    public static int write(FileRecord record,ImageRecord imageRecord,OutputStream out) throws Exception {
        
        if (record.getVersion() == FileRecord.VERSION_4) {
            return Version4.writeImageRecord(record,imageRecord,out);
        }
        return Version3.writeImageRecord(record,imageRecord,out);
    }
    
    public final TileRecord getTile(RandomItemInput input,FileRecord record,int tileX,int tileY) throws Exception {
        
        // The index is computed in longs so large grids do not overflow int. For example,
        // tileCountX 4 and tile (1, 2) give index 2 * 4 + 1 = 9. With a record size of 16, the
        // record starts 144 bytes past tileDirectoryLocation.
        this.checkTileIndex(tileX,tileY);
        long tileIndex = Numbers.addLong(
            Numbers.mulLong(Numbers.intToLong(tileY),Numbers.intToLong(this.tileCountX)),
            Numbers.intToLong(tileX));
        Long tileIndexKey = new Long(tileIndex);
        
        // Try cache
        synchronized (this.tileCache) {
            TileRecord result = this.tileCache.get(tileIndexKey);
            if (result != null) {
                return result;
            }
        }
        
        // Check cache size
        synchronized (this.tileCache) {
            // Once the cache holds more than 1000 entries, it is emptied completely instead of
            // evicting single entries.
            if (this.tileCache.size() > 1000) {
                this.tileCache.clear();
            }
        }
        
        // Read
        int tileRecordSize = TileRecord.getSize(record);
        ByteArrayInput tileRecordInput = input.readPart(
            Numbers.addLong(this.tileDirectoryLocation,Numbers.mulLong(tileIndex,Numbers.intToLong(tileRecordSize))),
            tileRecordSize,
            "TileRecord");
        // Each record is parsed from its own buffer, starting at position 0 and holding just that
        // record.
        TileRecord result = TileRecord.read1(record,new FileBuffer(tileRecordInput.toByteArray(),0));
        synchronized (this.tileCache) {
            this.tileCache.put(tileIndexKey,result);
        }
        
        return result;
    }
    /**
     * Here tileCountX is the number of consecutive records to cover; it hides the field of the
     * same name. The start index still uses the field. Records are laid out in row-major order, so
     * a count that runs past the end of a row continues into the next row. The count is not
     * checked against the grid.
     */
    public final FileRange getTileRecordDataRange(FileRecord record,int tileX,int tileY,int tileCountX) {
        
        this.checkTileIndex(tileX,tileY);
        long tileIndex = Numbers.addLong(
            Numbers.mulLong(Numbers.intToLong(tileY),Numbers.intToLong(this.tileCountX)),
            Numbers.intToLong(tileX));
        
        int tileRecordSize = TileRecord.getSize(record);
        int readSize = tileCountX * tileRecordSize;
        long readLocation = Numbers.addLong(this.tileDirectoryLocation,Numbers.mulLong(tileIndex,Numbers.intToLong(tileRecordSize)));
        
        return new FileRange(readLocation,readSize);
    }
    public final byte[] getTileRecordData(RandomItemInput input,FileRecord record,int tileX,int tileY,int tileCountX) throws Exception {
        
        // Reads exactly the byte range computed for the requested run of records.
        FileRange range = this.getTileRecordDataRange(record,tileX,tileY,tileCountX);
        ByteArrayInput tileRecordData = input.readPart(range.getOffset(),range.getSize(),"ImageRecord");
        return tileRecordData.toByteArray();
    }
    public final TileRecord[] getTiles(RandomItemInput input,FileRecord record,int tileX,int tileY,int tileCountX) throws Exception {
        
        // The data is read before the zero-count check, so a count of 0 still performs a
        // zero-length read.
        byte[] tilesData = this.getTileRecordData(input,record,tileX,tileY,tileCountX);
        TileRecord[] result = new TileRecord[tileCountX];
        if (tileCountX == 0) {
            return result;
        }
                
        FileBuffer buffer = new FileBuffer(tilesData,0);
        // Every read1 call advances the shared buffer by one record, so the records are decoded
        // back to back.
        for (int index = 0;index < tileCountX;index++) {
            result[index] = TileRecord.read1(record,buffer);
        }
        
        return result;
    }
}
