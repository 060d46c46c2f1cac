package com.torvibex.toolx.image.ext.esri;

import com.torvibex.tool.Strings;
import com.torvibex.tool.io.FileSystem;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.util.Properties;

/**
 * <code>FLTInfo</code> stores the information of a FLT file header.
 */

final class FLTInfo {
	
	// Header keys

	/**
	 * key used to get the number of columns
	 */
	static String NCOLS_KEY = "ncols";
	
	/**
	 * key used to get the number of rows
	 */
	static String NROWS_KEY = "nrows";
	
	/**
	 * key used to get the X of the lower left center
	 */
	static String XLL_CENTER_KEY = "xllcenter";
	
	/**
	 * key used to get the Y of the lower left center
	 */
	static String YLL_CENTER_KEY = "yllcenter";
	
	/**
	 * key used to get the X of the lower left corner
	 */
	static String XLL_CORNER_KEY = "xllcorner";
	
	/**
	 * key used to get the Y of the lower left corner
	 */
	static String YLL_CORNER_KEY = "yllcorner";
	
	/**
	 * key used to get the cell size
	 */
	static String CELL_SIZE_KEY = "cellsize";
	
	/**
	 * key used to get the X dimension of a cell
	 */
	static String XDIM_KEY = "xdim";
	
	/**
	 * key used to get the Y dimension of a cell
	 */
	static String YDIM_KEY = "ydim";
	
	/**
	 * key used to get the no data value
	 */
	static String NODATA_VALUE_KEY = "nodata_value";

	/**
	 * the parameters written to the file header 
	 */
	private static String[] KEYS = {
			NCOLS_KEY, NROWS_KEY, XLL_CENTER_KEY, YLL_CENTER_KEY, XLL_CORNER_KEY, YLL_CORNER_KEY, 
			CELL_SIZE_KEY, NODATA_VALUE_KEY
	};

	// Instance variables

	/**
	 * parameters in lower case, property from file header.
	 */
	private Properties properties;

	// **************************************************************************************************
	// Constructor

	FLTInfo(Properties properties) { this.properties = properties; }

	// **************************************************************************************************
	// Instance methods

	final String getString(String key, String defaultValue) {
		// Keys must be lower case because load lower-cases all header keys.
		return properties.getProperty(key, defaultValue);
	}

	final int getInt(String key, String defaultValue) {
		// Throws NumberFormatException if the stored value, or the default when the key is absent,
		// is not an integer.
		return Integer.parseInt(properties.getProperty(key, defaultValue));
	}

	final double getDouble(String key, String defaultValue) {
		return Double.parseDouble(properties.getProperty(key, defaultValue));
	}

	// **************************************************************************************************
	// Static methods

	/**
	 * Loads a header file; keys are converted to lower case.
	 */

	final static FLTInfo load(String fileName) throws Exception {
		Properties properties = new Properties();

		BufferedInputStream is = new BufferedInputStream(FileSystem.openInputStream(fileName));
		// The "key value" lines written by save are read back here, since Properties accepts
		// whitespace as the key separator.
		try {
			properties.load(is);
		} finally {
			is.close();
		}

		// Header keys may use any case in the file; lookups use the lower-case constants.
		Properties loweredProperties = Strings.toLowerCaseKeys(properties);
		return new FLTInfo(loweredProperties);
	}

	/**
	 * Saves the known keys of a header as "key value" lines.
	 */

	static void save(String fileName, FLTInfo info) throws Exception {
		// The header is written as ISO-8859-1 text.
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
			FileSystem.openOutputStream(fileName), "ISO-8859-1"));
		try {
		// Only keys in KEYS are written, in that order. xdim and ydim are never saved, and absent
		// keys are skipped.
		for(int i = 0; i < KEYS.length; i++) {
			String key = KEYS[i];
			String value;
			if((value = info.properties.getProperty(key)) != null) {
				writer.write(key);
				writer.write(' ');
				writer.write(value);
				// Each line ends with CR LF.
				writer.write('\r');
				writer.write('\n');
			}
		}
		} finally {
			writer.close();
		}
	}

	// **************************************************************************************************
}
