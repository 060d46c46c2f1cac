package com.torvibex.toolx.image.ext.ecw;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * JNA view of the current window state returned by NCSGetViewInfo. Field order and types must
 * match the native struct.
 */
public class LibNCSSetViewInfo extends Structure {
	public Pointer pClientData;         // Client data
	public int nBands;                    // Number of bands in View
	public Pointer pBandList;             // Current Active band numbers in View
	public int nTopX;                     // Current last requested Top Left X location
	public int nLeftY;                    // Current last requested Top Left Y location
	public int nBottomX;                  // Current last requested Bottom Right X location
	public int nRightY;                   // Current last requested Bottom Right Y location
	public int nSizeX;                    // Current last requested Width
	public int nSizeY;                    // Current last requested Height
	public int nBlocksInView;             // Current number of blocks in view
	public int nBlocksAvailable;          // Number of blocks available for the current view
	public int nBlocksAvailableAtSetView; // Number of blocks available for the current view at the time of the SetView
	public int nMissedBlocksDuringRead;   // Number of blocks that couldn't be read by decompressor while reading
	public double fTopX;                  // The top X of the view as a double
	public double fLeftY;                 // The left Y of the view as a double
	public double fBottomX;               // The bottom X of the view as a double
	public double fRightY;                // The right Y of the view as a double

	/**
	 * The fields are a snapshot taken here. The block counters need a new read() to show later
	 * values.
	 */
	LibNCSSetViewInfo(Pointer memory) {
		useMemory(memory);
		read();
	}

	/**
	 * Native field order; a wrong entry here misplaces every later field, including the doubles.
	 */
	protected List<String> getFieldOrder() {
		return Arrays.asList( "pClientData",
			"nBands", "pBandList", "nTopX", "nLeftY", "nBottomX", "nRightY", "nSizeX", "nSizeY",
			"nBlocksInView", "nBlocksAvailable", "nBlocksAvailableAtSetView",
			"nMissedBlocksDuringRead", "fTopX", "fLeftY", "fBottomX", "fRightY");
	}
}
