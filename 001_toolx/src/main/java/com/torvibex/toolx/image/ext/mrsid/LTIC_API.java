/*
 * JNA binding to the native MrSID C API, used by MrSIDReader through Native.loadLibrary. An image
 * is opened into a native handle, queried for size, bands, magnification range and geo values,
 * decoded region by region into per-band buffers, and finally closed. Most calls return an int
 * status that LT_Status interprets, with 0 meaning success.
 */
package com.torvibex.toolx.image.ext.mrsid;

import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

interface LTIC_API extends Library {
  /**
   * Each by-reference argument is filled by the native side; MrSIDReader reads them only to log
   * the library version.
   */
  int ltic_getVersion(IntByReference maj, IntByReference min,
    IntByReference rev, IntByReference bld, PointerByReference buildDate);
  int ltic_getMrSIDGeneration(String filename, IntByReference majGen,
    IntByReference minGen);

  /**
   * On success the native handle is written into p; that handle is the lt argument of every later
   * call until ltic_closeImage.
   */
  int ltic_openMrSIDImageFile(PointerByReference p, String str);
  int ltic_openJP2ImageFile(PointerByReference p, String str);
  int ltic_openNITFImageFile(PointerByReference p, String str);
  int ltic_closeImage(Pointer lt);

  int ltic_getWidth(Pointer lt);
  int ltic_getHeight(Pointer lt);
  int ltic_getDimsAtMag(Pointer lt, double d, IntByReference w, IntByReference h);
  int ltic_getColorSpace(Pointer lt);
  short ltic_getNumBands (Pointer lt);
  int ltic_getDataType (Pointer lt);
  double ltic_getMinMagnification (Pointer lt);
  double ltic_getMaxMagnification (Pointer lt);

  byte ltic_isMrSIDLocked(Pointer lt);
  int ltic_setMrSIDPassword(Pointer lt, String p);

  double ltic_getGeoXOrigin(Pointer lt);
  double ltic_getGeoYOrigin(Pointer lt);
  double ltic_getGeoXResolution(Pointer lt);
  double ltic_getGeoYResolution(Pointer lt);
  double ltic_getGeoXRotation(Pointer lt);
  double ltic_getGeoYRotation(Pointer lt);

  /**
   * The buffer array holds one native pointer per band; MrSIDReader sizes each at width*height
   * bytes and reads back one byte per pixel.
   */
  int ltic_decode(Pointer lt, double x, double y, double w, double h, double scale, Pointer[] buffer);

  int ltic_getNumMetadataRecords(Pointer lt);
  int ltic_getMetadataRecord(Pointer lt, int index, PointerByReference pName, Pointer getName, IntByReference nLd, Pointer[] pData, Pointer[] pPtr2);

  public static final int LT_STS_CAPI_BASE = 52000;
  public static final int LT_STS_CAPI_BadParam = 52001;
  public static final int LT_STS_CAPI_MAX = 52099;
}
