/*
 * Carries one tile's grid position and pixel size, together with either packed int pixels or a
 * sample raster. Later, it can instead hold the encoded TileRecord and its bytes. The no-argument
 * constructor builds an end marker, with tileX set to -1, which isEndTile detects. setRecord swaps
 * the pixel content for the encoded form, closing any raster first, and getRecord or getRecordData
 * throw until a record has been set.
 */
package com.torvibex.toolx.image.ext.oif.model;

import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.message.Message;

public final class TileRecordData {
    
    private int tileX;
    private int tileY;
    private int width;
    private int height;
    private int[] imageData;
    private ImageSampleRaster rasterData;
    private TileRecord record;
    private byte[] recordData;
    
    public TileRecordData(int tileX,int tileY,int width,int height,int[] imageData) {
        
        this.tileX = tileX;
        this.tileY = tileY;
        this.width = width;
        this.height = height;
        this.imageData = imageData;
        this.rasterData = null;
        this.record = null;
        this.recordData = null;
    }
    public TileRecordData(int tileX,int tileY,int width,int height,ImageSampleRaster rasterData) {
        
        this.tileX = tileX;
        this.tileY = tileY;
        this.width = width;
        this.height = height;
        this.imageData = null;
        this.rasterData = rasterData;
        this.record = null;
        this.recordData = null;
    }
    /**
     * End-of-stream marker. Its tileX of -1 is what isEndTile tests.
     */
    public TileRecordData() {
        
        this.tileX = -1;
        this.tileY = -1;
        this.width = 0;
        this.height = 0;
        this.imageData = null;
        this.rasterData = null;
        this.record = null;
        this.recordData = null;
    }
    public final boolean isEndTile() {
        if (this.tileX == -1) {
            return true;
        }
        return false;
    }
    public final int getTileX() {
        return this.tileX;
    }
    public final int getTileY() {
        return this.tileY;
    }
    public final int getWidth() {
        return this.width;
    }
    public final int getHeight() {
        return this.height;
    }
    public final boolean isRaster() {
        // True only while raster data is present. After setRecord, both pixel forms are null, so
        // this returns false.
        if (this.rasterData != null) {
            return true;
        }
        return false;
    }
    public final int[] getImageData() {
        return this.imageData;
    }
    public final ImageSampleRaster getRasterData() {
        return this.rasterData;
    }
    public final void setRecord(TileRecord record,byte[] recordData) {
        
        this.record = record;
        this.recordData = recordData;
        // The raster is closed before the reference is dropped. Close errors are logged and
        // swallowed so the record is still stored.
        if (this.rasterData != null) {
            try {
                this.rasterData.close();
            } catch (Exception e) {
                Message.printError("TileRecordData",e,"Error while closing raster");
            }
        }
        this.imageData = null;
        this.rasterData = null;
    }
    public final TileRecord getRecord() {
        // Throws until setRecord has been called with a non-null record. The record bytes may
        // still be null.
        if (this.record == null) {
            throw new RuntimeException("TileRecordData : The tile record has not been set");
        }
        return this.record;
    }
    public final byte[] getRecordData() {
        if (this.record == null) {
            throw new RuntimeException("TileRecordData : The tile record has not been set");
        }
        return this.recordData;
    }
    
    /**
     * Drops only the encoded form. Pixel data released by setRecord is not restored, so afterwards
     * the object holds neither form and getRecord throws.
     */
    public final void clearRecord() {
        this.record = null;
        this.recordData = null;
    }
}
