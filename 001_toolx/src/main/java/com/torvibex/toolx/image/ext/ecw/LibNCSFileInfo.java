package com.torvibex.toolx.image.ext.ecw;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * JNA view of the native file info returned by NCSGetViewFileInfo. The native layout comes from
 * getFieldOrder and the Java field types (short is 2 bytes, byte is 1), so both must match the
 * native struct exactly.
 */
public class LibNCSFileInfo extends Structure {
	public int nSizeX;                                        // Ungeoreferenced, unrotated file width
	public int nSizeY;                                        // Ungeoreferenced, unrotated file height
	public short nBands;                                          // Number of bands in file
	public short nCompressionRate;                                // Hint of compression rate
	public int eCellSizeUnits;                                 // Cell Units enumeration
	public double fCellIncrementX;                                // Cell size in X
	public double fCellIncrementY;                                // Cell size in Y
	public double fOriginX;                                       // Origin in X
	public double fOriginY;                                       // Origin in Y
	/**
	 * JNA maps String fields to native char pointers and copies the text when read() runs.
	 */
	public String szDatum;      // Datum
	public String szProjection; // Projection
	public double fCWRotationDegrees;                             // Clockwise rotation in degrees
	public int eColorSpace;                                    // Color space
	public int eCellType;                                      // Data Type in band in Cell
	/**
	 * Kept as a raw pointer; nothing here reads the band records it points to.
	 */
	public Pointer/*<NCSFileBandInfo>*/ pBands;              // List of Band information for this file
	public byte nFormatVersion;                                   // File format version
	public byte nCellBitDepth;                                    // Original bit depth of the cells
	public String sCompressionDate;                               // Compression time/date
	public float fActualCompressionRate;                          // Actual compression rate, if known
	public Pointer/*<NCSFileMetaData>*/ pFileMetaData;       // Pointer to MetaData

	/**
	 * Overlays memory the library returned and copies all fields once. Later native changes are
	 * not seen unless read() is called again.
	 */
	LibNCSFileInfo(Pointer memory) {
		useMemory(memory);
		read();
	}

	/**
	 * Sets the order of fields in native memory; reordering this list shifts every offset after
	 * the change.
	 */
	protected List<String> getFieldOrder() {
		return Arrays.asList("nSizeX", "nSizeY", "nBands", "nCompressionRate", "eCellSizeUnits", "fCellIncrementX",
				"fCellIncrementY", "fOriginX", "fOriginY", "szDatum", "szProjection", "fCWRotationDegrees", "eColorSpace",
				"eCellType", "pBands", "nFormatVersion", "nCellBitDepth", "sCompressionDate", "fActualCompressionRate", "pFileMetaData");
	}
}
