package com.torvibex.toolx.image.ext.tiff;

import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardModels;
import com.torvibex.toolx.image.ext.tiff.coder.DecoderCCITTG4;
import com.torvibex.toolx.image.ext.tiff.coder.DecoderDeflate;
import com.torvibex.toolx.image.ext.tiff.coder.DecoderJPEG7;
import com.torvibex.toolx.image.ext.tiff.coder.DecoderLZW;
import com.torvibex.toolx.image.ext.tiff.coder.DecoderPackBits;
import com.torvibex.toolx.image.ext.tiff.coder.DecoderUncompressed;
import com.torvibex.toolx.image.ext.tiff.coder.I_Decoder;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The information of one TIFF image file directory (IFD), read from its tags.
 */
public final class TIFFInfo {

    /** The tags by id. */
    private HashMap<Integer, Tag> tags = new HashMap<Integer, Tag>();

    /** True when the file is little endian. */
    private boolean littleEndian;

    /** The decoder, created once. */
    private I_Decoder decoder;

    /** The decoded raster of a single-strip image (CCITT G4). */
    private Object stripCache;

    /**
     * Creates the information of a directory.
     * @param list The tags of the directory.
     * @param littleEndian True when the file is little endian.
     */
    TIFFInfo(List<Tag> list, boolean littleEndian) {
        for (Tag t : list)
            tags.put(t.getId(), t);
        this.littleEndian = littleEndian;
        if (findTag(256) == null || findTag(257) == null || findTag(hasStrips() ? 273 : 324) == null)
            throw new RuntimeException("TIFFInfo : Directory without size or data offsets");
    }

    /**
     * Returns a tag.
     * @param id The tag id.
     * @return The tag, or null when absent.
     */
    public final Tag findTag(int id) {
        return tags.get(id);
    }

    /** Returns the first value of a tag, or a default when it is absent. */
    final int getValue(int id, int def) {
        Tag t = tags.get(id);
        return t == null ? def : t.getInt(0);
    }

    /** Returns the image width. */
    public final int getWidth() {
        return getValue(256, 0);
    }

    /** Returns the image height. */
    public final int getHeight() {
        return getValue(257, 0);
    }

    /** Returns true for a strip layout, false for tiles. */
    public final boolean hasStrips() {
        return findTag(322) == null;
    }

    /** Returns the tile width (the image width for strips). */
    public final int getTileWidth() {
        return hasStrips() ? getWidth() : getValue(322, 0);
    }

    /** Returns the tile height (the rows per strip for strips). */
    public final int getTileHeight() {
        return hasStrips() ? (int)Math.min(getHeight(), findTag(278) == null ? Integer.MAX_VALUE : findTag(278).getLong(0)) : getValue(323, 0);
    }

    /** Returns the number of tiles across (1 for strips). */
    public final int getTileCountX() {
        return (getWidth() + getTileWidth() - 1) / getTileWidth();
    }

    /** Returns the number of strip or tile offsets (across x down x planes). */
    public final int getTileCount() {
        return findTag(hasStrips() ? 273 : 324).getCount();
    }

    /** Returns the file offset of a strip or tile. */
    public final long getTileOffset(int i) {
        return findTag(hasStrips() ? 273 : 324).getLong(i);
    }

    /** Returns the byte count of a strip or tile. */
    public final long getTileByteCount(int i) {
        return findTag(hasStrips() ? 279 : 325).getLong(i);
    }

    /** Returns true when there is one strip per plane. */
    public final boolean isSingleStrip() {
        return hasStrips() && getTileCount() == getStripsPerPixel();
    }

    /** Returns the number of planes stored apart (the samples per pixel when planar). */
    public final int getStripsPerPixel() {
        return getValue(284, 1) == 2 ? getValue(277, 1) : 1;
    }

    /** Returns the sum of the bits of the samples of a pixel. */
    public final int getBitsPerPixel() {
        Tag t = findTag(258);
        int spp = getValue(277, 1), bits = 0;
        for (int i = 0; i < spp; i++)
            bits += t == null ? 1 : t.getInt(Math.min(i, t.getCount() - 1));
        return bits;
    }

    /** Returns the photometric interpretation (tag 262). */
    public final int getPhotometricInterpretation() {
        return getValue(262, PhotometricInterpretation.PHOTOMETRIC_MINISWHITE);
    }

    /** Returns true when the bits of a byte are stored lowest first. */
    public final boolean isInverseFillOrder() {
        return getValue(266, 1) == 2;
    }

    /** Returns true when the samples use the horizontal differencing predictor. */
    public final boolean hasHorizontalPredictor() {
        return getValue(317, 1) == 2;
    }

    /** Returns the decoded raster kept for a single-strip image, or null. */
    public final Object getStripCache() {
        return stripCache;
    }

    /** Keeps the decoded raster of a single-strip image. */
    public final void setStripCache(ImageSampleRaster raster) {
        stripCache = raster;
    }

    /** Returns the decoder for the compression of the image. */
    public final I_Decoder getDecoder() {
        if (decoder == null) {
            int c = getValue(259, 1);
            if (c == 1)
                decoder = new DecoderUncompressed();
            else if (c == 4)
                decoder = new DecoderCCITTG4();
            else if (c == 5)
                decoder = new DecoderLZW();
            else if (c == 7)
                decoder = new DecoderJPEG7();
            else if (c == 8 || c == 32946)
                decoder = new DecoderDeflate();
            else if (c == 32773)
                decoder = new DecoderPackBits();
            else
                throw new RuntimeException("TIFFInfo : Unsupported compression " + c);
        }
        return decoder;
    }

    /** Returns the sample model: the samples of a pixel side by side, rows packed to bytes. */
    public final ImageSampleModel getSampleModel() {
        int bps = getBitsPerPixel() / getValue(277, 1), format = getValue(339, 1), type;
        if (bps == 1)
            type = 101;
        else if (bps == 8)
            type = format == 2 ? 103 : 102;
        else if (bps == 16)
            type = format == 2 ? 105 : 104;
        else if (bps == 32)
            type = format == 3 ? 108 : format == 2 ? 107 : 106;
        else if (bps == 64 && format == 3)
            type = 109;
        else
            throw new RuntimeException("TIFFInfo : Unsupported sample size " + bps + " (format " + format + ")");
        return new ImageSampleModel(getValue(277, 1), 1, type, 0, !littleEndian);
    }

    /** Returns the colour model for the photometric interpretation. */
    public final ImageColorModel getColorModel() {
        int p = getPhotometricInterpretation(), bps = getBitsPerPixel() / getValue(277, 1);
        if (p == PhotometricInterpretation.PHOTOMETRIC_PALETTE && findTag(320) != null)
            return StandardModels.CM_INDEXED.setColorTable(getColorMap());
        if (p == PhotometricInterpretation.PHOTOMETRIC_RGB || p == PhotometricInterpretation.PHOTOMETRIC_YCBCR)
            return StandardModels.CM_RGB;
        if (bps > 8)
            return StandardModels.CM_GRAY;
        // The CCITT G4 decoder gives the code's white runs as 1, so its table is the other way round.
        boolean inverse = (p == PhotometricInterpretation.PHOTOMETRIC_MINISWHITE) != (getValue(259, 1) == 4);
        int n = 1 << bps;
        int[] table = new int[n];
        for (int i = 0; i < n; i++) {
            int g = (inverse ? n - 1 - i : i) * 255 / (n - 1);
            table[i] = 0xFF000000 | g << 16 | g << 8 | g;
        }
        return bps == 8 && !inverse ? StandardModels.CM_GRAY : StandardModels.CM_INDEXED.setColorTable(table);
    }

    /** Returns the colour map (tag 320) as ARGB values, or null when absent. */
    public final int[] getColorMap() {
        Tag t = findTag(320);
        if (t == null)
            return null;
        int n = t.getCount() / 3;
        int[] map = new int[n];
        for (int i = 0; i < n; i++)
            map[i] = 0xFF000000 | (t.getInt(i) >> 8) << 16 | (t.getInt(n + i) >> 8) << 8 | t.getInt(2 * n + i) >> 8;
        return map;
    }

    /**
     * Returns the image-to-world transform of the GeoTIFF tags, or null.
     * @return The transform of pixel corners to world coordinates.
     */
    public final AffineTransform getTransform() {
        Tag m = findTag(34264), scale = findTag(33550), tie = findTag(33922);
        AffineTransform a;
        if (m != null)
            a = new AffineTransform(m.getDouble(0), m.getDouble(4), m.getDouble(1), m.getDouble(5), m.getDouble(3), m.getDouble(7));
        else if (scale != null && tie != null)
            a = new AffineTransform(scale.getDouble(0), 0, 0, -scale.getDouble(1),
                tie.getDouble(3) - tie.getDouble(0) * scale.getDouble(0), tie.getDouble(4) + tie.getDouble(1) * scale.getDouble(1));
        else
            return null;
        for (GeoTag g : getGeoTags())
            if (g.getId() == GeoTag.GT_RASTER_TYPE && ((Number)g.getDataItem(0)).intValue() == GeoTag.RASTER_PIXEL_IS_POINT)
                a.translate(-0.5, -0.5);
        return a;
    }

    /** Returns the GeoTIFF keys of the key directory (34735), their values from 34736/34737. */
    private List<GeoTag> getGeoTags() {
        List<GeoTag> list = new ArrayList<GeoTag>();
        Tag dir = findTag(34735), doubles = findTag(34736), ascii = findTag(34737);
        for (int k = 4; dir != null && k + 3 < dir.getCount(); k += 4) {
            int loc = dir.getInt(k + 1), count = dir.getInt(k + 2), value = dir.getInt(k + 3);
            Object[] items = new Object[count];
            for (int i = 0; i < count; i++)
                items[i] = loc == 0 ? Integer.valueOf(value) : loc == 34736 && doubles != null ? Double.valueOf(doubles.getDouble(value + i))
                    : loc == 34735 ? Integer.valueOf(dir.getInt(value + i)) : null;
            if (loc == 34737 && ascii != null)
                items = new Object[] {ascii.getString().substring(value, Math.min(value + count, ascii.getString().length()))};
            list.add(new GeoTag(dir.getInt(k), loc, count, value, items));
        }
        return list;
    }

    /**
     * Wraps the decoded bytes of a tile (planes one after the other when planar) in a raster.
     * @param g The tile geometry.
     * @param data The decoded bytes, rows packed to whole bytes.
     * @return The raster of the tile.
     */
    public final ImageSampleRaster createTileRaster(Rectangle g, byte[] data) {
        ImageSampleRaster raster = getSampleModel().createRaster(g.width, g.height, getColorModel());
        byte[] buffer = (byte[])raster.getBuffer();
        int planes = getStripsPerPixel();
        if (planes == 1) {
            System.arraycopy(data, 0, buffer, 0, Math.min(data.length, buffer.length));
        } else {
            int size = getBitsPerPixel() / planes / 8, planeSize = g.width * g.height * size;
            for (int p = 0; p < planes; p++)
                for (int i = 0; i < g.width * g.height && p * planeSize + (i + 1) * size <= data.length; i++)
                    System.arraycopy(data, p * planeSize + i * size, buffer, (i * planes + p) * size, size);
        }
        return raster;
    }
}
