/*
 * Reads MrSID rasters through the native C API bound with JNA. open checks the file, loads the
 * shared library once, opens a native image handle and caches size, level count, bands and geo
 * values in MrSIDInfo; getImageInfo and getImage expose these and create MrSIDImage views that
 * call back into decodeInto or decodeToRaster. The decode methods validate the region, reuse
 * per-reader native band buffers, call ltic_decode and unpack the bytes into ARGB ints or raster
 * samples. Native calls run under the static LOCK and buffer use under the per-reader bufferLock;
 * close releases the handle and the buffers.
 */
package com.torvibex.toolx.image.ext.mrsid;

import com.torvibex.tool.Platform;
import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageFormat;
import com.torvibex.tool.image.ImageInfo;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.StandardModels;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.tool.library.JNAUtil;
import com.torvibex.tool.library.Library;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MDouble;
import com.torvibex.tool.setting.Settings;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.awt.geom.AffineTransform;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;

/**
 * Reader class for MrSID images.
 * <p>  
 * The reader accesses the native MrSID C API library through JNA. The library
 * is loaded once and shared by all readers; all calls into it are made under
 * a common lock.
 */
public final class MrSIDReader implements I_ImageReader {
  /**
   * Reported by getFormats only when the native library could be loaded.
   */
  private static ImageFormat FORMAT = new ImageFormat("MrSID", "sid", true, true, false);

  /**
   * Serializes every native call across all reader instances and guards the lazy loading state
   * below.
   */
  private static final Object LOCK = new Object();
  private static LTIC_API api = null;
  /**
   * Becomes true after the first load attempt, even a failed one, so a missing library is not
   * searched for again and api stays null.
   */
  private static boolean libraryLoaded = false;

  private String path;
  /**
   * Native handle from openImage; non-null only while a file is open, and passed to every native
   * query and decode.
   */
  private Pointer image;
  private MrSIDInfo info;

  /**
   * Guards the three band arrays, which are parallel views of the same native memory and must be
   * replaced or cleared together.
   */
  private Object bufferLock = new Object();
  /**
   * Capacity of each band buffer in bytes, which equals the pixel count because one byte is read
   * per pixel.
   */
  private int bufferSize;
  private Memory[] bandMemory;
  private Pointer[] bandPointers;
  private ByteBuffer[] bandBuffers;

  // --------------
  // Initialization

  private static LTIC_API loadApi() {
    // Callers hold LOCK, which keeps the check and set of libraryLoaded and api atomic.
    if(MrSIDReader.libraryLoaded){
      return api;
    }else{
      if(MrSIDReader.api == null){
        // Load the native library (shared / DLL)
        String def = "lti_dsdk_cdll.dll";
        if(Platform.isOSX()){
          def = "libltidsdk.a";
        }
        // The setting "mrsid.c_api.library" overrides the default file name; a null or missing
        // file leaves api null and only the error message below is printed.
        String n = Settings.get("mrsid.c_api.library", def);
        File f = Library.findLibrary(n);
        if (f != null && f.exists()) {
          Message.print("MrSIDReader", "Loading the native MrSID C-API library '" + f.getPath() + "'");
          try {
            // The synchronized wrapper serializes calls inside JNA as well, on top of LOCK.
            MrSIDReader.api = (LTIC_API) Native.synchronizedLibrary(
              Native.loadLibrary(
                f.getPath(),
                LTIC_API.class));
          } catch (UnsatisfiedLinkError e) {
            MrSIDReader.api = null;
          }
        }
        if (MrSIDReader.api == null) {
          Message.printError("MrSIDReader", "Unable to load the native MrSID C-API library '" + n + "'");
        } else {
          // The version is fetched only for logging; a failing status is reported but does not
          // stop the library from being used.
          IntByReference maj = new IntByReference(0);
          IntByReference min = new IntByReference(0);
          IntByReference rev = new IntByReference(0);
          IntByReference bld = new IntByReference(0);
          PointerByReference buildDate = new PointerByReference();
          int i = MrSIDReader.api.ltic_getVersion(maj, min, rev, bld, buildDate);
          if(i != LT_Status.LT_STS_Success){
            Message.print("MrSIDReader", "Error while getting library version (" + i + ")");
          }
          Message.print("MrSIDReader", "Library version is "
            + maj.getValue() + "." + min.getValue() + "." + rev.getValue() + "." + bld.getValue());
        }
        MrSIDReader.libraryLoaded = true;
      }
      return MrSIDReader.api;
    }
  }

  public static boolean isAvailable(){
    synchronized(MrSIDReader.LOCK){
      LTIC_API c = MrSIDReader.loadApi();
      return (c != null);
    }
  }

  public final String getDescription(){
    return "[MrSID Reader to '" + this.path + "']";
  }

  // ----------------
  // Format interface

  @Override
  public final ImageFormat[] getFormats(){
    if(!MrSIDReader.isAvailable()){
      return new ImageFormat[0];
    }
    return new ImageFormat[]{ MrSIDReader.FORMAT };
  }

  // -------------
  // Main open and close operations

  private Pointer openImage() throws Exception {
    // Returns null only when the library is missing; a failing status or a null handle throws
    // instead, so a non-null result is always a usable handle.
    synchronized(MrSIDReader.LOCK){
      LTIC_API c = MrSIDReader.loadApi();
      if(c == null){
        return null;
      }
      PointerByReference prt = new PointerByReference();
      int i = c.ltic_openMrSIDImageFile(prt, this.path);
      if(LT_Status.isError(i)){
        throw new RuntimeException("MrSIDReader : Unable to open MrSID image '" + this.path + "' (" + LT_Status.describeStatus(i) + ")");
      }
      Pointer idx = prt.getValue();
      if(idx == null){
        throw new RuntimeException("MrSIDReader : Failed to open MrSID image '" + this.path + "'");
      }
      Message.print("MrSIDReader", "Opened MrSID image '" + this.path + "'");
      return idx;
    }
  }

  /**
   * Returns at once when info is cached; open clears info first so a newly opened file is always
   * read again.
   */
  private void readInfo() throws Exception {
    if(this.info != null){
      return;
    }
    if(this.image == null){
      throw new RuntimeException("MrSIDReader : Image is null");
    }
    synchronized(MrSIDReader.LOCK){
      LTIC_API c = MrSIDReader.loadApi();
      if(c == null){
        throw new RuntimeException("MrSIDReader : Library is null");
      }
      int w = c.ltic_getWidth(this.image);
      int h = c.ltic_getHeight(this.image);
      // Levels are counted by doubling the minimum magnification up to 1; a minimum of 0.125 steps
      // 0.25, 0.5, 1 and gives 4 levels (scales 1, 1/2, 1/4, 1/8), while a minimum of 1 or more
      // gives 1.
      int l = 1;
      double d = c.ltic_getMinMagnification(this.image);
      while(d < 1){
        l++;
        d *= 2;
      }
      short n = c.ltic_getNumBands(this.image);
      double ox = c.ltic_getGeoXOrigin(this.image);
      double oy = c.ltic_getGeoYOrigin(this.image);
      double xr = c.ltic_getGeoXResolution(this.image);
      double yr = c.ltic_getGeoYResolution(this.image);
      double xx = c.ltic_getGeoXRotation(this.image);
      double yx = c.ltic_getGeoYRotation(this.image);
      this.info = new MrSIDInfo(w, h, l, n, ox, oy, xr, yr, xx, yx);
    }
    Message.print("MrSIDReader", "Opened SID image '" + this.path + "'");
    Message.print("MrSIDReader", "Image size is " + this.info.width + "," + this.info.height);
    Message.print("MrSIDReader", "Number of levels is " + this.info.levels);
    Message.print("MrSIDReader", "Number of bands is " + this.info.bands);
    Message.print("MrSIDReader", "Origin is " + this.info.originX + "," + this.info.originY);
    Message.print("MrSIDReader", "Resolution is " + this.info.resolutionX + "," + this.info.resolutionY);
    Message.print("MrSIDReader", "Rotation is " + this.info.rotationX + "," + this.info.rotationY);
  }

  @Override
  public final void open(String path) throws Exception {
    // Order matters: the file and the library are checked before any existing handle is closed, so
    // a failed check leaves the previous image open.
    File f = new File(path);
    if(!f.exists()){
      throw new FileNotFoundException("MrSIDReader : File not found '" + path + "'");
    }
    if(!MrSIDReader.isAvailable()){
      throw new FileNotFoundException("MrSIDReader : MrSID reading not available '" + path + "'");
    }
    if(this.image != null){
      // Closing also frees the band buffers and clears path and info before the new path is
      // stored.
      this.close();
    }
    this.path = path;
    this.image = this.openImage();
    if(this.image == null){
      throw new RuntimeException("MrSIDReader : The image is null");
    }
    this.info = null;
    this.readInfo();
  }

  @Override
  public final void open(RandomItemInput input) throws Exception {
    // Only inputs backed by a file can be read, because the native open call takes a path.
    String path = input.hasFile();
    if(path == null){
      throw new RuntimeException("MrSIDReader : Cannot read MrSID from a non-file input");
    }
    this.open(path);
  }

  @Override
  public final void close() throws Exception {
    if(this.image != null){
      Pointer image = this.image;
      MrSIDReader reader = this;
      // A failure in the native close is logged rather than thrown, so the fields below are still
      // reset and the reader ends up closed.
      try{
        synchronized(MrSIDReader.LOCK){
          LTIC_API c = MrSIDReader.loadApi();
          if(c != null){
            c.ltic_closeImage(image);
            Message.print("MrSIDReader", "Closed MrSID image '" + reader.path + "'");
          }
        }
      }catch(Exception e){
        Message.printError("MrSIDReader", e, "Error while closing MrSID image");
      }
    }
    this.path = null;
    this.image = null;
    this.info = null;
    // The buffers are freed under bufferLock and all three arrays are dropped together, so
    // buffersFit sees null and the next decode allocates anew.
    synchronized(this.bufferLock){
      MrSIDReader reader = this;
      if(reader.bandMemory != null){
        Message.print("MrSIDReader", "Freeing " + reader.bandMemory.length + " MrSID band buffers, size " + reader.bufferSize);
      }
      JNAUtil.free(reader.bandMemory);
      reader.bandMemory = null;
      reader.bandPointers = null;
      reader.bandBuffers = null;
    }
  }

  /**
   * Both the handle and the cached info must exist; every query and decode relies on info.
   */
  private void checkOpen() throws RuntimeException {
    if(this.image == null){
      throw new RuntimeException("MrSIDReader : This reader is not open");
    }
    if(this.info == null){
      throw new RuntimeException("MrSIDReader : This reader is not open");
    }
  }

  // -----------------
  // Information query

  @Override
  public final int getImageCount() throws Exception {
    this.checkOpen();
    return 1;
  }

  @Override
  public final ImageInfo getImageInfo(int imageIndex) throws Exception {
    this.checkOpen();

    // The file needs to be tested to be sure that there really is a geo
    // transformation. Identity values in image space mean there is none.
    AffineTransform noGeo = null;
    AffineTransform noInvGeo = null;
    // Origin (0, height), no rotation and resolution (1, -1) is the identity mapping into image
    // space, so no geo transforms are reported.
    if(this.info.originX == 0 && this.info.originY == this.info.height && this.info.rotationX == 0 && this.info.rotationY == 0 && this.info.resolutionX == 1 && this.info.resolutionY == -1){
      Message.print("MrSIDReader", "The MrSID file has no georeference information");
    }else{
      // Maps image to geo coordinates: x' = resX*x + rotX*y + originX and y' = rotY*x + resY*y +
      // originY.
      noGeo = new AffineTransform(this.info.resolutionX, this.info.rotationY, this.info.rotationX, this.info.resolutionY, this.info.originX, this.info.originY);
      // Concatenation applies the half-pixel shift first, so image coordinate (0.5, 0.5) lands on
      // the stored origin.
      noGeo.concatenate(AffineTransform.getTranslateInstance(-0.5, -0.5));
      noInvGeo = noGeo.createInverse();
    }

    // Build an array with the scale coefficient for each level.
    double[] s = new double[this.info.levels];
    // One scale per level, halving each time; 4 levels give {1, 0.5, 0.25, 0.125}.
    double d = 1;
    for(int i = 0; i < s.length; i++){
      s[i] = d;
      d *= 0.5;
    }

    // The same color model and sample model are used for all images.
    ImageColorModel cm = StandardModels.CM_RGB;
    ImageSampleModel sm = StandardModels.SM_3BAND_8BIT_BANK;

    return new ImageInfo(
      0, this.info.width, this.info.height,
      s, sm, cm, null, null, null, noGeo, noInvGeo, null);
  }

  // --------------------
  // RASTER IMAGE READING

  @Override
  public final StandardImage getImage(int imageIndex) throws Exception {
    this.checkOpen();
    // Requests the whole image at the default scale 1, which selects the full-resolution level.
    return this.getImage(imageIndex, 0, 0, this.info.width, this.info.height, null);
  }

  @Override
  public final StandardImage getImage(int imageIndex, int x, int y, int width, int height, MDouble m) throws Exception {
    this.checkOpen();
    if(m == null){
      m = new MDouble(1);
    }

    // Determine the correct level to use from the scale.
    int level = ImageUtil.getLevelBestQuality(m.get(), this.info.levels);
    double scale = 1d / (1 << level);
    m.set(scale);

    // Generate the image
    return new MrSIDImage(this, this.info, level, x, y, width, height);
  }

  // -----------------------
  // BUFFER / MEMORY METHODS

  private boolean buffersFit(int size){
    // Buffers are reused when there is one per band and each holds at least size bytes, so a
    // buffer set for 256x256 = 65536 pixels also serves a 100x100 request while 300x300
    // reallocates; buffers only grow.
    if(this.bandMemory == null){
      return false;
    }
    int n = this.info.bands;
    if(this.bandMemory.length != n){
      return false;
    }
    if(this.bufferSize < size){
      return false;
    }
    return true;
  }

  private void allocateBuffers(int bufferSize){
    this.bufferSize = bufferSize;

    int n = this.info.bands;
    Message.print("MrSIDReader", "Allocating " + n + " MrSID band buffers, size " + this.bufferSize);

    this.bandMemory = new Memory[n];
    for(int i = 0; i < n; i++){
      this.bandMemory[i] = new Memory(this.bufferSize);
    }
    this.bandPointers = new Pointer[n];
    for(int i = 0; i < n; i++){
      // A pointer to the start of each block; this array is what ltic_decode writes through.
      this.bandPointers[i] = this.bandMemory[i].share(0);
    }
    this.bandBuffers = new ByteBuffer[n];
    for(int i = 0; i < n; i++){
      // A ByteBuffer view over the same native memory, so decoded bytes are read without a copy.
      this.bandBuffers[i] = this.bandMemory[i].getByteBuffer(0, this.bufferSize);
    }
  }

  /**
   * Builds opaque ARGB pixels from the first three bands; any further band is ignored.
   */
  private static void unpackArgb(ByteBuffer[] bandBuffers, int bufferLength, int[] buffer){
    ByteBuffer r = bandBuffers[0];
    ByteBuffer g = bandBuffers[1];
    ByteBuffer b = bandBuffers[2];

    // get() advances the position, so each decode must start reading from 0.
    r.position(0);
    g.position(0);
    b.position(0);
    for(int i = 0; i < bufferLength; i++){
      // Masking turns the signed byte into 0 to 255; without it a byte such as 0xFF would
      // sign-extend and overwrite the alpha and other channels.
      int rr = 0x000000FF & r.get();
      int gg = 0x000000FF & g.get();
      int bb = 0x000000FF & b.get();
      int argb = 0xFF000000;
      // For r 0x12, g 0x34, b 0x56 the result is 0xFF123456.
      argb |= (rr << 16);
      argb |= (gg << 8);
      argb |= (bb);
      buffer[i] = argb;
    }
  }

  private static void unpackGray(ByteBuffer[] bandBuffers, int bufferLength, int[] buffer){
    ByteBuffer b = bandBuffers[0];
    b.position(0);
    for(int i = 0; i < bufferLength; i++){
      int bb = 0x000000FF & b.get();
      int argb = 0xFF000000;
      // The single band value is copied into red, green and blue; 0x80 gives 0xFF808080.
      argb |= (bb << 16);
      argb |= (bb << 8);
      argb |= (bb);
      buffer[i] = argb;
    }
  }

  // -------------------------------------------
  // NATIVE IMAGE READ METHODS TO SID ARGB BUFFER

  final void decodeInto(int level, double scale, int x, int y, int width, int height, int[] buffer) throws Exception {
    // Bounds are checked against the full-resolution width and height stored in info, before any
    // lock is taken.
    this.checkOpen();
    if(x < 0 || x >= this.info.width){
      throw new IllegalArgumentException("MrSIDReader : X " + x + " not in range (0," + this.info.width + ")");
    }
    if(y < 0 || y >= this.info.height){
      throw new IllegalArgumentException("MrSIDReader : Y " + y + " not in range (0," + this.info.height + ")");
    }
    if(width <= 0){
      throw new IllegalArgumentException("MrSIDReader : Invalid width " + width);
    }
    if(height <= 0){
      throw new IllegalArgumentException("MrSIDReader : Invalid height " + height);
    }
    if(x + width > this.info.width){
      throw new IllegalArgumentException("MrSIDReader : X+width " + (x+width) + " not in range (0," + this.info.width + ")");
    }
    if(y + height > this.info.height){
      throw new IllegalArgumentException("MrSIDReader : Y+height " + (y+height) + " not in range (0," + this.info.height + ")");
    }
    // The caller's array must hold at least one int per requested pixel.
    if(buffer.length < width * height){
      throw new IllegalArgumentException("MrSIDReader : Buffer too small " + buffer.length + " for " + width*height + " pixels");
    }
    if(level < 0 || level >= this.info.levels){
      throw new IllegalArgumentException("MrSIDReader : Illegal level " + level + " for " + this.info.levels + " levels");
    }
    // LOCK is taken before bufferLock in both decode methods, so the two locks are always nested
    // in the same order here.
    synchronized(MrSIDReader.LOCK){
      LTIC_API c = MrSIDReader.loadApi();
      if(c == null){
        throw new RuntimeException("MrSIDReader : Library is null");
      }
      int pxs = width * height;
      if(pxs <= 0){
        // Nothing to read.
        return;
      }
      int n = this.info.bands;
      if(n <= 0){
        throw new RuntimeException("MrSIDReader : Invalid number of bands: " + n);
      }

      synchronized(this.bufferLock){
        // Reuses the existing native buffers when they are large enough, avoiding a new allocation
        // for every tile.
        if(!this.buffersFit(pxs)){
          this.allocateBuffers(pxs);
        }
        // The decoded bands land in the native memory behind bandPointers and are read back
        // through bandBuffers.
        int i = c.ltic_decode(this.image, x, y, width, height, scale, this.bandPointers);
        if(LT_Status.isError(i)){
          throw new RuntimeException("MrSIDReader : Unable to read MrSID image '" + this.path + "' (" + LT_Status.describeStatus(i) + ")");
        }
        // Three or more bands are unpacked as RGB; fewer bands are unpacked as gray.
        if(n >= 3){
          MrSIDReader.unpackArgb(this.bandBuffers, pxs, buffer);
        }else{
          MrSIDReader.unpackGray(this.bandBuffers, pxs, buffer);
        }
      }
    }
  }


  // OPERATION TO COPY INTO RASTER

  private static void copyToRaster(ByteBuffer[] bandBuffers, int width, int height, ImageSampleRaster r){
    // Band bytes are read row by row in the same order the native decode filled them, one byte per
    // pixel per band.
    int n = bandBuffers.length;
    int m = r.getSampleModel().getSamplesPerPixel();
    // o is the number of extra raster samples per pixel; a 4-sample raster with 3 decoded bands
    // gives o = 1, so each pixel is written as 0xFF, r, g, b.
    int o = m - n;

    // Reset the position of all the buffers to the start.
    for(int i = 0; i < bandBuffers.length; i++){
      bandBuffers[i].position(0);
    }

    // Samples beyond the decoded bands come first and are filled with 0xFF.
    RasterCursor c = r.createCursor();
    for(int y = 0; y < height; y++){
      // Each row starts at column 0 and next() steps along it, so the raster is filled in the same
      // row-major order as the bytes.
      c.setPosition(0, y);
      for(int x = 0; x < width; x++){
        int p = 0;
        for(int band = 0; band < o; band++){
          r.setInt1(c, p++, 0xFF);
        }
        for(int band = 0; band < n; band++){
          r.setInt1(c, p++, bandBuffers[band].get() & 0xFF);
        }
        c.next();
      }
    }

  }


  /**
   * Performs the same bounds and level checks as decodeInto, but fills an arbitrary
   * ImageSampleRaster instead of an int[] of ARGB values.
   */
  final void decodeToRaster(int level, double scale, int x, int y, int width, int height, ImageSampleRaster r) throws Exception {
    if(x < 0 || x >= this.info.width){
      throw new IllegalArgumentException("MrSIDReader : X " + x + " not in range (0," + this.info.width + ")");
    }
    if(y < 0 || y >= this.info.height){
      throw new IllegalArgumentException("MrSIDReader : Y " + y + " not in range (0," + this.info.height + ")");
    }
    if(width <= 0){
      throw new IllegalArgumentException("MrSIDReader : Invalid width " + width);
    }
    if(height <= 0){
      throw new IllegalArgumentException("MrSIDReader : Invalid height " + height);
    }
    if(x + width > this.info.width){
      throw new IllegalArgumentException("MrSIDReader : X+width " + (x+width) + " not in range (0," + this.info.width + ")");
    }
    if(y + height > this.info.height){
      throw new IllegalArgumentException("MrSIDReader : Y+height " + (y+height) + " not in range (0," + this.info.height + ")");
    }
    if(level < 0 || level >= this.info.levels){
      throw new IllegalArgumentException("MrSIDReader : Illegal level " + level + " for " + this.info.levels + " levels");
    }
    // The raster needs at least one sample per decoded band, which keeps the extra-sample count in
    // copyToRaster from going negative.
    if(r.getSampleModel().getSamplesPerPixel() < this.info.bands){
      throw new IllegalArgumentException("MrSIDReader : Illegal raster band count "
        + r.getSampleModel().getSamplesPerPixel() + " for " + this.info.bands + " bands");
    }
    synchronized(MrSIDReader.LOCK){
      LTIC_API c = MrSIDReader.loadApi();
      if(c == null){
        throw new RuntimeException("MrSIDReader : Library is null");
      }
      int pxs = width * height;
      if(pxs <= 0){
        // Nothing to read.
        return;
      }
      int n = this.info.bands;
      if(n <= 0){
        throw new RuntimeException("MrSIDReader : Invalid number of bands: " + n);
      }

      synchronized(this.bufferLock){
        if(!this.buffersFit(pxs)){
          this.allocateBuffers(pxs);
        }
        int i = c.ltic_decode(this.image, x, y, width, height, scale, this.bandPointers);
        if(LT_Status.isError(i)){
          throw new RuntimeException("MrSIDReader : Unable to read MrSID image '" + this.path + "' (" + LT_Status.describeStatus(i) + ")");
        }

        // Copies while bufferLock is still held, so no other decode on this reader can overwrite
        // the band buffers before the copy finishes.
        MrSIDReader.copyToRaster(this.bandBuffers, width, height, r);
      }
    }
  }
}
