/*
 * Holds the properties the reader queries from a PGF file and maps bit depth and band count to
 * sample and color models. initModels must run after bitsPerPixel and bands are set. The two shift
 * helpers give level dimensions rounded up.
 */
package com.torvibex.toolx.image.ext.pgf;

import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.StandardModels;

/**
 * The reader information.
 */
final class PGFInfo {
   int width;
   int height;
   int levels;
   int bands;
   boolean roiSupported;
   byte quality;
   byte mode;
   byte bitsPerPixel;
   byte version;
   ImageSampleModel sampleModel;
   ImageColorModel  colorModel;
   /**
    * Initialize the models.
    */
   final void initModels() {
      // Only four pairs are accepted: 1 bit with 1 band, 8 with 1, 24 with 3, and 32 with 4. Any
      // other pair throws.
      if ((bitsPerPixel == 1) && (bands == 1)) {
         sampleModel = StandardModels.SM_BIT;
         colorModel = StandardModels.CM_GRAY;
      } else if ((bitsPerPixel == 8) && (bands == 1)) {
         sampleModel = StandardModels.SM_1BAND_8BIT;
         colorModel = StandardModels.CM_GRAY;
      } else if ((bitsPerPixel == 24) && (bands == 3)) {
         sampleModel = StandardModels.SM_3BAND_8BIT;
         colorModel = StandardModels.CM_BGR;
      } else if ((bitsPerPixel == 32) && (bands == 4)) {
         sampleModel = StandardModels.SM_4BAND_8BIT;
         colorModel = StandardModels.CM_BGRA;
      } else {
         throw new RuntimeException("PGFInfo : Invalid image format: "+
                                    "bandCount="+bands+", bpp="+bitsPerPixel);
      }
   }
   /**
    * Helper to perform non standard integer ceil.
    */
   static int ceilShift(int v, int s) {
      // Shifting back and comparing detects lost bits. For 1024 and 3 the result is exactly 128,
      // while 1025 gives 129.
      int r;
      r = v >> s;
      return ((r << s) == v)?(r):(r+1);
   }
   /**
    * Helper to perform non standard integer ceil.
    */
   static int ceilShiftCopy(int v, int s) {
      // Same computation as ceilShift, used by the reader for level heights.
      int r;
      r = v >> s;
      return ((r << s) == v)?(r):(r+1);
   }
}
