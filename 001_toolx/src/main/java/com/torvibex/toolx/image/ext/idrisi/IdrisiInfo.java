package com.torvibex.toolx.image.ext.idrisi;

import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Properties;

/**
 * The IdrisiInfo class represents the .RDC header file for an Idrisi
 * file. Besides reading and writing the header file, it stores the properties
 * as a property list.
 *
 */
final class IdrisiInfo
{
// GENERIC INFO

static String		fileFormat	= "file format";
/**
 * Keys must match, case-sensitively, the trimmed text before the first ':' of a header line, as
 * readHeader stores it.
 */
static String		fileTitle	= "file title";
static String		dataType	= "data type";
static String		fileType	= "file type";
static String		columns		= "columns";
static String		rows		= "rows";
static String		refSystem	= "ref. system";
static String		refUnits	= "ref. units";
static String		unitDist	= "unit dist.";
static String		minX		= "min. X";
static String		maxX		= "max. X";
static String		minY		= "min. Y";
static String		maxY		= "max. Y";
static String		posnError	= "pos'n error";
static String		resolution	= "resolution";
static String		minValue	= "min. value";
static String		maxValue	= "max. value";
static String		displayMin	= "display min";
static String		displayMax	= "display max";
static String		valueUnits	= "value units";
static String		valueError	= "value error";
static String		flagValue	= "flag value";
static String		flagDefn	= "flag def'n";
static String		legendCats	= "legend cats";

// VECTOR INFO

private static String	comment		= "comment";
static String		lineage		= "lineage";
private static String	completeness	= "completeness";
private static String	consistency	= "consistency";

// The keys in the order of output.

private static String[] headerKeys =
{
	// THE ORDER IS SIGNIFICANT (generic then vector)

	fileFormat,
	fileTitle,
	dataType,
	fileType,
	columns,
	rows,
	refSystem,
	refUnits,
	unitDist,
	minX,
	maxX,
	minY,
	maxY,
	posnError,
	resolution,
	minValue,
	maxValue,
	displayMin,
	displayMax,
	valueUnits,
	valueError,
	flagValue,
	flagDefn,
	legendCats,

	// ABOVE ARE GENERIC INFO
	// BELOW ARE VECTOR RELATED

	comment,
	lineage,
	completeness,
	consistency
};

// The header properties

private Properties properties;

/**
 * Create (using a prefilled property list) an Indrisi header info object.
 *
 * @param properties prefilled property list.
 */
IdrisiInfo(Properties properties)
{
	// Keeps the given list itself, so later changes by the caller show up here.
	this.properties = properties;
}

/**
 * get a property (as a string).
 *
 * @param key the key of the property to fetch.
 * @param defaultValue default value.
 *
 * @return the property value as a String or the default value if the key was
 *         missing.
 */
final String getString(String key, String defaultValue)
{
	return properties.getProperty(key, defaultValue);
}

/**
 * get a property (as a int).
 *
 * @param key the key of the property to fetch.
 * @param defaultValue default value.
 *
 * @return the property value (or the default value if the key was
 *         missing) parsed as an int.
 */
final int getInt(String key, String defaultValue)
{
	// The default goes through the same parse; a non-integer value or default throws
	// NumberFormatException.
	return Integer.parseInt(properties.getProperty(key, defaultValue));
}

/**
 * get a property (as a double).
 *
 * @param key the key of the property to fetch.
 * @param defaultValue default value.
 *
 * @return the property value (or the default value if the key was
 *         missing) parsed as a double.
 */
final double getDouble(String key, String defaultValue)
{
	// A non-numeric value or default throws NumberFormatException.
	return Double.parseDouble(properties.getProperty(key, defaultValue));
}

/**
 * read the header file from a header file name.
 *
 * @param headerName the name of the Idrisi header file (normally .RDC).
 * @return the read IdrisiInfo class.
 * @exception Exception
 *                thrown if an error occurs.
 */
static final IdrisiInfo readHeader(String headerName)
	throws Exception
{
	Properties properties = new Properties();
	Message.print("IdrisiInfo", "Reading Idrisi properties '" +
		      headerName + "'");

	BufferedReader source =
		new BufferedReader(
			new InputStreamReader(FileSystem.openInputStream(
						      headerName)));

	String line;
	while( (line = source.readLine()) != null)
	{
		// Only truly empty lines are skipped; a line of spaces has no ':' and is logged below.
		if(line.length() == 0)
			continue;

		int n;
		// Splits at the first ':' only, so the value may hold more colons, e.g. "file title : a:b"
		// gives value "a:b".
		if( (n = line.indexOf(":")) < 0)
		{
			Message.print("IdrisiInfo", "Idrisi header line '" +
				      line + "' does not have the ':' separator");
			continue;
		}

		String key   = line.substring(0, n).trim();
		String value = line.substring(n + 1).trim();

		String old;
		// A repeated key is joined with a space, e.g. "comment : first" then "comment : second"
		// gives "first second".
		if( (old = properties.getProperty(key)) != null)
		    value = old + " " + value;

		Message.print("IdrisiInfo", "Adding property '" +
			      key + "' : '" + value + "'");
		properties.setProperty(key, value);
	}

	source.close();
	return new IdrisiInfo(properties);
}

/**
 * write the header file using an IdrisiInfo object.
 *
 * @param headerName the name of the Idrisi header file (normally .RDC).
 * @param info the IdrisiInfo class to write out.
 * @exception Exception
 *                thrown if an error occurs.
 */
static void writeHeader(String headerName, IdrisiInfo info)
	throws Exception
{
	BufferedWriter dest =
		new BufferedWriter(
			new OutputStreamWriter(FileSystem.openOutputStream(
						       headerName)));

	// Write out in the order of headerKeys

	for(int n = 0; n < headerKeys.length; n++)
	{
		// Keys not in headerKeys are never written, and the written order is this fixed one, not
		// the read order.
		String key = headerKeys[n];

		String value = info.properties.getProperty(key);
		if(value != null)
		{
			dest.write(key);
			// Pads so ':' falls in column 13, e.g. "rows" gets 8 spaces; a key of 12 or more
			// characters gets none since L is zero or negative.
			int L = 12 - key.length();

			// pad the key to 12 characters

			for(int j = 0; j < L; j++)
				dest.write(32); // ' ';

			dest.write(58); // ':'
			dest.write(32); //' ';
			dest.write(value);
			dest.newLine();
		}
	}

	dest.close();
}

}
