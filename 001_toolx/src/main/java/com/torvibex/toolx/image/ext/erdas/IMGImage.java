package com.torvibex.toolx.image.ext.erdas;

import com.torvibex.tool.image.BufferedImageFactory;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageInfo;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.itemio.RandomItemInput;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * Presents a rectangle of one HFA layer as a StandardImage that takes its sample and color models
 * from the layer's ImageInfo. grab moves the requested region by the rectangle's offset, allocates
 * a raster and fills it through HFAImage.readBlocks. The input stream belongs to the owning reader
 * and is shared.
 */
public final class IMGImage implements StandardImage {
  private IMGReader reader;
  private HFAImage hfaImage;
  private int level;
  private int offsetX;
  private int offsetY;
  private int width;
  private int height;
  private ImageInfo info;
  IMGImage(IMGReader imgReader, HFAImage hfaImage
    , int level
    , int offsetX, int offsetY, int width, int height
    , ImageInfo info)
    throws Exception {
    this.reader = imgReader;
    this.hfaImage = hfaImage;
    this.level = level;
    this.offsetX = offsetX;
    this.offsetY = offsetY;
    this.width = width;
    this.height = height;
    this.info = info;
  }
  @Override
  public final int getWidth() {
    return width;
  }
  @Override
  public final int getHeight() {
    return height;
  }
  @Override
  public final ImageSampleModel getSampleModel() {
    return info.getSampleModel();
  }
  @Override
  public final ImageColorModel getColorModel() {
    return info.getColorModel();
  }
  @Override
  public final AffineTransform getGeoTransform() {
    return null;
  }
  @Override
  public final ImageSampleRaster grab(
      int x, int y, int width, int height)
      throws Exception {
    //Adjust the rectangle using offsets
    x+=offsetX;
    // After this shift, x and y are in full-layer pixel coordinates, which readBlocks uses to
    // choose blocks.
    y+=offsetY;
    //Create the sample raster
    ImageSampleRaster raster;
    {
      // The raster has the requested size, and its buffer is cast to byte[], which readBlocks
      // fills row by row.
      ImageSampleModel sampleModel=getSampleModel();
      ImageColorModel colorModel=getColorModel();
      raster=sampleModel.createRaster(width,height,colorModel);
    }
    //Grab the raster
    byte [] rasterBuffer=(byte[])raster.getBuffer();
    // readBlocks seeks the input shared with every other image from this reader, so the lock stops
    // interleaved seeks and reads from mixing positions.
    synchronized (reader.getLock()) {
      RandomItemInput input = reader.getInput();
      hfaImage.readBlocks(input, x, y, width, height, rasterBuffer);
    }
    return raster;
  }
  @Override
  public final BufferedImage asBufferedImage()
      throws Exception {
    return BufferedImageFactory.create(this);
  }
  @Override
  public final void close(boolean onError) {
  }
}
