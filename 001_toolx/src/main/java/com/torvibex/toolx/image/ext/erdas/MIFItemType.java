package com.torvibex.toolx.image.ext.erdas;

/**
 * The ERDAS pixel types (EPT) of an HFA raster layer.
 */
final class MIFItemType {

    /** Bits of each pixel type: u1, u2, u4, u8, s8, u16, s16, u32, s32, f32, f64, c64, c128. */
    private static final int[] BIT_SIZES = {1, 2, 4, 8, 8, 16, 16, 32, 32, 32, 64, 64, 128};

    /** Not instantiable. */
    private MIFItemType() {
    }

    /**
     * Returns the bit size of a pixel of a given type.
     * @param pixelType The ERDAS pixel type (0..12).
     * @return The number of bits per pixel.
     */
    static int getBitSize(int pixelType) {
        if (pixelType < 0 || pixelType >= BIT_SIZES.length)
            throw new RuntimeException("MIFItemType : Unknown pixel type " + pixelType);
        return BIT_SIZES[pixelType];
    }
}
