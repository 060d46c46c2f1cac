/*
 * Presents one pyramid level of a region of an open MrSID reader as a StandardImage. It stores the
 * region's origin and size in full-resolution pixels, derives the scaled size for its level, and
 * answers pixel requests by shifting them by the scaled origin and calling the reader's decodeInto
 * or decodeToRaster. The view holds no native resources; the reader owns the handle and buffers,
 * so close does nothing.
 */
package com.torvibex.toolx.image.ext.mrsid;

import com.torvibex.tool.image.BufferedImageFactory;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.StandardModels;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

public final class MrSIDImage
  implements StandardImage {

  private MrSIDReader reader;
  private MrSIDInfo info;
  private int originX;
  private int originY;
  private int fullWidth;
  private int fullHeight;
  private int level;
  private double scale;
  private int width;
  private int height;

  public MrSIDImage(MrSIDReader reader, MrSIDInfo info, int level, int originX, int originY, int fullWidth, int fullHeight) throws Exception {
    this.reader = reader;
    this.info = info;
    this.originX = originX;
    this.originY = originY;
    this.fullWidth = fullWidth;
    this.fullHeight = fullHeight;
    this.level = level;

    // Each level halves the resolution; for example level 2 gives 1/4 = 0.25.
    this.scale = 1.0 / (1 << this.level);

    // Rounded down, so fullWidth 1001 at level 2 gives 250.
    this.width = (int)Math.floor(this.fullWidth * this.scale);
    this.height = (int)Math.floor(this.fullHeight * this.scale);
  }

  @Override
  public final int getWidth(){
    return this.width;
  }

  @Override
  public final int getHeight(){
    return this.height;
  }

  @Override
  public final ImageSampleModel getSampleModel(){
    return StandardModels.SM_4BAND_8BIT_PACKED;
  }

  @Override
  public final ImageColorModel getColorModel(){
    return StandardModels.CM_ARGB;
  }

  @Override
  public final AffineTransform getGeoTransform(){
    // The view reports no geo transform; georeferencing is only exposed through the reader's
    // ImageInfo.
    return null;
  }

  public final void grabARGB(int x, int y, int width, int height, int[] buffer) throws Exception {
    // Converts view coordinates to level coordinates of the whole file; originX 100 at level 2
    // adds 25.
    x += (int)Math.floor(this.originX * this.scale);
    y += (int)Math.floor(this.originY * this.scale);
    this.reader.decodeInto(this.level, this.scale, x, y, width, height, buffer);
  }

  @Override
  public final ImageSampleRaster grab(int x, int y, int width, int height) throws Exception {
    ImageSampleRaster r = this.getSampleModel().createRaster(width, height, this.getColorModel());
    // A compatible raster exposes an int[] that is filled with ARGB pixels directly; any other
    // raster gets per-sample copying through decodeToRaster, with the same origin shift.
    if(r.getSampleModel().isCompatible(StandardModels.SM_4BAND_8BIT_PACKED)){
      this.grabARGB(x, y, width, height, (int[])r.getBuffer());
      return r;
    }else{
      x += (int)Math.floor(this.originX * this.scale);
      y += (int)Math.floor(this.originY * this.scale);
      this.reader.decodeToRaster(this.level, this.scale, x, y, width, height, r);
      return r;
    }
  }

  @Override
  public final BufferedImage asBufferedImage() throws Exception {
    return BufferedImageFactory.create(this);
  }

  @Override
  public final void close(boolean force){
  }
}
