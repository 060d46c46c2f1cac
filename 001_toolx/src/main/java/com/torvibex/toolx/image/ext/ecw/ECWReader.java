/*
 * Reads ECW and JPEG 2000 rasters through the native ECW C-API library, loaded once through JNA
 * and configured with a bounded cache size. Opening a reader checks the file, fetches a native
 * view and copies its size, bands and georeference into an ECWInfo, which marks the reader as
 * open. ECWImage objects built by getImage call readRGB or readARGB, which set a view window on
 * the native handle and pull decoded lines into caller buffers. Native view handles are shared
 * through a static list of at most about 256 entries, reused per reader and evicted oldest-first
 * when unused. All native access runs under one static lock.
 */
package com.torvibex.toolx.image.ext.ecw;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.ImageFormat;
import com.torvibex.tool.image.ImageInfo;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.StandardModels;
import com.torvibex.tool.itemio.RandomItemInput;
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
import java.util.ArrayList;

/**
 * <p>
 * This reader uses a Java native connection to the ECW C-API
 * library through Java Native Access (JNA) to read ECW and
 * JPEG 2000 images.
 * </p><p>
 * The reader can retrieve arbitrary regions of an image at a
 * requested pixel size as 3-band 8-bit RGB data.
 * </p>
 */

public final class ECWReader
implements I_ImageReader {



    /**
     * Format descriptors returned by getFormats, created once in the static initializer.
     */
    private static ImageFormat ecwFormat;
    private static ImageFormat jp2Format;
    /**
     * Single global lock held around library loading and every native view operation, so setting a
     * view and reading its lines never interleave between threads.
     */
    private static final Object lock = new Object();
    /**
     * Library proxy, or null when loading failed; only meaningful once libraryLoaded is true.
     */
    private static LibNCSECWClient nativeLibrary;
    /**
     * Set after the first load attempt whether or not it succeeded, so a failed load is never
     * retried.
     */
    private static boolean libraryLoaded;
    /**
     * Per-thread native buffer that receives one decoded line; each thread keeps its own so
     * concurrent readers do not share native memory.
     */
    private static ThreadLocal<Memory> lineBuffer;
    /**
     * Cache of open native views, one entry per reader, ordered from least to most recently
     * acquired; eviction scans from the front.
     */
    private static final ArrayList<OpenFile> openFiles;

    /**
     * Path or ecwp: URL of the open image; null after close().
     */
    private String path;
    /**
     * Metadata read at open time; non-null only while the reader is open, which checkOpen relies
     * on.
     */
    private ECWInfo info;



    static {
        // Both formats are constant descriptors; getFormats hands out these same instances.
        ecwFormat = new ImageFormat("Enhanced Compression Wavelet",
                                    "ecw", true, true, true);
        jp2Format = new ImageFormat("JPEG 2000",
                                    "jp2", true, true, true);
        nativeLibrary = null;
        libraryLoaded = false;
        lineBuffer = new ThreadLocal<Memory>();
        // The initial capacity matches the eviction threshold in acquireView, which keeps the list
        // at about 256 entries.
        openFiles = new ArrayList<OpenFile>(256);
    }



    /**
     * Loads and configures the native library on the first call and returns the cached result on
     * later calls, null if loading failed. It takes no lock itself; the callers shown here hold
     * ECWReader.lock, which keeps the one-time load from running twice.
     */
    private static LibNCSECWClient loadLibrary() {
        File file;
        IntByReference major;
        IntByReference minor;
        String path;
        String canonicalPath;
        int result;
        int size;
        int bytes;

        // USE PREVIOUSLY LOADED LIBRARY IF ANY
        if (ECWReader.libraryLoaded) { return nativeLibrary; }

        // TRIES TO LOAD IT FOR THE FIRST TIME EVER
        if (nativeLibrary == null) {
        // The library file name comes from the "ecw.c_api.library" setting and is resolved to a
        // file through Library.findLibrary.
        path = Settings.get("ecw.c_api.library", "NCSEcw.dll");
        file = Library.findLibrary(path);

        // Both checked exceptions and UnsatisfiedLinkError are caught so a missing or incompatible
        // library leaves nativeLibrary null instead of breaking the caller.
        if (file != null && file.exists()) try {
            canonicalPath = file.getCanonicalPath();
            Message.print("ECWReader", "Loading the native ECW " +
                                        "C-API library '" + canonicalPath + "'");
            // synchronizedLibrary wraps the proxy so each native call is serialized on the library
            // object as well.
            nativeLibrary = (LibNCSECWClient) Native.synchronizedLibrary(
                             Native.loadLibrary(canonicalPath,
                             LibNCSECWClient.class));
        } catch (Exception exception) {
            Message.printError("ECWReader", exception,
                                "Exception while loading ECW library");
        } catch (UnsatisfiedLinkError error) {
            Message.printError("ECWReader", error,
                                "Error while loading ECW library");
        }

        // FAILED TO LOAD THE LIBRARY
        if (nativeLibrary == null) {
            Message.printError("ECWReader", "Unable to load the " +
                                "native ECW C-API library " +
                                "'" + path + "'");
        } else {
            major = new IntByReference(0);
            minor = new IntByReference(0);
            // The version is only logged; nothing here depends on it.
            nativeLibrary.NCSGetLibVersion(major, minor);
            Message.print("ECWReader", "Library version is " +
                                        major.getValue() + "." +
                                        minor.getValue());
            // SETS THE MAXIMUM CACHE SIZING MEMORY IN MB
            size = Numbers.getInteger(Settings.get(
                                        "ecw.cache.maxmem"), 0);

            // The cache size in MB is clamped to 200..1000; an unset or unparsable setting that
            // yields 0 becomes 200, giving 200*1024*1024 = 209715200 bytes. The upper bound keeps
            // the int product under Integer.MAX_VALUE (1000 MB = 1048576000 bytes).
            if (size < 200) { size = 200; }
            if (size > 1000) { size = 1000; }
            bytes = size * 1024 * 1024;
            // CONFIG ITEM 2 IS THE MAXIMUM CACHE SIZE IN BYTES
            result = nativeLibrary.NCSSetConfig(LibNCSECWClient.NCSCFG_CACHE_MAXMEM, bytes);
            Message.print("ECWReader", "Set ECW max cache size to " + size +
                                        "MB (error:" + result + "," +
                                        LibNCSError.nameOf(result) + ")");

            // CONFIRMS THAT THE NEW CACHE SIZE IS AS DESIRED
            minor = new IntByReference(0);
            // Reads the value back into a fresh reference so the check below compares what the
            // library actually stored.
            result = nativeLibrary.NCSGetConfig(LibNCSECWClient.NCSCFG_CACHE_MAXMEM, minor);

            if (result != 0) {
                Message.print("ECWReader", "Error " + result +
                                        " (" + LibNCSError.nameOf(result) +
                                        ") while getting ECW max cache size");
            }

            // A mismatch is only reported; loading still counts as successful.
            if (minor.getValue() != bytes) {
                Message.printError("ECWReader", "Cache size should be " +
                                        bytes + ", not " +
                                        minor.getValue());
            } else {
                Message.print("ECWReader", "Cache size has been validated");
            }

        }
        }

        // Reached on both success and failure, so the load is attempted at most once per class.
        ECWReader.libraryLoaded = true;
        return nativeLibrary;
    }



    /**
      * By accessing this method, it is possible to detect if the
      * native ECW C-API library could successfully be loaded or not.
     */

    public static boolean isAvailable() {
        // Takes the global lock so this call cannot race another thread's first load.
        synchronized (lock) {
            return loadLibrary() != null;
        }
    }



    public final String getDescription()
    { return "[ECW Reader to '" + this.path + "']"; }



    /**
      * Returns the ECW and JPEG 2000 formats if the ECW library is
      * available, otherwise no format.
     */

    @Override
    public final ImageFormat[] getFormats() {
        // Without the library no format is advertised, so the read manager never offers ECW or
        // JPEG 2000 files to this reader.
        if (!isAvailable()) { return new ImageFormat[0]; }
        return new ImageFormat[] { ECWReader.ecwFormat, ECWReader.jp2Format };
    }



    /**
     * Opens a native view on the path under the global lock; returns null only when the library is
     * absent, and throws on a native error code or a null handle.
     */
    private static Pointer openView(String path) throws Exception {
        LibNCSECWClient library;
        PointerByReference ref;
        Pointer result;
        int error;

        synchronized (ECWReader.lock) {
        if ((library = ECWReader.loadLibrary()) == null) { return null; }
        ref = new PointerByReference();
        // A non-zero return code is a library error, turned into a description for the exception
        // text.
        if ((error = library.NCSOpenFileViewA(path, ref, null)) != 0)
        { throw new RuntimeException("ECWReader : Unable to open ECW image" +
                    " '" + path + "' (" + LibNCSError.describe(error) + ")"); }
        result = ref.getValue();
        if (result == null) { throw new RuntimeException("ECWReader : " +
                              "Failed to open ECW image '" + path + "'"); }
        Message.print("ECWReader", "Opened ECW image '" + path + "'");
        return result;
        }
    }



    /**
     * Closes a native view; any exception is logged rather than thrown so callers such as close()
     * and eviction can keep cleaning up their list entries.
     */
    private static void closeView(String path, Pointer pointer) {
        LibNCSECWClient library;

        try {
        synchronized (ECWReader.lock) {
        if ((library = ECWReader.loadLibrary()) == null) { return; }
        library.NCSCloseFileView(pointer);
        Message.print("ECWReader", "Closed ECW image '" + path + "'");
        }
        } catch (Exception exception) {
            Message.printError("ECWReader", exception,
                                "Error while closing ECW image");
        }
    }



    /**
     * Copies the native file-info structure into an ECWInfo, mapping the fields by position into
     * its constructor. Throws if the library is missing, the call fails or the info pointer is
     * null.
     */
    private static ECWInfo readInfo(String path, Pointer pointer)
                                    throws Exception {
        LibNCSECWClient library;
        PointerByReference ref;
        Pointer result;
        LibNCSFileInfo txt;
        int error;

        synchronized (ECWReader.lock) {
        if ((library = ECWReader.loadLibrary()) == null)
        { throw new RuntimeException("ECWReader : Library is null"); }
        ref = new PointerByReference();
        if ((error = library.NCSGetViewFileInfo(pointer, ref)) != 0)
        { throw new RuntimeException("ECWReader : Unable to " +
                        "get ECW file info '" + path + "' (" +
                        LibNCSError.describe(error) + ")"); }
        result = ref.getValue();
        if (result == null)
        { throw new RuntimeException("ECWReader : No " +
                                        "ECW file info '" + path + "'"); }
        // The structure is read from native memory at the returned address, so it must be copied
        // before the view is closed.
        txt = new LibNCSFileInfo(result);
        return new ECWInfo(txt.nSizeX, txt.nSizeY,
                            txt.nBands, txt.nCompressionRate,
                            txt.eCellSizeUnits,
                            txt.fCellIncrementX, txt.fCellIncrementY,
                            txt.fOriginX, txt.fOriginY,
                            txt.szDatum, txt.szProjection);
        }
    }



    /**
      * <p>
      * Opens the first (and unique) image/raster of the ECW image
      * file '<i>path</i>'. URLs can also be used (e.g. ecwp://...).
      * </p>
     */

    @Override
    public final void open(String path) throws Exception {
        // Opening resets any previous state, registers a cached view for this reader and reads the
        // image metadata; the view is released but kept in the cache for later reads.
        Pointer pointer;

        // Only local files are checked for existence; ecwp: URLs go straight to the library.
        if (!path.toLowerCase().startsWith("ecwp:")) {
            if (!(new File(path)).exists())
            { throw new FileNotFoundException("ECWReader : " +
                                "File not found '" + path + "'"); }
        }

        // Existence is checked before availability, so a missing file reports
        // FileNotFoundException even when the library is absent.
        if (!isAvailable())
        { throw new FileNotFoundException("ECWReader : ECW reading" +
                                " not available '" + path + "'"); }

        // close() clears path and info, so path must be assigned after it; acquireView uses
        // reader.path to open the view.
        this.close();
        this.path = path;
        pointer = ECWReader.acquireView(this);
        this.info = null;

        // If readInfo throws, info stays null and the reader counts as not open, while the finally
        // block still marks the view unused so it can be evicted.
        try {
        if (this.info == null) {
            this.info = ECWReader.readInfo(this.path, pointer);
            Message.print("ECWReader", "Image size " +
                            "(" + this.info.sizeX + "," + this.info.sizeY + ")");
            Message.print("ECWReader", "Band count " + this.info.bandCount +
                                    ", compression rate " + this.info.compressionRate);
            Message.print("ECWReader", "Cell size unit " + this.info.cellSizeUnits +
                                        ", datum '" + this.info.datum + "'" +
                                        ", projection '" + this.info.projection + "'");
            Message.print("ECWReader", "Origin " +
                            "(" + this.info.originX + "," + this.info.originY + ")");
            Message.print("ECWReader", "Size " +
                            "(" + this.info.cellIncrementX + "," + this.info.cellIncrementY + ")");
        }
        } finally {
        // Releasing leaves the native handle cached under this reader rather than closing it.
        ECWReader.releaseView(this, pointer);
        }
    }



    /**
      * <p>
      * Opens an ECW image reader from the file behind '<i>input</i>'.
      * Inputs that are not backed by a file cannot be read.
      * </p>
     */

    @Override
    public final void open(RandomItemInput input) throws Exception {
        String name;

        // hasFile yields the backing file name or null; stream-only inputs are rejected because
        // the native API opens by path.
        if ((name = input.hasFile()) == null)
        { throw new RuntimeException("ECWReader : Cannot read ECW from " +
                                            "a non-file input"); }
        // Delegates to open(String), so the same existence and availability checks apply.
        this.open(name);
    }



    /**
      * <p>
      * Closes this reader (ends access to the image file).
      * </p>
     */

    @Override
    public final void close() throws Exception {
        // Removes and closes this reader's cached view, if any, then clears the open state;
        // calling it on a reader that was never opened only resets the fields.
        OpenFile instance;

        // Takes the global lock before the list lock, the same order as acquireView.
        synchronized (ECWReader.lock) {
        synchronized (ECWReader.openFiles) {
            // Each reader has at most one entry, so the loop stops at the first match.
            for (int i = ECWReader.openFiles.size() - 1; i >= 0; i--) {
                instance = ECWReader.openFiles.get(i);
                if (instance.reader == this) {
                    ECWReader.openFiles.remove(i);
                    Message.print("ECWReader", "Closing ECW file handle '" +
                        instance.reader.path + "' (" + ECWReader.openFiles
                        .size() + " still open)");
                    ECWReader.closeView(instance.reader.path, instance
                                                        .pointer);
                    // Clears the entry's references so a stale OpenFile no longer points at the
                    // reader or the closed handle.
                    instance.reader = null;
                    instance.pointer = null;
                    instance.inUse = false;
                    break;
                }
            }
        }
        }

        this.path = null;
        this.info = null;
    }



    /**
     * A non-null info is the open marker because it is set only after readInfo succeeds in open().
     */
    private void checkOpen() throws RuntimeException {
        if (this.info == null)
        { throw new RuntimeException("ECWReader : " +
                        "This reader is not open"); }
    }



    /**
      * <p>
      * Returns the number of images contained in the opened ECW file,
      * which is always 1.
      * </p>
     */

    @Override
    public final int getImageCount() throws Exception {
        // An ECW file holds exactly one raster, so the count is constant once open.
        this.checkOpen();
        return 1;
    }



    /**
      * <p>
      * Returns information and methods capable of handling the raw data
      * of ECW images and/or extracting georeference information. The
      * cell size unit of an ECW can be 'METERS', 'DEGREES', 'FEET' or
      * <code>null</code>.
      * </p>
     */

    @Override
    public final ImageInfo getImageInfo(int i) throws Exception {
        // Builds the metadata for the single raster; the image index is not consulted.
        AffineTransform world;
        AffineTransform pixel;
        String unit;
        String datum;
        String projection;

        this.checkOpen();
        // Missing datum or projection strings are treated as "RAW" for the test below only.
        if ((datum = this.info.datum) == null) { datum = "RAW"; }
        if ((projection = this.info.projection) == null) { projection = "RAW"; }

        // A raw file is one with no datum, no projection, unit cell increments and a zero origin;
        // it gets no world or pixel transforms.
        if (datum.equals("RAW") && projection.equals("RAW") &&
                    this.info.cellIncrementX == 1 && this.info.cellIncrementY == 1 &&
                    this.info.originX == 0 && this.info.originY == 0) {
            Message.print("ECWReader", "The (raw) ECW file has "
                                        + "no georeference information");
            world = null;
            pixel = null;
        } else {
            // The world transform maps pixel (col,row) to (originX + col*cellIncrementX, originY +
            // row*cellIncrementY); e.g. origin (500000,4000000) with increments (10,-10) maps
            // pixel (2,3) to (500020,3999970).
            world = new AffineTransform(this.info.cellIncrementX, 0, 0,
                                        this.info.cellIncrementY,
                                        this.info.originX,
                                        this.info.originY);
            // The pixel transform is the inverse, mapping world coordinates back to pixels;
            // createInverse throws if an increment is zero.
            pixel = world.createInverse();
        }

        // Unknown unit codes leave the unit null.
        unit = null;

        if (this.info.cellSizeUnits == LibNCSECWClient.ECW_CELL_UNITS_METERS)
        { unit = "METERS"; }
        else if (this.info.cellSizeUnits == LibNCSECWClient.ECW_CELL_UNITS_DEGREES)
        { unit = "DEGREES"; }
        else if (this.info.cellSizeUnits == LibNCSECWClient.ECW_CELL_UNITS_FEET)
        { unit = "FEET"; }

        // The original datum and projection fields are passed, so null values reach ImageInfo
        // instead of "RAW".
        return new ImageInfo(0,
                this.info.sizeX,
                this.info.sizeY,
                new double[0],
                StandardModels.SM_3BAND_8BIT,
                StandardModels.CM_RGB,
                this.info.projection,
                this.info.datum,
                unit, world, pixel, null);
    }



    /**
      * <p>
      * Returns a readable image handle of the specified image of this ECW image.
      * </p>
     */

    @Override
    public final StandardImage getImage(int i) throws Exception {
        this.checkOpen();
        // The full frame at zoom 1, covering sizeX by sizeY pixels from the origin.
        return this.getImage(i, 0, 0, this.info.sizeX, this.info.sizeY, null);
    }



    /**
      * <p>
      * Returns an image source from a bounding box defined in this image
      * (numbers are always in image pixel coordinates). <i>zoom</i> represents
      * the final image size compared to the original frame and cannot exceed 1.
      * </p>
     */

    @Override
    public final StandardImage getImage(int i, int x, int y, int w, int h,
                                        MDouble zoom) throws Exception {
        // A null zoom means full resolution; ECWImage rejects values above 1.
        this.checkOpen();
        if (zoom == null) { zoom = new MDouble(1.0); }
        // The image keeps references to this reader and its info, so it can only read while this
        // reader remains open.
        return new ECWImage(this, this.info, x, y, w, h, zoom.get());
    }



    /**
     * Returns this thread's native line buffer, allocating it on first use and replacing it only
     * when a larger size is needed. For example, a 1000-pixel line needs 3000 bytes; a later
     * 500-pixel read reuses the same 3000-byte block.
     */
    private static Memory getLineBuffer(int size) {
        Memory result;

        if ((result = ECWReader.lineBuffer.get()) == null) {
            result = new Memory(size);
            Message.print("ECWReader", "Allocating new line buffer " + size);
            ECWReader.lineBuffer.set(result);
        } else if (result.size() < size) {
            result = new Memory(size);
            Message.print("ECWReader", "Allocating bigger line buffer " + size);
            ECWReader.lineBuffer.set(result);
        }

        return result;
    }



    /**
     * Optionally blocks until every block of the current view is in the library cache, controlled
     * by the "ecw.wait.for.view" setting, which is off unless set to "true".
     */
    private static void waitForView(LibNCSECWClient library, Pointer pointer)
                                    throws Exception {
        LibNCSSetViewInfo info;
        PointerByReference reference;
        Pointer value;
        int error;
        int count;
        int counted;
        int waiting;

        if (!Settings.get("ecw.wait.for.view", "false")
            .equalsIgnoreCase("true"))
        { return; }

        // GETS THE CURRENT SETTINGS OF THE SPECIFIED VIEW
        reference = new PointerByReference();
        // The view-info structure is mapped once; its fields are re-read from native memory on
        // each pass.
        if ((error = library.NCSGetViewInfo(pointer, reference)) != 0)
        { throw new RuntimeException("ECWReader : Error while getting view" +
                                        " info (" +
                                        LibNCSError.describe(error) + ")"); }
        value = reference.getValue();
        info = new LibNCSSetViewInfo(value);
        counted = 0;

        // WAITS FOR UP TO A MINUTE (240x 250 milli-seconds) FOR
        // THE VIEW TO APPEAR ENTIRELY IN THE ECW CLIENT CACHE
        for (;;) {
            // readField refreshes one field from native memory; without it the Java copy would
            // keep the values from construction and the loop would never see progress.
            info.readField("nBlocksInView");
            count = info.nBlocksInView;
            info.readField("nBlocksAvailable");
            // Stops as soon as the available block count reaches the total in view.
            if ((waiting = info.nBlocksAvailable) >= count) { break; }
        // An interrupt restores the thread's interrupt flag and ends the wait, so reading
        // continues with whatever is cached.
        try { Thread.sleep(250); } catch (InterruptedException exception) { Thread.currentThread().interrupt(); break; }
            // counted is incremented after each sleep and the loop exits when it passes 240, so
            // the wait lasts at most about 241 * 250 ms, roughly one minute.
            if (++counted > 240) { break; }
        }

        // The logged seconds are counted/4 with integer division, so 7 polls report 1 second.
        if (counted > 0) { Message.print("ECWReader", "Waited " +
                                        (counted / 4) + " seconds to load" +
                                        " ECW view"); }
    }



    /**
     * Reads h decoded lines of w pixels each and packs them row-major into buffer as opaque ARGB
     * ints, starting at index 0.
     */
    private void readLinesARGB(LibNCSECWClient library, Pointer pointer, int w,
                        int h, int[] buffer) throws Exception {
        byte[] bytes;
        Memory memory;
        int size;
        int error;
        int ii;
        int jj;
        int c;
        int r;
        int g;
        int b;

        // The native call delivers 3 bytes (R,G,B) per pixel, so a line is 3*w bytes.
        size = 3 * w;
        memory = ECWReader.getLineBuffer(size);
        // A Java copy of the line is needed because Memory cannot be indexed as a byte array
        // directly.
        bytes = new byte[size];
        jj = 0;

        for (int i = 0; i < h; i++) {
            // Each call returns the next line of the view set by NCSSetFileView, so lines come in
            // top-down order and the view must be set first.
            if ((error = library.NCSReadViewLineRGB(pointer, memory)) != LibNCSECWClient.NCS_READ_OK)
            { throw new RuntimeException("ECWReader : Error while reading" +
                            " line '" + this.path + "' (" +
                            LibNCSError.describe(error) + ")"); }
            memory.read(0, bytes, 0, size);
            ii = 0;

            for (int j = 0; j < w; j++) {
                // BYTES CONTAIN SIGNED NUMBERS, NEEDS CONVERSION
                r = ((int) bytes[ii++]) & 0xFF;
                // Masking with 0xFF turns a signed byte such as -128 into 128.
                g = ((int) bytes[ii++]) & 0xFF;
                b = ((int) bytes[ii++]) & 0xFF;
                // Alpha is always 0xFF; for R,G,B = 128,16,255 the pixel is 0xFF8010FF.
                c = (0xFF << 24) | (r << 16) | (g << 8) | b;
                buffer[jj++] = c;
            }

        }

    }



    /**
     * Entry point for ECWImage.grabARGB; the global lock keeps the view setup and the line reads
     * for this handle in one uninterrupted sequence.
     */
    final void readARGB(int x, int y, int width, int height,
                        int size_w, int size_h, int[] buffer)
                        throws Exception
    { synchronized (ECWReader.lock) { this.readARGB_Do(x, y, width, height,
                                                size_w, size_h, buffer); } }



    /**
     * Reads the source rectangle (x,y,width,height) scaled down to size_w by size_h pixels into
     * buffer as ARGB. All bounds are validated before any native call, so an invalid request
     * leaves the view untouched.
     */
    private void readARGB_Do(int x, int y, int width, int height,
                    int size_w, int size_h, int[] buffer)
                    throws Exception {
        LibNCSECWClient library;
        Pointer pointer;
        int[] bands;
        int bandNumber;
        int error;

        // The origin must lie inside the image: for sizeX = 1000, x may range over 0..999.
        if (x < 0 || x >= this.info.sizeX) { throw
        new IllegalArgumentException("ECWReader : X " + x + " not in range" +
                                                " (0," + this.info.sizeX + ")"); }
        if (y < 0 || y >= this.info.sizeY) { throw
        new IllegalArgumentException("ECWReader : Y " + y + " not in range" +
                                                " (0," + this.info.sizeY + ")"); }
        if (width <= 0)
        { throw new IllegalArgumentException("ECWReader : " +
                                "Invalid width "+ width); }
        if (height <= 0)
        { throw new IllegalArgumentException("ECWReader : " +
                                "Invalid height " + height); }
        // The far edge may reach but not pass the image edge: with sizeX = 1000, x = 900 and width
        // = 200 gives 1100 and is rejected.
        if (x + width > this.info.sizeX)
        { throw new IllegalArgumentException("ECWReader : X+width " +
                                (x + width) + " not in range (0," +
                                this.info.sizeX + ")"); }
        if (y + height > this.info.sizeY)
        { throw new IllegalArgumentException("ECWReader : Y+height " +
                                (y + height) + " not in range (0," +
                                this.info.sizeY + ")"); }
        // The target may not exceed the source size because the view only reduces resolution,
        // matching ECWImage's zoom of at most 1.
        if (size_w > width)
        { throw new IllegalArgumentException("ECWReader : Target width " +
                                size_w + " cannot exceed read width " +
                                width); }
        if (size_h > height)
        { throw new IllegalArgumentException("ECWReader : Target height " +
                                size_h + " cannot exceed read height " +
                                height); }
        // ARGB needs one int per target pixel; a 100x50 target needs at least 5000 ints.
        if (buffer.length < size_w * size_h)
        { throw new IllegalArgumentException("ECWReader : " +
                        "Buffer too small " + buffer.length +
                        " for " + (size_w * size_h) + " pixels"); }

        if ((library = ECWReader.loadLibrary()) == null)
        { throw new RuntimeException("ECWReader : Library is null"); }
        // The finally block below releases the view even when setting or reading it fails.
        pointer = ECWReader.acquireView(this);
        try {

        // Every band in the file is requested, numbered 0..bandCount-1.
        bands = new int[bandNumber = this.info.bandCount];

        for (int i = 0; i < bandNumber; i++)
        { bands[i] = i; }

        // The native view takes inclusive corner coordinates, hence the -1: x = 10, width = 100
        // covers columns 10..109. The last two arguments set the output size the library resamples
        // to.
        if ((error = library.NCSSetFileView(pointer, bandNumber, bands,
                            x, y, x + width - 1, y + height - 1,
                            size_w, size_h)) != 0)
        { throw new RuntimeException("ECWReader : Unable to set ECW file view '" +
                                this.path + "' (" + LibNCSError.describe(error) + ")"); }

        // Must follow NCSSetFileView and precede the line reads, since it waits on the view just
        // set.
        ECWReader.waitForView(library, pointer);
        this.readLinesARGB(library, pointer, size_w, size_h, buffer);
        } finally {
        ECWReader.releaseView(this, pointer);
        }
    }



    /**
     * Copies h decoded lines of 3*w bytes each straight into buffer, row i starting at byte i*3*w;
     * with w = 4, row 2 starts at byte 24.
     */
    private void readLinesRGB(LibNCSECWClient library, Pointer pointer,
                        int w, int h, byte[] buffer) throws Exception {
        Memory memory;
        int size;
        int error;

        size = 3 * w;
        memory = ECWReader.getLineBuffer(size);

        for (int i = 0; i < h; i++) {
            if ((error = library.NCSReadViewLineRGB(pointer, memory)) != LibNCSECWClient.NCS_READ_OK)
            { throw new RuntimeException("ECWReader : Error while reading" +
                            " line '" + this.path + "' (" +
                            LibNCSError.describe(error) + ")"); }
            // No per-pixel conversion is needed because the native RGB layout already matches the
            // 3-band 8-bit interleaved raster.
            memory.read(0, buffer, i * size, size);
        }

    }



    /**
     * Entry point for ECWImage.grab; the global lock keeps the view setup and line reads for this
     * handle from interleaving with other reads.
     */
    final void readRGB(int x, int y, int width, int height,
                        int size_w, int size_h, byte[] buffer)
                        throws Exception
    { synchronized (ECWReader.lock) { this.readRGB_Do(x, y, width, height,
                                                size_w, size_h, buffer); } }



    /**
     * Same validation and view setup as readARGB_Do, but fills an interleaved RGB byte buffer
     * instead of packed ints.
     */
    private void readRGB_Do(int x, int y, int width, int height,
                    int size_w, int size_h, byte[] buffer)
                    throws Exception {
        LibNCSECWClient library;
        Pointer pointer;
        int[] bands;
        int bandNumber;
        int error;

        if (x < 0 || x >= this.info.sizeX) { throw
        new IllegalArgumentException("ECWReader : X " + x + " not in range" +
                                                " (0," + this.info.sizeX + ")"); }
        if (y < 0 || y >= this.info.sizeY) { throw
        new IllegalArgumentException("ECWReader : Y " + y + " not in range" +
                                                " (0," + this.info.sizeY + ")"); }
        if (width <= 0)
        { throw new IllegalArgumentException("ECWReader : " +
                                "Invalid width "+ width); }
        if (height <= 0)
        { throw new IllegalArgumentException("ECWReader : " +
                                "Invalid height " + height); }
        if (x + width > this.info.sizeX)
        { throw new IllegalArgumentException("ECWReader : X+width " +
                                (x + width) + " not in range (0," +
                                this.info.sizeX + ")"); }
        if (y + height > this.info.sizeY)
        { throw new IllegalArgumentException("ECWReader : Y+height " +
                                (y + height) + " not in range (0," +
                                this.info.sizeY + ")"); }
        if (size_w > width)
        { throw new IllegalArgumentException("ECWReader : Target width " +
                                size_w + " cannot exceed read width " +
                                width); }
        if (size_h > height)
        { throw new IllegalArgumentException("ECWReader : Target height " +
                                size_h + " cannot exceed read height " +
                                height); }
        // RGB needs three bytes per target pixel; a 100x50 target needs 15000 bytes.
        if (buffer.length < 3 * size_w * size_h)
        { throw new IllegalArgumentException("ECWReader : Byte buffer too " +
                        "small " + buffer.length + " for " +
                        (size_w * size_h) + " pixels"); }

        if ((library = ECWReader.loadLibrary()) == null)
        { throw new RuntimeException("ECWReader : Library is null"); }
        pointer = ECWReader.acquireView(this);
        try {

        bands = new int[bandNumber = this.info.bandCount];

        for (int i = 0; i < bandNumber; i++)
        { bands[i] = i; }

        // Inclusive corners again: the window ends at x+width-1 and y+height-1.
        if ((error = library.NCSSetFileView(pointer, bandNumber, bands,
                            x, y, x + width - 1, y + height - 1,
                            size_w, size_h)) != 0)
        { throw new RuntimeException("ECWReader : Unable to set ECW file view '" +
                                this.path + "' (" + LibNCSError.describe(error) + ")"); }

        ECWReader.waitForView(library, pointer);
        this.readLinesRGB(library, pointer, size_w, size_h, buffer);
        } finally {
        ECWReader.releaseView(this, pointer);
        }
    }



    /**
     * Returns the native view for a reader, reusing its cached entry or opening a new one, and
     * marks it in use so eviction skips it. Callers must pair each call with releaseView.
     */
    private static Pointer acquireView(ECWReader reader) throws Exception {
        OpenFile instance;
        Pointer result;
        int index;

        synchronized (ECWReader.lock) {
        synchronized (ECWReader.openFiles) {
            // Scanning from the end finds recently used entries first.
            for (int i = ECWReader.openFiles.size() - 1; i >= 0; i--) {
                instance = ECWReader.openFiles.get(i);
                if (instance.reader == reader) {
                    // Moving the entry to the end keeps the list ordered by last use, so eviction
                    // from the front closes the least recently acquired views.
                    if (i < ECWReader.openFiles.size() - 1) {
                        ECWReader.openFiles.remove(i);
                        ECWReader.openFiles.add(instance);
                    }

                    instance.inUse = true;
                    return instance.pointer;
                }
            }

            // CLOSES UNUSED HANDLES WHILE TOO MANY FILES ARE OPEN
            while (ECWReader.openFiles.size() > 255) {
                index = -1;
                for (int i = 0; i < ECWReader.openFiles.size(); i++) {
                    instance = ECWReader.openFiles.get(i);
                    if (!instance.inUse) {
                        index = i;
                        break;
                    }
                }

                // When every entry is in use nothing can be evicted, so a warning is printed and
                // the list grows beyond the limit.
                if (index < 0) {
                    Message.printWarning("ECWReader", ECWReader.openFiles.size() +
                        " ECW files are open and in use, crash possible");
                    break;
                } else {
                    instance = ECWReader.openFiles.remove(index);
                    Message.print("ECWReader", "Closing ECW file handle '" +
                        instance.reader.path + "'");
                    // closeView logs and swallows its own errors, so eviction continues even if
                    // the native close fails.
                    ECWReader.closeView(instance.reader.path, instance.pointer);
                    instance.reader = null;
                    instance.pointer = null;
                }
            }

            Message.print("ECWReader", "Opening ECW file handle '" + reader.path +
                "' (" + ((1 + ECWReader.openFiles.size()) + " open)"));
            // If openView throws, no entry is added; if it returns null because the library is
            // missing, the null pointer is stored.
            result = ECWReader.openView(reader.path);
            instance = new OpenFile(reader, result);
            instance.inUse = true;
            ECWReader.openFiles.add(instance);
            return instance.pointer;
        }
        }
    }



    /**
     * Marks the reader's cached view as no longer in use, leaving the native handle open for
     * reuse. Only the list lock is taken, not the global lock.
     */
    private static void releaseView(ECWReader reader, Pointer view)
                                    throws Exception {
        OpenFile instance;

        synchronized (ECWReader.openFiles) {
            // Each reader has at most one entry, so the first match is the only one.
            for (int i = ECWReader.openFiles.size() - 1; i >= 0; i--) {
                instance = ECWReader.openFiles.get(i);
                if (instance.reader == reader) {
                    instance.inUse = false;
                    return;
                }
            }

            // When no entry exists for the reader, the view is recorded as a new unused entry so
            // eviction or close() can still close it later.
            instance = new OpenFile(reader, view);
            instance.inUse = false;
            ECWReader.openFiles.add(instance);
        }
    }



    /**
     * One cached native view: the reader that owns it, the native handle, and whether a read
     * currently holds it, which protects it from eviction.
     */
    static final class OpenFile {

        private ECWReader reader;
        private Pointer pointer;
        private boolean inUse;

        private OpenFile(ECWReader reader_, Pointer pointer_) {
            this.reader = reader_;
            this.pointer = pointer_;
        }

    }

}
