package com.torvibex.toolx.image.ext.pgf;

import com.torvibex.tool.image.BufferedImageFactory;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.raster.WindowedRaster;
import com.torvibex.tool.message.Message;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * The PGF image instance.
 */
final class PGFImage implements StandardImage {
   /**
    * A window given in full-resolution pixels and viewed at one pyramid level. Each level halves
    * the size.
    */
   private PGFReader reader;
   private PGFInfo   info;
   private int originX;
   private int originY;
   private int width;
   private int height;
   private int level;
   /**
    * Create a new image instance.
    * @param reader The parent reader.
    * @param info The PGF information.
    * @param level The operating level.
    * @param x The x-origin in the image.
    * @param y The y-origin in the image.
    * @param width The operating width.
    * @param height The operating height.
    * @throws Exception If the operation failed.
    */
   PGFImage(PGFReader reader, PGFInfo info, int level, int x, int y, int width,
            int height) throws Exception {
      super();
      this.reader = reader;
      this.info = info;
      this.level = level;
      this.originX = x;
      this.originY = y;
      this.width = width;
      this.height = height;
      Message.print("PGFImage", "Opened PGF image from (" + x + "," + y +
                                ") size (" + width + "," + height +
                                ") in level "+level);
      // The fields are set and the message printed before this check, so an invalid level is still
      // logged before the exception.
      if ((level < 0) || (level >= info.levels)) {
         throw new IllegalArgumentException("PGFImage : Invalid level "+
                                            level+" for count "+
                                            info.levels);
      }
   }
   /**
    * Get the width of this image.
    * @return the width.
    */
   public final int getWidth() {
      // Level width is the window width shifted right and rounded up: 1001 at level 2 gives 251.
      return PGFInfo.ceilShift(width, level);
   }
   /**
    * Get the height of this image.
    * @return the height.
    */
   public final int getHeight() {
      return PGFInfo.ceilShift(height, level);
   }
   /**
    * Get the sample model format for this image.
    * @return The model.
    */
   public final ImageSampleModel getSampleModel() {
      return info.sampleModel;
   }
   /**
    * Get the color model format for this image.
    * @return the model.
    */
   public final ImageColorModel getColorModel() {
      return info.colorModel;
   }
   /**
    * Get the geo transform, iff defined.
    * @return The transform, or null if not defined.
    */
   public final AffineTransform getGeoTransform() {
      return null;
   }
   /**
    * Grab a region from this image.
    * @param x The x-origin.
    * @param y The y-origin.
    * @param w The width.
    * @param h The height.
    * @return The raster.
    * @throws Exception If the operation failed.
    */
   public final ImageSampleRaster grab(int x, int y, int w, int h)
   throws Exception {
      ImageSampleRaster rr;
      if (w <= 0) {
         throw new RuntimeException("PGFImage : Invalid grab width "+w);
      }
      if (h <= 0) {
         throw new RuntimeException("PGFImage : Invalid grab height "+h);
      }
      // The window origin is converted to level pixels before the offset is added. For example,
      // originX 400 at level 2 plus x 10 gives 110.
      x = (originX >> level)+x;
      y = (originY >> level)+y;
      // Without ROI support, the whole level is read once, cached by the reader, and windowed.
      // With ROI support, each grab reads only the region from the file.
      if (!info.roiSupported) {
         rr = reader.getLevelRaster(level);
         return new WindowedRaster(rr, x, y, w, h);
      } else {
         return reader.readRegion(level, x, y, w, h);
      }
   }
   /**
    * Get this image as a Buffered Image.
    * @return The raster.
    * @throws Exception If the operation failed.
    */
   public final BufferedImage asBufferedImage() throws Exception {
      return BufferedImageFactory.create(this);
   }
   /**
    * Close this image; does nothing.
    * @param tag close the parent, when needed to free up resources.
    */
   public final void close(boolean tag) {
   }
}
