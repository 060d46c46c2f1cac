package com.torvibex.tool.image;

import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.sample.SampleValue;
import com.torvibex.tool.image.sample.SpecialSamples;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * A block of pixels in memory, laid out by its sample model. A byte[] buffer holds rows packed
 * to whole bytes (1-bit samples most significant bit first, multi-byte samples in the model's
 * byte order); with planar configuration 2 each row holds all samples of band 0, then band 1...
 * An int[] buffer holds one packed pixel per int for 8-bit samples (band 0 in the highest byte
 * used, so ARGB), else one sample per int; a float[] buffer one sample per float.
 * Samples are addressed with a RasterCursor.
 */
public class ImageSampleRaster {
    private final ImageSampleModel sampleModel;
    private final ImageColorModel colorModel;
    private final int width;
    private final int height;
    private final int bps;
    private final int spp;
    private final boolean packed;
    private final int rowBits;
    private final int bandBits;
    private Object buffer;

    /**
     * Creates a raster on buffer, or on a new buffer when buffer is null.
     */
    protected ImageSampleRaster(ImageSampleModel sm, ImageColorModel cm, int width, int height,
            Object buffer) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("ImageSampleRaster : Invalid size " + width + "x"
                    + height);
        }
        this.sampleModel = sm;
        this.colorModel = cm;
        this.width = width;
        this.height = height;
        this.bps = sm.getBitsPerSample();
        this.spp = sm.getSamplesPerPixel();
        int storage = sm.getStorage();
        this.packed = storage == 3 && this.bps == 8;
        if (sm.getPlanarConfiguration() == 2) {
            this.bandBits = ((width * this.bps + 7) >> 3) << 3;
            this.rowBits = this.bandBits * this.spp;
        } else {
            this.bandBits = 0;
            this.rowBits = ((width * this.spp * this.bps + 7) >> 3) << 3;
        }
        long n = storage == 0 ? (long) (this.rowBits >> 3) * height
                : (long) width * height * (this.packed ? 1 : this.spp);
        if (n > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("ImageSampleRaster : Raster too large " + width + "x"
                    + height);
        }
        if (buffer == null) {
            buffer = storage == 0 ? new byte[(int) n] : storage == 3 ? new int[(int) n]
                    : new float[(int) n];
        }
        this.buffer = buffer;
    }

    /** The buffer (byte[], int[] or float[]). */
    public final Object getBuffer() {
        return this.buffer;
    }

    /** Width in pixels. */
    public final int getWidth() {
        return this.width;
    }

    /** Height in pixels. */
    public final int getHeight() {
        return this.height;
    }

    /** The sample model. */
    public final ImageSampleModel getSampleModel() {
        return this.sampleModel;
    }

    /** The colour model. */
    public final ImageColorModel getColorModel() {
        return this.colorModel;
    }

    /** A new cursor on pixel (0,0). */
    public final RasterCursor createCursor() {
        return new RasterCursor(this.width);
    }

    /** Sample of band at the cursor, as an int. */
    public final int getInt1(RasterCursor c, int band) {
        return (int) get(c.getX(), c.getY(), band);
    }

    /** Sets the sample of band at the cursor. */
    public final void setInt1(RasterCursor c, int band, int v) {
        set(c.getX(), c.getY(), band, v);
    }

    /** Bit (0 or 1) of a 1-bit band at the cursor. */
    public final int getBit(RasterCursor c, int band) {
        return ((int) get(c.getX(), c.getY(), band)) & 1;
    }

    /** Reads the sample of band at the cursor into v, flagged missing when special says so. */
    public final void getSample(RasterCursor c, int band, SampleValue v, SpecialSamples special) {
        double d = get(c.getX(), c.getY(), band);
        if (special != null && special.isMissing(d)) {
            v.setMissingValue(d);
        } else {
            v.setNormalValue(d);
        }
    }

    /**
     * Writes v to band at the cursor; a missing value is written as the missing sample of special
     * when it has one.
     */
    public final void setSample(RasterCursor c, int band, SampleValue v, SpecialSamples special) {
        double d = v.getValue();
        if (v.isMissing() && special != null && special.hasMissingSample()) {
            d = special.getMissingSample();
        }
        set(c.getX(), c.getY(), band, d);
    }

    /** Reads all bands at the cursor. */
    public final void getPixel(RasterCursor c, SampleValue[] pixel, SpecialSamples special) {
        for (int b = 0; b < pixel.length; b++) {
            getSample(c, b, pixel[b], special);
        }
    }

    /** Writes all bands at the cursor. */
    public final void setPixel(RasterCursor c, SampleValue[] pixel, SpecialSamples special) {
        for (int b = 0; b < pixel.length; b++) {
            setSample(c, b, pixel[b], special);
        }
    }

    /** The raster as a BufferedImage (through the colour model): ARGB, or RGB when it has no alpha. */
    public final BufferedImage asBufferedImage() {
        // Without an alpha band or a colour table the pixels are opaque: RGB, which the JPEG writer takes.
        boolean alpha = this.colorModel.getBandIndex("Alpha", -1) >= 0 || this.colorModel.getColorTable() != null;
        BufferedImage bi = new BufferedImage(this.width, this.height, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        toARGB(((DataBufferInt) bi.getRaster().getDataBuffer()).getData());
        return bi;
    }

    /** Releases the buffer; the raster can't be used afterwards. */
    public void close() {
        this.buffer = null;
    }

    /**
     * Converts all pixels to ARGB ints (row after row) through the colour model: a colour table
     * for an index band, Red/Green/Blue(/Alpha) bands, else gray. Samples above 8 bits are scaled
     * (unsigned) or clamped to 0..255; missing samples become transparent.
     */
    public final int[] toARGB(int[] dst) {
        int n = this.width * this.height;
        if (dst == null) {
            dst = new int[n];
        }
        ImageColorModel cm = this.colorModel;
        int[] table = cm.getColorTable();
        SpecialSamples special = cm.getSpecialSamples();
        if (this.packed && this.spp == 4 && table == null && !special.hasMissingSample()
                && cm.getBandIndex("Alpha", -1) == 0 && cm.getBandIndex("Red", -1) == 1
                && cm.getBandIndex("Blue", -1) == 3) {
            System.arraycopy((int[]) this.buffer, 0, dst, 0, n);
            return dst;
        }
        boolean color = table == null && this.spp >= 3;
        int r = color ? cm.getBandIndex("Red", 0) : cm.getBandIndex("ColorIndex",
                cm.getBandIndex("Gray", 0));
        int g = color ? cm.getBandIndex("Green", 1) : r;
        int bl = color ? cm.getBandIndex("Blue", 2) : r;
        int a = cm.getBandIndex("Alpha", -1);
        int i = 0;
        for (int y = 0; y < this.height; y++) {
            for (int x = 0; x < this.width; x++) {
                double v = get(x, y, r);
                int argb;
                if (special.isMissing(v)) {
                    argb = 0;
                } else if (table != null) {
                    int k = (int) v;
                    argb = k >= 0 && k < table.length ? table[k] : 0;
                } else {
                    int rr = to8(v);
                    int gg = color ? to8(get(x, y, g)) : rr;
                    int bb = color ? to8(get(x, y, bl)) : rr;
                    int aa = a >= 0 ? to8(get(x, y, a)) : 255;
                    argb = (aa << 24) | (rr << 16) | (gg << 8) | bb;
                }
                dst[i++] = argb;
            }
        }
        return dst;
    }

    private int to8(double v) {
        int t = this.sampleModel.getSampleDataType();
        if (t == 101) {
            return v != 0 ? 255 : 0;
        }
        if (t == 104 || t == 106) {
            return (int) ((long) v >> (this.bps - 8));
        }
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }

    /** Sample of band at (x,y) as a double. */
    private double get(int x, int y, int band) {
        Object buf = this.buffer;
        int t = this.sampleModel.getSampleDataType();
        if (buf instanceof byte[]) {
            byte[] b = (byte[]) buf;
            long o = bitOffset(x, y, band);
            int i = (int) (o >> 3);
            switch (this.bps) {
                case 1:
                    return (b[i] >> (7 - (int) (o & 7))) & 1;
                case 8:
                    return t == 103 ? b[i] : b[i] & 0xff;
                case 16: {
                    int v = this.sampleModel.isReverseByteOrder()
                            ? ((b[i] & 0xff) << 8) | (b[i + 1] & 0xff)
                            : (b[i] & 0xff) | ((b[i + 1] & 0xff) << 8);
                    return t == 105 ? (short) v : v;
                }
                case 32: {
                    int v = (int) readBytes(b, i, 4);
                    return t == 108 ? Float.intBitsToFloat(v) : t == 106 ? v & 0xffffffffL : v;
                }
                default: {
                    long v = readBytes(b, i, 8);
                    return Double.longBitsToDouble(v);
                }
            }
        }
        if (buf instanceof int[]) {
            int[] b = (int[]) buf;
            if (this.packed) {
                return (b[y * this.width + x] >>> ((this.spp - 1 - band) << 3)) & 0xff;
            }
            int v = b[index(x, y, band)];
            return t == 108 ? Float.intBitsToFloat(v) : t == 106 ? v & 0xffffffffL : v;
        }
        return ((float[]) buf)[index(x, y, band)];
    }

    /** Sets the sample of band at (x,y), rounded and clamped for integer types. */
    private void set(int x, int y, int band, double d) {
        Object buf = this.buffer;
        int t = this.sampleModel.getSampleDataType();
        if (buf instanceof float[]) {
            ((float[]) buf)[index(x, y, band)] = (float) d;
            return;
        }
        long l = t >= 108 ? 0 : clamp(d, t);
        if (buf instanceof int[]) {
            int[] b = (int[]) buf;
            if (this.packed) {
                int i = y * this.width + x;
                int s = (this.spp - 1 - band) << 3;
                b[i] = (b[i] & ~(0xff << s)) | ((int) l << s);
            } else {
                b[index(x, y, band)] = t == 108 ? Float.floatToIntBits((float) d) : (int) l;
            }
            return;
        }
        byte[] b = (byte[]) buf;
        long o = bitOffset(x, y, band);
        int i = (int) (o >> 3);
        switch (this.bps) {
            case 1: {
                int m = 0x80 >> (int) (o & 7);
                b[i] = (byte) (l != 0 ? b[i] | m : b[i] & ~m);
                break;
            }
            case 8:
                b[i] = (byte) l;
                break;
            case 16:
                writeBytes(b, i, 2, l);
                break;
            case 32:
                writeBytes(b, i, 4, t == 108 ? Float.floatToIntBits((float) d) : l);
                break;
            default:
                writeBytes(b, i, 8, Double.doubleToLongBits(d));
        }
    }

    private static long clamp(double d, int t) {
        if (Double.isNaN(d)) {
            return 0;
        }
        long l = Math.round(d);
        long min;
        long max;
        switch (t) {
            case 101: min = 0; max = 1; break;
            case 102: min = 0; max = 255; break;
            case 103: min = -128; max = 127; break;
            case 104: min = 0; max = 65535; break;
            case 105: min = Short.MIN_VALUE; max = Short.MAX_VALUE; break;
            case 106: min = 0; max = 0xffffffffL; break;
            default: min = Integer.MIN_VALUE; max = Integer.MAX_VALUE;
        }
        return Math.max(min, Math.min(max, l));
    }

    private long bitOffset(int x, int y, int band) {
        long row = (long) y * this.rowBits;
        if (this.bandBits != 0) {
            return row + (long) band * this.bandBits + (long) x * this.bps;
        }
        return row + ((long) x * this.spp + band) * this.bps;
    }

    private int index(int x, int y, int band) {
        if (this.bandBits != 0) {
            return (y * this.spp + band) * this.width + x;
        }
        return (y * this.width + x) * this.spp + band;
    }

    private long readBytes(byte[] b, int i, int n) {
        long v = 0;
        boolean big = this.sampleModel.isReverseByteOrder();
        for (int k = 0; k < n; k++) {
            v |= (long) (b[i + (big ? n - 1 - k : k)] & 0xff) << (k << 3);
        }
        return v;
    }

    private void writeBytes(byte[] b, int i, int n, long v) {
        boolean big = this.sampleModel.isReverseByteOrder();
        for (int k = 0; k < n; k++) {
            b[i + (big ? n - 1 - k : k)] = (byte) (v >> (k << 3));
        }
    }

    @Override
    public String toString() {
        return "[ImageSampleRaster " + this.width + "x" + this.height + " " + this.sampleModel + "]";
    }
}
