package com.torvibex.tool.image;

/**
 * Sample and colour models in common use. Models never change (ImageColorModel.setColorTable
 * returns a copy), so these constants can be shared.
 */
public final class StandardModels {
    private StandardModels() {
    }

    /** One 1-bit band. */
    public static final ImageSampleModel SM_BIT = new ImageSampleModel(1, 1, 101, 0, false);
    /** One 8-bit band. */
    public static final ImageSampleModel SM_1BAND_8BIT = new ImageSampleModel(1, 1, 102, 0, false);
    /** Three 8-bit bands, pixel interleaved. */
    public static final ImageSampleModel SM_3BAND_8BIT = new ImageSampleModel(3, 1, 102, 0, false);
    /** Three 8-bit bands, band interleaved by line. */
    public static final ImageSampleModel SM_3BAND_8BIT_BANK =
            new ImageSampleModel(3, 2, 102, 0, false);
    /** Four 8-bit bands, pixel interleaved. */
    public static final ImageSampleModel SM_4BAND_8BIT = new ImageSampleModel(4, 1, 102, 0, false);
    /** Four 8-bit bands packed in one int per pixel (ARGB with CM_ARGB). */
    public static final ImageSampleModel SM_4BAND_8BIT_PACKED =
            new ImageSampleModel(4, 1, 102, 3, false);
    /** One 32-bit float band in a float[]. */
    public static final ImageSampleModel SM_RASTER_FLOAT =
            new ImageSampleModel(1, 1, 108, 4, false);

    /** One band of indexes into a colour table. */
    public static final ImageColorModel CM_INDEXED =
            new ImageColorModel(new String[]{"ColorIndex"}, null, null, null, true);
    /** Gray. */
    public static final ImageColorModel CM_GRAY =
            new ImageColorModel(new String[]{"Gray"}, null, null, null, false);
    /** Red, green, blue. */
    public static final ImageColorModel CM_RGB =
            new ImageColorModel(new String[]{"Red", "Green", "Blue"}, null, null, null, false);
    /** Blue, green, red. */
    public static final ImageColorModel CM_BGR =
            new ImageColorModel(new String[]{"Blue", "Green", "Red"}, null, null, null, false);
    /** Blue, green, red, alpha. */
    public static final ImageColorModel CM_BGRA = new ImageColorModel(
            new String[]{"Blue", "Green", "Red", "Alpha"}, null, null, null, false);
    /** Alpha, red, green, blue. */
    public static final ImageColorModel CM_ARGB = new ImageColorModel(
            new String[]{"Alpha", "Red", "Green", "Blue"}, null, null, null, false);
}
