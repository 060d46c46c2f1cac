package com.torvibex.toolx.image.ext.erdas;

import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageFormat;
import com.torvibex.tool.image.ImageInfo;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.itemio.RandomAccessFileInput;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MDouble;

import java.awt.geom.AffineTransform;
import java.io.FileNotFoundException;

/**
 * Opens an HFA file and turns each top-level entry into an HFAImage plus an ImageInfo that
 * describes its size, pixel encoding, scale levels and optional geotransform. open must succeed
 * before the query and getImage methods, which check for it through imageInfos. getImage returns
 * IMGImage windows that read through this reader's input under its lock, so they depend on the
 * reader staying open.
 */
public final class IMGReader implements I_ImageReader {
  //Statics
  private static ImageFormat FORMAT
    =new ImageFormat("IMG Image format", "img", true, false, false, true);
  //Reader objects
  private RandomItemInput input;
  /**
   * Shared by open and by IMGImage.grab so that seeks and reads on the single input do not
   * overlap.
   */
  private Object lock = new Object();
  private HFAFile hfaFile;
  private HFAImage []images;
  private ImageInfo []imageInfos;
  public final String getDescription() {
    return "[IMG Reader]";
  }
  @Override
  public final ImageFormat [] getFormats() {
    return new ImageFormat[] {
      FORMAT
    };
  }
  @Override
  public final void open(String fileName) throws Exception {
    if (!FileSystem.exists(fileName))
      throw new FileNotFoundException(
      "IMGReader : File not found '" + fileName + "'");
    // Checks that the file exists first, so a missing file raises FileNotFoundException instead of
    // an error from the random-access input.
    open(new RandomAccessFileInput(fileName));
  }
  @Override
  public final void open(RandomItemInput input) throws Exception {
    this.input=input;
    this.input.open();
    RandomItemInput tinput;
    HFAFile thfaFile;
    HFAImage []timages;
    ImageInfo []timageInfos;
    int tcount;
    synchronized (lock) {
      tinput=this.input;
      thfaFile=this.hfaFile=HFAFile.open(tinput);
      tcount=thfaFile.getEntries().length;
      Message.print("IMGReader", "Opened IMG image '" + tinput.getDescription() + "'");
      Message.print("IMGReader", "Version: " + thfaFile.getHeader().getValue("version"));
      Message.print("IMGReader", "Image layers: " + tcount);
      this.images=timages=new HFAImage[tcount];
      this.imageInfos=timageInfos=new ImageInfo[tcount];
      for (int i=0;i<tcount;i++) {
        // Any exception from a layer, such as an unsupported pixel type, ends open, and the fields
        // set inside this block stay partly filled.
        HFAImage img = timages[i]=new HFAImage(tinput, null, thfaFile.getEntries()[i]);
        int encodeType;
        int pixelType=img.getPixelType();
        // Pixel types 1, 2, 11 and 12 are already rejected in the HFAImage constructor, so the
        // final else only catches values this mapping does not list.
        if (pixelType==0) {
          //1-bit unsigned
          encodeType=101;
        } else if (pixelType==3) {
          //8-bit unsigned
          encodeType=102;
        } else if (pixelType==4) {
          //8-Bit signed
          encodeType=103;
        } else if (pixelType==5) {
          //16-bit unsigned
          encodeType=104;
        } else if (pixelType==6) {
          //16-bit signed
          encodeType=105;
        } else if (pixelType==7) {
          //32-bit unsigned
          encodeType=106;
        } else if (pixelType==8) {
          //32-bit signed
          encodeType=107;
        } else if (pixelType==9) {
          //32-bit float
          encodeType=108;
        } else if (pixelType==10) {
          //64-bit float
          encodeType=109;
        } else {
          throw new RuntimeException("IMGReader : "
            +"Unsupported PixelType '"+pixelType+"'");
        }
        ImageSampleModel sampleModel = new ImageSampleModel(
          1, 2, encodeType, 0, false);
        ImageColorModel colorModel
        = new ImageColorModel(new String[] { "Gray" }, null, null, null, false);
        // Gives null when the layer has no Map_Info entry, and the inverse is computed only when a
        // transform exists; createInverse throws if a pixel size is zero.
        AffineTransform geoTransform=img.getGeoTransform(tinput);
        AffineTransform invGeoTransform=null;
        if (geoTransform!=null) {
          invGeoTransform=geoTransform.createInverse();
        }
        // One entry for full resolution plus one per "_ss_" child: with _ss_2 and _ss_4 present,
        // the scales are {1, 2, 4}.
        double []levelScales=new double[1+img.countSubsampleLevels()];
        for (int j=0;j<levelScales.length;j++) {
          levelScales[j]=Math.pow(2,j);
        }
        timageInfos[i] = new ImageInfo(
          i,
          img.getWidth(), img.getHeight(),
          levelScales,
          sampleModel, colorModel,
          null,
          null,
          null,
          geoTransform,invGeoTransform,
          null
             );
      }
    }
  }
  @Override
  public final void close() throws Exception {
    // A second close, or a close before open, returns here without touching any input.
    if (input==null) {
      return;
    }
    try {
      input.close();
    }catch(Exception ex) {
      Message.printError("IMGReader", ex, "Error while closing input");
    }
    // Only input is cleared; imageInfos and images stay set, so checkOpen still passes after
    // close.
    input=null;
  }
  final Object getLock() {
    return lock;
  }
  final RandomItemInput getInput() throws Exception {
    return input ;
  }
  private void checkOpen() throws RuntimeException {
    // Tested through imageInfos because open assigns it only after HFAFile.open has returned.
    if (imageInfos==null) {
      throw new RuntimeException(
        "IMGReader : This reader is not open");
    }
  }
  @Override
  public final int getImageCount() throws Exception {
    checkOpen();
    return imageInfos.length;
  }
  @Override
  public final ImageInfo getImageInfo(int index) throws Exception {
    checkOpen();
    return imageInfos[index];
  }
  @Override
  public final StandardImage getImage(int index) throws Exception {
    checkOpen();
    // The whole layer at full resolution, taken from the stored ImageInfo size.
    return getImage(index
      , 0, 0
      , imageInfos[index].getWidth(), imageInfos[index].getHeight()
      , null);
  }
  @Override
  public final StandardImage getImage(int index
      , int x, int y, int w, int h
      , MDouble scaleOption) throws Exception {
    checkOpen();
    if (index != 0) {
      Math.pow(2, index);
    }
    // The returned image is always at scale 1.0, so callers that pass scaleOption learn that no
    // subsampling was applied.
    if (scaleOption != null) {
      scaleOption.set(1.0);
    }
    // The index passed here is used both to choose the layer and as the level value stored in
    // IMGImage.
    return new IMGImage(this, images[index], index,
      x, y, w, h, imageInfos[index]);
  }
}
