package com.torvibex.tool.image.util;

/**
 * Heights stored as RGB colours: the 24-bit value R*65536 + G*256 + B counts steps of 0.1 above
 * -10000, so heights from -10000 to about 1667721 fit with a resolution of 0.1.
 */
public final class HeightAsColor {
    private HeightAsColor() {
    }

    /** The height of an (A)RGB colour; the alpha byte is ignored. */
    public static double toHeight(int rgb) {
        return -10000.0 + (rgb & 0xFFFFFF) / 10.0;
    }
}
