/*
 * Holds the top-level record of a tiled image file: format version, sample layout, flags, color
 * map, raster value range and the list of per-level image records. openFile checks a fixed 16-byte
 * header, made of three signature characters, an ASCII version digit, an 8-byte record location
 * and a 4-byte record size. It then reads the record at that location through read. Size, read,
 * write and the compression-info test all dispatch on version: 4 goes to Version4, and every other
 * version goes to Version3. Image records are attached afterwards with setImageRecords, and the
 * image accessors need them to be set.
 */
package com.torvibex.toolx.image.ext.oif.model;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.StandardModels;
import com.torvibex.tool.io.FileRange;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;

import java.io.OutputStream;

public final class FileRecord {
    
    public static final int VERSION_2 = 2;
    public static final int VERSION_3 = 3;
    public static final int VERSION_4 = 4;
    
    /**
     * Bit values meant to be combined in the flags field.
     */
    public static final int FLAG_ENCODE_HEIGHT_AS_RGB = 1;
    public static final int FLAG_COMPRESSION_INFO     = 2;
    public static final int FLAG_TILEMAP              = 4;
    
    /**
     * Total file length as passed to the constructor. It has no setter.
     */
    private long fileLength;
    private int version;
    
    private int sampleDataType;
    private int samplesPerPixel;
    private int bitsPerPixel;
    private int singleCodec;
    private int flags;
    private int transparentColor;
    private int[] colorMap;
    private double rasterInvalid;
    private double rasterMin;
    private double rasterMax;
    private double rasterOffset;
    private int licenseType;
    private ImageRecord[] imageRecords;
    
    private FileRange fileRange;
    
    /**
     * Starts every layout field at zero, with no color map, no image records and no file range.
     * Until setImageRecords is called, getImageRecordCount and isMultiResolution throw
     * NullPointerException.
     */
    public FileRecord(long fileLength,int version) {
        
        this.fileLength = fileLength;
        this.version = version;
        
        this.bitsPerPixel = 0;
        this.samplesPerPixel = 0;
        this.sampleDataType = 0;
        this.singleCodec = 0;
        this.flags = 0;
        this.transparentColor = 0;
        this.colorMap = null;
        this.rasterInvalid = 0.0;
        this.rasterMin = 0.0;
        this.rasterMax = 0.0;
        this.rasterOffset = 0.0;
        this.licenseType = 0;
        this.imageRecords = null;
        
        this.fileRange = null;
    }
    
    public final FileRange getFileRange() {
        return this.fileRange;
    }
    public final void setFileRange(FileRange fileRange) {
        this.fileRange = fileRange;
    }
    
    public final long getFileLength() {
        return this.fileLength;
    }
    
    public final int getVersion() {
        return this.version;
    }
    public final void setVersion(int version) {
        this.version = version;
    }
    
    public final int getBitsPerPixel() {
        return this.bitsPerPixel;
    }
    public final void setBitsPerPixel(int bitsPerPixel) {
        this.bitsPerPixel = bitsPerPixel;
    }
    public final int getSamplesPerPixel() {
        return this.samplesPerPixel;
    }
    public final void setSamplesPerPixel(int samplesPerPixel) {
        this.samplesPerPixel = samplesPerPixel;
    }
    public final int getSampleDataType() {
        return this.sampleDataType;
    }
    public final void setSampleDataType(int sampleDataType) {
        this.sampleDataType = sampleDataType;
    }
    
    public final int getSingleCodec() {
        return this.singleCodec;
    }
    public final void setSingleCodec(int singleCodec) {
        this.singleCodec = singleCodec;
    }
    public final boolean hasCompressionInfo() {
        
        // Only version 4 asks Version4; versions 2 and 3 both use Version3's rule.
        if (this.version == FileRecord.VERSION_4) {
            return Version4.hasCompressionInfo(this);
        }
        return Version3.hasCompressionInfo(this);
    }
    
    public final int getFlags() {
        return this.flags;
    }
    public final void setFlags(int flags) {
        this.flags = flags;
    }
    
    public final int getTransparentColor() {
        return this.transparentColor;
    }
    public final void setTransparentColor(int transparentColor) {
        this.transparentColor = transparentColor;
    }
    public final int[] getColorMap() {
        return this.colorMap;
    }
    public final void setColorMap(int[] colorMap) {
        this.colorMap = colorMap;
    }
    public final int getColorCount() {
        // A missing color map counts as zero colors rather than an error.
        if (this.colorMap == null) {
            return 0;
        }
        return this.colorMap.length;
    }
    
    public final double getRasterInvalid() {
        return this.rasterInvalid;
    }
    public final void setRasterInvalid(double rasterInvalid) {
        this.rasterInvalid = rasterInvalid;
    }
    public final double getRasterMin() {
        return this.rasterMin;
    }
    public final void setRasterMin(double rasterMin) {
        this.rasterMin = rasterMin;
    }
    public final double getRasterMax() {
        return this.rasterMax;
    }
    public final void setRasterMax(double rasterMax) {
        this.rasterMax = rasterMax;
    }
    public final double getRasterOffset() {
        return this.rasterOffset;
    }
    public final void setRasterOffset(double rasterOffset) {
        this.rasterOffset = rasterOffset;
    }
    
    public final int getLicenseType() {
        return this.licenseType;
    }
    public final void setLicenseType(int licenseType) {
        this.licenseType = licenseType;
    }
    
    //============================================================
    // Models
    //============================================================
    
    public static boolean isTypeRaster(ImageSampleModel sampleModel) {
        
        // A sample model counts as raster only when it has more than 8 bits per sample. Null is
        // never raster.
        if (sampleModel == null) {
            return false;
        }
        if (sampleModel.getBitsPerSample() > 8) {
            return true;
        }
        return false;
    }
    public final ImageSampleModel getSampleModel() {
        
        // Version 2 files always use the packed 4-band 8-bit model. Version 3 and above build a
        // model from samplesPerPixel and sampleDataType, but fall back to the same packed model
        // when that model is not raster (8 bits or fewer per sample). Versions below 2 throw.
        if (this.version == FileRecord.VERSION_2) {
            return StandardModels.SM_4BAND_8BIT_PACKED;
        }
        if (this.version >= FileRecord.VERSION_3) {
            ImageSampleModel sampleModel = new ImageSampleModel(
                this.samplesPerPixel,
                1,
                this.sampleDataType,
                0,
                false);
            if (FileRecord.isTypeRaster(sampleModel) == false) {
                return StandardModels.SM_4BAND_8BIT_PACKED;
            }
            return sampleModel;
        }
        throw new IllegalArgumentException("FileRecord : Unsupported version "+this.version);
    }
    public final ImageColorModel createColorModel(ImageSampleModel sampleModel) {
        
        // Non-raster models keep the default color model unchanged. Raster models get a copy that
        // keeps band names, color table and the thematic flag, passes null in the next argument,
        // and sets the invalid-value marker.
        ImageColorModel colorModel = ImageColorModel.createDefault(sampleModel);
        if (FileRecord.isTypeRaster(sampleModel)) {
            Double invalid = null;
            // A rasterInvalid of 0.0 is read as "no invalid value", so null is passed. As a
            // result, zero itself cannot be declared as the invalid sample value.
            if (this.rasterInvalid != 0.0) {
                invalid = this.rasterInvalid;
            }
            colorModel = new ImageColorModel(
                colorModel.getBandNames(),
                colorModel.getColorTable(),
                null,invalid,
                colorModel.hasThematicSamples()
                );
        }
        return colorModel;
    }
    
    //============================================================
    // Images
    //============================================================
    
    public final int getImageRecordCount() {
        return this.imageRecords.length;
    }
    public final ImageRecord getImageRecord(int index) {
        return this.imageRecords[index];
    }
    public final void setImageRecords(ImageRecord[] imageRecords) {
        this.imageRecords = imageRecords;
    }
        
    /**
     * True only when each image is half the size of the one before it, in both width and height,
     * starting from the first. For example, 800x600, 400x300, 200x150 passes, while 800x600,
     * 400x400 fails at the second image. The loop starts at index 0, where the first image is
     * compared with itself and always matches.
     */
    public final boolean isMultiResolution() {
        
        int imageCount = this.getImageRecordCount();
        // Zero or one image never counts as multi-resolution.
        if (imageCount <= 1) {
            return false;
        }
        
        ImageRecord firstRecord = this.getImageRecord(0);
        int firstWidth = firstRecord.getWidth();
        int firstHeight = firstRecord.getHeight();
        int currentWidth = firstWidth;
        int currentHeight = firstHeight;
        for (int index = 0;index < imageCount;index++) {
            ImageRecord current = this.getImageRecord(index);
            if (current.getWidth() != currentWidth) {
                return false;
            }
            if (current.getHeight() != currentHeight) {
                return false;
            }
            currentWidth = Numbers.divInt(currentWidth,2);
            currentHeight = Numbers.divInt(currentHeight,2);
        }
        
        return true;
    }
    
    //============================================================
    // I/O
    //============================================================
    
    public static int getSize(FileRecord record) {
        
        // Byte size of the file record for this record's version.
        if (record.getVersion() == FileRecord.VERSION_4) {
            return Version4.getFileRecordSize(record);
        }
        return Version3.getFileRecordSize(record);
    }
    /**
     * Reads size bytes at offset using the layout of the given version.
     */
    public static FileRecord read(String fileName,long fileLength,int version,long offset,int size) throws Exception {
        
        if (version == FileRecord.VERSION_4) {
            return Version4.readFileRecord(fileName,fileLength,version,offset,size);
        }
        return Version3.readFileRecord(fileName,fileLength,version,offset,size);
    }
    public static int write(FileRecord record,OutputStream out) throws Exception {
        
        // Returns whatever the version-specific writer returns.
        if (record.getVersion() == FileRecord.VERSION_4) {
            return Version4.writeFileRecord(record,out);
        }
        return Version3.writeFileRecord(record,out);
    }
    
    /**
     * Reports each header problem as a warning and returns null instead of throwing. Exceptions
     * from FileSystem calls still propagate.
     */
    public static FileRecord openFile(String fileName,String formatName) throws Exception {
        
        // The header starts with exactly three signature bytes, so the format name must supply
        // exactly three characters to compare.
        if (Strings.getLength(formatName) != 3) {
            Message.printWarning("FileRecord","File '"+fileName+"' format name '"+formatName+"' should be 3 characters");
            return null;
        }
        
        long fileLength = FileSystem.getFileLength(fileName);
        // The header is 16 bytes: 3 signature + 1 version + 8 location + 4 size. Shorter files
        // cannot hold it.
        if (Numbers.compareLong(fileLength,Numbers.intToLong(16)) < 0) {
            Message.printWarning("FileRecord","File '"+fileName+"' too short ("+fileLength+")");
            return null;
        }
        
        byte[] headerData = FileSystem.readFilePart(fileName,0L,16);
        FileBuffer buffer = new FileBuffer(headerData,0);
        // The three signature bytes are compared one by one with the character codes of
        // formatName, in order.
        if (buffer.readByte() != Strings.charCodeAt(formatName,0)) {
            Message.printWarning("FileRecord","File '"+fileName+"' has invalid signature");
            return null;
        }
        if (buffer.readByte() != Strings.charCodeAt(formatName,1)) {
            Message.printWarning("FileRecord","File '"+fileName+"' has invalid signature");
            return null;
        }
        if (buffer.readByte() != Strings.charCodeAt(formatName,2)) {
            Message.printWarning("FileRecord","File '"+fileName+"' has invalid signature");
            return null;
        }
        // The version is stored as an ASCII digit, so subtracting 0x30 turns byte 0x33 into 3.
        // Only 2, 3 and 4 are accepted.
        int version = buffer.readByte() - 0x30;
        if ((version != FileRecord.VERSION_2)&&
            (version != FileRecord.VERSION_3)&&
            (version != FileRecord.VERSION_4)) {
            Message.printWarning("FileRecord","File '"+fileName+"' has invalid version");
            return null;
        }
        
        long recordFileLocation = buffer.readLong();
        int recordSize = buffer.readInt();
        // A zero location or zero size is taken to mean the header was never completed. It is
        // reported separately from a range that falls outside the file.
        if ((Numbers.compareLong(recordFileLocation,0L) == 0)||(recordSize == 0)) {
            Message.printWarning("FileRecord","File '"+fileName+"' header has not been written fully");
            return null;
        }
        // The record range must be non-negative and must end inside the file. For example, with
        // fileLength 1000, location 900 and size 200 the end is 1100, which is past 1000, so the
        // file is rejected. The end is computed as a long, so the addition does not overflow.
        if ((Numbers.compareLong(recordFileLocation,0L) < 0)||(recordSize < 0)||
            (Numbers.compareLong(recordFileLocation,fileLength) > 0)||
            (Numbers.compareLong(Numbers.addLong(recordFileLocation,Numbers.intToLong(recordSize)),fileLength) > 0)) {
            Message.printWarning("FileRecord","File '"+fileName+"' header record range is outside the file");
            return null;
        }
        
        return FileRecord.read(fileName,fileLength,version,recordFileLocation,recordSize);
    }
}
