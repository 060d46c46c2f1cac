package com.torvibex.tool.image;

import com.torvibex.tool.image.raster.BitRaster;
import com.torvibex.tool.image.raster.ByteRaster;
import com.torvibex.tool.image.raster.FloatRaster;
import com.torvibex.tool.image.sample.SampleValue;

/**
 * Describes how the samples of a raster are stored: samples per pixel, planar configuration
 * (1 = pixel interleaved, 2 = band interleaved by line), sample data type (101 = 1 bit, 102 = u8,
 * 103 = s8, 104 = u16, 105 = s16, 106 = u32, 107 = s32, 108 = f32, 109 = f64), storage
 * (DataBuffer codes: 0 = byte[], 3 = int[], 4 = float[]) and byte order (reverse = big-endian)
 * of multi-byte samples in a byte[].
 */
public final class ImageSampleModel {
    private final int samplesPerPixel;
    private final int planar;
    private final int dataType;
    private final int storage;
    private final boolean reverseByteOrder;

    /**
     * Creates a sample model.
     */
    public ImageSampleModel(int samplesPerPixel, int planar, int dataType, int storage,
            boolean reverseByteOrder) {
        if (samplesPerPixel < 1 || (planar != 1 && planar != 2) || dataType < 101 || dataType > 109
                || (storage != 0 && storage != 3 && storage != 4)) {
            throw new IllegalArgumentException("ImageSampleModel : Invalid model " + samplesPerPixel
                    + "," + planar + "," + dataType + "," + storage);
        }
        this.samplesPerPixel = samplesPerPixel;
        this.planar = planar;
        this.dataType = dataType;
        this.storage = storage;
        this.reverseByteOrder = reverseByteOrder;
    }

    /** Number of samples (bands) per pixel. */
    public int getSamplesPerPixel() {
        return this.samplesPerPixel;
    }

    /** Same as getSamplesPerPixel. */
    public int getBandCount() {
        return this.samplesPerPixel;
    }

    /** Bits of one sample: 1, 8, 16, 32 or 64. */
    public int getBitsPerSample() {
        switch (this.dataType) {
            case 101: return 1;
            case 102: case 103: return 8;
            case 104: case 105: return 16;
            case 109: return 64;
            default: return 32;
        }
    }

    /** Bits of one pixel, all samples together. */
    public int getBitsPerPixel() {
        return this.samplesPerPixel * getBitsPerSample();
    }

    /** Sample data type code (101..109). */
    public int getSampleDataType() {
        return this.dataType;
    }

    /** True for signed integer and floating point samples. */
    public boolean hasSignedSamples() {
        return this.dataType == 103 || this.dataType == 105 || this.dataType >= 107;
    }

    /** 1 = pixel interleaved, 2 = band interleaved by line. */
    public int getPlanarConfiguration() {
        return this.planar;
    }

    /** True when multi-byte samples in a byte buffer are big-endian. */
    public boolean isReverseByteOrder() {
        return this.reverseByteOrder;
    }

    /** Storage code: 0 byte[], 3 int[], 4 float[]. */
    public int getStorage() {
        return this.storage;
    }

    /** Creates an empty raster of this model. */
    public ImageSampleRaster createRaster(int width, int height, ImageColorModel colorModel) {
        if (this.storage == 4) {
            return new FloatRaster(this, colorModel, width, height, null);
        }
        if (this.storage == 3) {
            return new ImageSampleRaster(this, colorModel, width, height, null);
        }
        if (this.dataType == 101) {
            return new BitRaster(this, colorModel, width, height, null);
        }
        return new ByteRaster(this, colorModel, width, height, null);
    }

    /** Creates one sample value per band, each set to value. */
    public SampleValue[] createPixel(double value) {
        SampleValue[] p = new SampleValue[this.samplesPerPixel];
        for (int i = 0; i < p.length; i++) {
            p[i] = SampleValue.create(value);
        }
        return p;
    }

    /** True when rasters of both models have the same buffer layout. */
    public boolean isCompatible(ImageSampleModel m) {
        return m != null && m.samplesPerPixel == this.samplesPerPixel && m.dataType == this.dataType
                && m.storage == this.storage
                && (this.samplesPerPixel == 1 || m.planar == this.planar)
                && (getBitsPerSample() <= 8 || m.reverseByteOrder == this.reverseByteOrder);
    }

    @Override
    public String toString() {
        return "[ImageSampleModel bands=" + this.samplesPerPixel + " planar=" + this.planar
                + " type=" + this.dataType + " storage=" + this.storage
                + (this.reverseByteOrder ? " big-endian" : "") + "]";
    }
}
