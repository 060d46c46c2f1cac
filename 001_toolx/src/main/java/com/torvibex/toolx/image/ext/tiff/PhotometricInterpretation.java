package com.torvibex.toolx.image.ext.tiff;

import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.raster.RasterCursor;

/**
 * Convert a data raster to RGB format.
 */
public final class PhotometricInterpretation {
    
    /* Standard Photometric tags */
    /** Min value is white. */
    public static final int PHOTOMETRIC_MINISWHITE = 0;
    /** Min value is black. */
    public static final int PHOTOMETRIC_MINISBLACK = 1;
    /** RGB color model. */
    public static final int PHOTOMETRIC_RGB = 2;
    /** Color map indexed. */
    public static final int PHOTOMETRIC_PALETTE = 3;
    /** Holdout mask. */
    public static final int PHOTOMETRIC_MASK = 4;
    /** Color separations. */
    public static final int PHOTOMETRIC_SEPARATED = 5;
    /** CCIR 601. */
    public static final int PHOTOMETRIC_YCBCR = 6;
    /** 1976 CIE L*a*b*. */
    public static final int PHOTOMETRIC_CIELAB = 8;
    /** ICC L*a*b*. */
    public static final int PHOTOMETRIC_ICCLAB = 9;
    /** ITU L*a*b*. */
    public static final int PHOTOMETRIC_ITULAB = 10;
    
    /* Log-luminance Photometric tags */
    /** CIE Log2(L). */
    public static final int PHOTOMETRIC_LOGL = 32844;
    /** CIE Log2(L) (u',v'). */
    public static final int PHOTOMETRIC_LOGLUV = 32845;
    
    /** Not instantiable.
     */
    private PhotometricInterpretation() {
    }

    /** Converts the data of a raster region to RGB in place (currently only from YCbCr).
     * @param raster The raster in which is placed the data.
     * @param dx The x location.
     * @param dy The y location.
     * @param w The width size of the conversion raster.
     * @param h The height size of the conversion raster.
     * @param photometric The photometric interpretation.
     */
    public static void toRGB(ImageSampleRaster raster, int dx, int dy, int w,
        int h, int photometric) {
        // Only YCbCr is converted; every other interpretation leaves the raster untouched.
        if (photometric == PHOTOMETRIC_YCBCR) {
            ImageSampleModel sModel;
            // The conversion works in place, so exactly three bands are needed: Y, Cb, Cr in, R,
            // G, B out.
            if ((sModel = raster.getSampleModel()).getBandCount() != 3)
                throw new RuntimeException(
                    "PhotometricInterpretation : Invalid band count "
                        + sModel);
            // Only one sample data type is accepted; any other throws before any pixel is changed.
            if (sModel.getSampleDataType() != 102)
                throw new RuntimeException(
                    "PhotometricInterpretation : Invalid sample data type "
                        + sModel);
            RasterCursor cur = raster.createCursor();
            int Y, Cb, Cr, R, G, B;
            for (int y = 0; y < h; ++y) {
                // Each row restarts the cursor at (dx, dy + y); next() then steps one pixel along
                // the row.
                cur.setPosition(dx, dy + y);
                for (int x = 0; x < w; ++x) {
                    Y = raster.getInt1(cur, 0);
                    // Chroma is stored offset by 128, so 128 means none; e.g. Y=100, Cb=Cr=128
                    // gives R=G=B=100.
                    Cb = raster.getInt1(cur, 1) - 128;
                    Cr = raster.getInt1(cur, 2) - 128;
                    // Results are truncated by the int cast, then clamped to 0..255 because strong
                    // chroma overshoots; e.g. Y=255, Cr=255 gives R about 433, clamped to 255.
                    R = (int) (Y + 1.402 * Cr);
                    G = (int) (Y - 0.34414 * Cb - 0.71414 * Cr);
                    B = (int) (Y + 1.772 * Cb);
                    R = Math.max(0, Math.min(R, 255));
                    G = Math.max(0, Math.min(G, 255));
                    B = Math.max(0, Math.min(B, 255));
                    raster.setInt1(cur, 0, R);
                    raster.setInt1(cur, 1, G);
                    raster.setInt1(cur, 2, B);
                    cur.next();
                }
            }
        }
    }

}
