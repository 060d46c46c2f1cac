package com.torvibex.toolx.image.ext.otm;

import java.util.Comparator;

/**
 * Helper used by sorting method to sort tile levels.
 */
public final class TileLevelSorter implements Comparator<TileLevel> {
   /**
    * This override for the comparator class compares the zoom levels.
    * @param tl0 The first tile to compare.
    * @param tl1 The second tile to compare.
    * @return The comparison value as defined in the interface.
    */
   @Override
   public final int compare(TileLevel tl0, TileLevel tl1) {
      double z0;
      double z1;
      z0 = tl0.getZoomLevel();
      z1 = tl1.getZoomLevel();
      // Sorts by ascending zoom, the order the TileLevel selection methods expect. Only the sign
      // of the difference is used, so a fractional gap such as 0.25 is not truncated to 0.
      z0 = z0 - z1;
      if (z0 < 0.0) {
         return -1;
      }
      if (z0 > 0.0) {
         return 1;
      }
      return 0;
   }
}
