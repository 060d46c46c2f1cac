package com.torvibex.toolx.image.ext.pgf;

import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.ImageFormat;
import com.torvibex.tool.image.ImageInfo;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.StandardModels;
import com.torvibex.tool.image.raster.BitRaster;
import com.torvibex.tool.image.raster.ByteRaster;
import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.tool.library.JNAUtil;
import com.torvibex.tool.library.Library;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MDouble;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * A PGF reader using the C API to read the PGF file.
 */
public final class PGFReader implements I_ImageReader {
   /**
    * Library state is shared by all readers. It is read and changed only while holding lock.
    */
   private static ImageFormat imageFormat;
   private static final Object lock;
   private static PGFLibrary library;
   private static boolean libraryLoaded;
   static {
      imageFormat = new ImageFormat("PGF", "pgf", true, true, false);
      lock = new Object();
      library = null;
      libraryLoaded = false;
   }
   //
   /**
    * Load the DLL containing the implementation of this reader.
    * @return the library, or null if it could not be loaded.
    */
   private static PGFLibrary loadLibrary() {
      // Loads the library at most once. libraryLoaded is set even on failure, so a missing library
      // is searched for and reported only once. Callers hold lock.
      String        nm;
      File          fi;
      if (libraryLoaded) {
         return library;
      }
      if (library == null) {
         nm = "PGFCodec.dll";
         if (((fi = Library.findLibrary(nm)) != null) && fi.exists()) {
            Message.print("PGFReader", "Loading the native PGF library '" +
                                       fi.getPath() + "'");
            try {
               library = Native.loadLibrary(fi.getPath(), PGFLibrary.class);
               // The synchronized wrapper serializes single native calls. Whole open/read
               // sequences are additionally held under lock because handle, stream and image form
               // one session.
               library = (PGFLibrary)Native.synchronizedLibrary(library);
            } catch (UnsatisfiedLinkError ule) {
               // A link failure is treated the same as a library that is not found.
               library = null;
            }
         }
         if (library == null) {
            Message.printError("PGFReader", "Unable to load the native PGF " +
                                             "library '" + nm + "'");
         } else {
            Message.print("PGFReader", "Library version is '"+
                                       library.GetLibraryVersion()+"'");
         }
         libraryLoaded = true;
      }
      return library;
   }
   /**
    * Test to know if this library is available.
    * @return <i>true</i> iff available.
    */
   public static boolean isAvailable() {
      synchronized(lock) {
         return loadLibrary() != null;
      }
   }
   //
   private String fileName;
   /**
    * A null value means not open; checkOpen relies on this.
    */
   private PGFInfo info;
   /**
    * A per-level raster cache, filled only when ROI is not supported. It is dropped by open and
    * close.
    */
   private ImageSampleRaster[] levelRasters;
   /**
    * Create a new PGF reader.
    */
   public PGFReader() {
      super();
   }
   /**
    * Get the description of this reader.
    * @return the description.
    */
   public final String getDescription() {
      return "[PGF Reader to '" + fileName + "']";
   }
   /**
    * Get the list of supported formats for this reader.
    * <p>Remark: If the native library is not found, this cannot return a <i>PGF</i> format.</p>
    *
    * @return A list of supported, may be empty.
    */
   public final ImageFormat[] getFormats() {
      // Calling this triggers the library load. The PGF format is offered only if loading
      // succeeds.
      if (!isAvailable()) {
         return new ImageFormat[0];
      }
      return new ImageFormat[]{imageFormat};
   }
   /**
    * Open the reader on a file.
    * @param fn The file name.
    * @throws Exception If the operation failed.
    */
   public final void open(String fn) throws Exception {
      int           fh;
      Pointer fs;
      Pointer img;
      if (!new File(fn).exists()) {
         throw new FileNotFoundException("PGFReader : File not found '" + fn + "'");
      }
      if (!isAvailable()) {
         throw new FileNotFoundException("PGFReader : PGF reading not " +
                                         "available '" + fn + "'");
      }
      this.fileName = fn;
      this.info = null;
      this.levelRasters = null;
      if (info == null) {
         synchronized(lock) {
            library = loadLibrary();
            if (library == null) {
               throw new RuntimeException("PGFReader : Library is null");
            }
            // Only metadata is read here. The session is released below in reverse order, and each
            // region read opens the file again.
            fh = library.GetFileReadHandle(fileName);
            fs = library.CreateFileStream(fh);
            img = library.CreateImage();
            library.Image_Open(img, fs);
            info = new PGFInfo();
            info.width = library.Image_Width(img, 0);
            info.height = library.Image_Height(img, 0);
            // Native byte counts are widened to int here.
            info.levels = library.Image_Levels(img);
            info.bands = library.Image_Channels(img);
            info.roiSupported = library.Image_ROIisSupported(img);
            info.quality = library.Image_Quality(img);
            info.mode = library.Image_Mode(img);
            info.bitsPerPixel = library.Image_BPP(img);
            info.version = library.Image_Version(img);
            Message.print("PGFReader","Opened PGF image '"+fileName+
                          "' (version "+info.version+")");
            Message.print("PGFReader", "Image size is "+
                                       info.width+","+
                                       info.height+" ("+
                                       info.levels+" levels)");
            Message.print("PGFReader", "Number of bands is "+
                                       info.bands+" ("+
                                       info.bitsPerPixel+" bpp)");
            Message.print("PGFReader", "Image quality "+info.quality);
            Message.print("PGFReader", "Image mode "+info.mode);
            Message.print("PGFReader", "ROI support? "+info.roiSupported);
            info.initModels();
            library.DestroyImage(img);
            library.DestroyFileStream(fs);
            library.CloseFileHandle(fh);
         }
      }
   }
   /**
    * Open the reader on this input.
    * @param ri The input.
    * @throws Exception If the operation failed.
    */
   public final void open(RandomItemInput ri) throws Exception {
      String f;
      // Only file-backed inputs can be read, because the native codec opens files by name.
      f = ri.hasFile();
      if (f == null) {
         throw new RuntimeException("PGFReader : Cannot read PGF from a " +
                                    "non-file input");
      }
      open(f);
   }
   /**
    * Close this reader.
    * @throws Exception If the operation failed.
    */
   public final void close() throws Exception {
      // Only Java state is dropped. Native objects are already released at the end of each open
      // and read.
      fileName = null;
      info = null;
      levelRasters = null;
   }
   /**
    * Check if this is open.
    * @throws RuntimeException Not open.
    */
   private void checkOpen() throws RuntimeException {
      if (info == null) {
         throw new RuntimeException("PGFReader : This reader is not open");
      }
   }
   /**
    * Get the image count available in this reader.
    * @return the count.
    * @throws Exception If the operation failed.
    */
   public final int getImageCount() throws Exception {
      // A PGF file holds exactly one image.
      checkOpen();
      return 1;
   }
   /**
    * Get basic information for the image with the provided index.
    * @param index The image index.
    * @return the information.
    * @throws Exception If the operation failed.
    */
   public final ImageInfo getImageInfo(int index) throws Exception {
      ImageInfo  ii;
      double[] gz;
      double   gl;
      checkOpen();
      // Level i has zoom 1/2^i. For 3 levels the factors are 1, 0.5, 0.25.
      gz = new double[info.levels];
      gl = 1.0;
      for(int i=0;i<gz.length;i++) {
         gz[i] = gl;
         gl = gl * 0.5;
      }
      ii = new ImageInfo(0, info.width, info.height, gz, StandardModels.SM_3BAND_8BIT_BANK,
                         StandardModels.CM_RGB, null, null, null, null,
                         null, null);
      return ii;
   }
   /**
    * Get the image having the provided index.
    * @param index The image index.
    * @return The image.
    * @throws Exception If the operation failed.
    */
   public final StandardImage getImage(int index) throws Exception {
      checkOpen();
      return getImage(index, 0, 0, info.width, info.height, null);
   }
   /**
    * Get the image having the provided index and extents.
    * @param index The image index.
    * @param x The origin x.
    * @param y The origin y.
    * @param w The extent width.
    * @param h The extent height.
    * @param zf Initially the zoom factor, contains on output the actual factor.
    * @return The image.
    * @throws Exception If the operation failed.
    */
   public final StandardImage getImage(int index, int x, int y, int w, int h,
                                       MDouble zf)
   throws Exception {
      int      nl;
      checkOpen();
      // With a null factor, full resolution is requested and the chosen factor is not returned to
      // the caller.
      if (zf == null) {
         zf = new MDouble(1.0);
      }
      nl = ImageUtil.getLevelBestQuality(zf.get(), info.levels);
      // The caller's factor is replaced by the chosen level's factor: level 2 gives 0.25.
      zf.set(1.0/(1 << nl));
      return new PGFImage(this, info, nl, x, y, w, h);
   }
   /**
    * Read a region from a PGF file.
    * @param nlevel The level.
    * @param x The x-coordinate.
    * @param y The y-coordinate.
    * @param width The region width.
    * @param height The region height.
    * @return The resulting raster.
    * @throws Exception If the operation failed.
    */
   final ImageSampleRaster readRegion(int nlevel, int x, int y, int width,
                                      int height)
   throws Exception {
      Pointer        fs;
      Pointer        img;
      Memory         rgb;
      int            fh;
      int            pl;
      int            bw;
      byte[]      bb;
      checkOpen();
      // Bounds are checked against the full-resolution size, whichever level is requested.
      if ((x < 0) || (x >= info.width)) {
         throw new IllegalArgumentException("PGFReader : X "+x+
                                            " not in range (0,"+info.width+")");
      }
      if ((y < 0) || (y >= info.height)) {
         throw new IllegalArgumentException("PGFReader : Y "+y+
                                            " not in range (0,"+info.height+")");
      }
      if (width <= 0) {
         throw new IllegalArgumentException("PGFReader : Invalid width "+width);
      }
      if (height <= 0) {
         throw new IllegalArgumentException("PGFReader : Invalid height "+height);
      }
      if (x+width > info.width) {
         throw new IllegalArgumentException("PGFReader : X+width "+
                                            (x+width)+" not in range (0,"+info.width+")");
      }
      if (y+height > info.height) {
         throw new IllegalArgumentException("PGFReader : Y+height "+
                                            (y+height)+" not in range (0,"+info.height+")");
      }
      if ((nlevel < 0) || (nlevel >= info.levels)) {
         throw new IllegalArgumentException("PGFReader : Illegal level "+
                                            nlevel+" for "+info.levels+" levels");
      }
      Message.print("PGFReader", "Reading image part ("+x+","+y+","+
                                 width+","+height+") from level "+nlevel);
      // The whole native session runs under lock so no other reader interleaves calls on the
      // shared library.
      synchronized(lock) {
         library = loadLibrary();
         if (library == null) {
            throw new RuntimeException("PGFReader : The PGF library is not available");
         }
         fh = library.GetFileReadHandle(fileName);
         fs = library.CreateFileStream(fh);
         img = library.CreateImage();
         library.Image_Open(img, fs);
         bw = library.Image_Read(img, nlevel, x, y, width, height);
         if (bw != 0) {
            library.DestroyImage(img);
            library.DestroyFileStream(fs);
            library.CloseFileHandle(fh);
            throw new RuntimeException("PGFReader : Got error "+bw+
                                       " from the 'Image_Read' method");
         }
         // Bytes per line are rounded up to whole bytes. Width 10 gives 2 bytes at 1 bpp and 30
         // bytes at 24 bpp.
         pl = ((width*info.bitsPerPixel)+7)/8;
         rgb = new Memory(pl*height);
         bw = library.Image_GetBitmap(img, rgb, pl, info.bitsPerPixel, null);
         // The pixels are copied into a Java array before the native buffer is freed. The raster
         // keeps only that array.
         bb = rgb.getByteArray(0, pl*height);
         JNAUtil.free(rgb);
         library.DestroyImage(img);
         library.DestroyFileStream(fs);
         library.CloseFileHandle(fh);
         if (bw != 0) {
            throw new RuntimeException("PGFReader : Got error "+bw+
                                       " from the 'Image_GetBitmapRGB' method");
         }
         // Packed 1-bit data goes to BitRaster; every other depth goes to ByteRaster.
         if (info.bitsPerPixel == 1) {
            return new BitRaster(info.sampleModel, info.colorModel, width, height, bb);
         }
         return new ByteRaster(info.sampleModel, info.colorModel, width, height, bb);
      }
   }
   /**
    * Get the level raster.
    * @param nlevel The level.
    * @return the raster.
    * @throws Exception If the operation failed.
    */
   final ImageSampleRaster getLevelRaster(int nlevel) throws Exception {
      ImageSampleRaster sr;
      // The cache is created on first use, with one slot per level.
      if (levelRasters == null) {
         levelRasters = new ImageSampleRaster[info.levels];
      }
      sr = levelRasters[nlevel];
      if (sr != null) {
         return sr;
      }
      // Level size rounds up here, so width 1001 at level 2 reads 251 columns.
      sr = readRegion(nlevel, 0, 0, PGFInfo.ceilShift(info.width, nlevel),
                      PGFInfo.ceilShiftCopy(info.height, nlevel));
      levelRasters[nlevel] = sr;
      return sr;
   }
}
