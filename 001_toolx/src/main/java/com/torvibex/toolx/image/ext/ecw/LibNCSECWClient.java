package com.torvibex.toolx.image.ext.ecw;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * The low level ECW library client interface.
 *
 * A File View is opened on a file, a window is set on it with
 * NCSSetFileView and the data of that window is then read line by line.
 */
@SuppressWarnings("unused")
interface LibNCSECWClient extends Library {
	/**
	 * Values of LibNCSFileInfo.eCellSizeUnits; 0 means the file carries no usable unit.
	 */
	int ECW_CELL_UNITS_INVALID          = 0; /* unspecified co-ordinates */
	int ECW_CELL_UNITS_METERS           = 1; /* projected coordinates are easting and northing (metres) */
	int ECW_CELL_UNITS_DEGREES          = 2; /* geographic coordinates are latitudes and longitudes (degrees) */
	int ECW_CELL_UNITS_FEET             = 3; /* coordinates in feet */
	int ECW_CELL_UNITS_UNKNOWN          = 4; /* unknown co-ordinate system */

	/* How much memory the decompressor can use (integer, in bytes) */
	int NCSCFG_CACHE_MAXMEM             = 2;

	/* How many files the decompressor can have open (integer) */
	int NCSCFG_CACHE_MAXOPEN		    = 3;

	/**
	 * Line read statuses. They reuse small numbers from LibNCSError's table (1 there is
	 * NCS_QUEUE_NODE_CREATE_FAILED), so the two kinds of code must not be mixed.
	 */
	int NCS_READ_OK                     = 0;    /* Read was successful */
	int NCS_READ_FAILED                 = 1;    /* Read failed */
	int NCS_READ_CANCELLED              = 2;    /* Read cancelled */

	/**
	 * Both references are filled by the call; the return is void, so no error code is available.
	 */
	void NCSGetLibVersion(IntByReference pMajor, IntByReference pMinor);

	/*
		Opens a file view on a file. pFileView is set to the view struct.
		The refresh callback is optional.
	 */
	int NCSOpenFileViewA(String szInputFilename, PointerByReference pFileView, LibNCSECWClient.RefreshCallback refreshCallback);

	/**
	 * Similar to the A version, but the input filename is given as wide
	 * characters.
	 */
	int NCSOpenFileViewW(char[] szInputFilename, PointerByReference pFileView, LibNCSECWClient.RefreshCallback refreshCallback);

	/** Close a file view. This is required to ensure the resources are freed. */
	int NCSCloseFileView(Pointer fileView);

	/**
	 * Get the info on the file of a file view (size, bands, cell size,
	 * datum, projection, ...).
	 */
	int NCSGetViewFileInfo(Pointer fileView, PointerByReference fileInfo);

	/** Get the setview info on a file view.  Used to describe the current view */
	int NCSGetViewInfo(Pointer fileView, PointerByReference fileViewInfo);

	/**
	 * Sets a window on the file view, so this will be the one that is decoded.

	 * @param fileView File view to set the window on.
	 * @param nBands Number of bands in band list.
	 * @param bandList List of bands to view.  The list should have nBands elements.
	 * @param TopX Top-left x co-ordinate of the view.
	 * @param LeftY Top-left y co-ordinate of the view.
	 * @param BottomX Bottom-right x co-ordinate of the view.
	 * @param RightY Bottom-right y co-ordinate of the view.
	 * @param nSizeX The width of the view.
	 * @param nSizeY The height of the view.
	 */
	int NCSSetFileView(Pointer fileView, int nBands, int bandList[],
					   int TopX, int LeftY, int BottomX, int RightY, int nSizeX,
					   int nSizeY);

	/**
	 * Reads a line of RGB data from the current file view.  The view must have
	 * been set previously using NCSSetFileView.
	 * @param fileView File view to read from.
	 * @param rgbLine The buffer in which to store the data.
	 */
	int NCSReadViewLineRGB(Pointer fileView, Pointer rgbLine);

	/**
	 * eProperty is one of the NCSCFG_ constants; dwValue is in bytes for NCSCFG_CACHE_MAXMEM and a
	 * count for NCSCFG_CACHE_MAXOPEN.
	 */
	int NCSSetConfig(int eProperty, int dwValue);

	/**
	 * The value is written through pdwValue, so the reference must match the property's type, e.g.
	 * IntByReference for the integer properties above.
	 */
	int NCSGetConfig(int eProperty, ByReference pdwValue);

	/**
	 * JNA frees the native stub once the Java callback object is garbage collected, so the caller
	 * must hold a strong reference while the view stays open.
	 */
	interface RefreshCallback extends Callback {
		int refreshCallback(Pointer callbackData);
	}

}
