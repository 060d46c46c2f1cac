/*
 * Builds tile URLs for an Oracle map server over a generated 256-pixel pyramid, and attaches HTTP
 * Basic credentials read from the DataKey to every request. The row index is flipped and the zoom
 * level shifted down by one before both are sent as query parameters.
 */
package com.torvibex.toolx.image.ext.otm;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.datakey.DataKey;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Tile map format for Oracle
 */
public final class FormatOracle extends TileFormat
{
	static public final String NAME = "Oracle";

	private int levelCount;
	private ArrayList<TileLevel> levels;
	private String baseUrl;
	/**
	 * Credentials sent in the Authorization header; both default to empty strings.
	 */
	private String username;
	private String password;

	//========================================================================
	// Constructor
	//========================================================================

	/** Constructor */
	FormatOracle(int levelCount, String baseUrl, DataKey dataKey)
	{
		this.levelCount = levelCount;
		this.baseUrl = baseUrl;
		this.username = dataKey.getChildValue( "username", "" );
		this.password = dataKey.getChildValue( "password", "" );
		this.levels = TileLevel.generatePyramidLevels(256, this.levelCount);
	}

	//========================================================================
	// Configuration
	//========================================================================

	/**
	 * Returns an array of the configuration definitions for the Oracle format.
	 */
	static public OTMConfigDefinition[] getConfigDefinitions()
	{
		ArrayList<OTMConfigDefinition> defs = new ArrayList<OTMConfigDefinition>();
		// Both entries default to an empty string.
		defs.add( new OTMConfigDefinition(
			"username",
			0,
			"User name",
			"The user name.",
			"",
			true)
		);
		defs.add( new OTMConfigDefinition(
			"password",
			0,
			"Password",
			"The password.",
			"",
			true)
		);
		return defs.toArray( new OTMConfigDefinition[0] );
	}

	/**
	 * Returns an array of the config values for this tile format.
	 */
	static public String[] getDefinitions(ArrayList< OTMConfigDefinition > defs)
	{
		ArrayList<String> configLines = new ArrayList<String>();
		// Copies each definition line as is.
		for ( int i = 0; i < defs.size(); i++ )
		{
			OTMConfigDefinition def = defs.get(i);
			if ( def.hasDefinition() )
				configLines.add( def.getDefinition() );
		}
		return configLines.toArray( new String[0] );
	}

	//==================================================================
	// Abstract TileFormat methods
	//==================================================================

	@Override
	public ArrayList<TileLevel> getLevels()
	{
		return this.levels;
	}

	@Override
	public AffineTransform getGeoReference()
	{
		// No fixed georeference is supplied for this format.
		return null;
	}

	@Override
	public double getEarthRadius()
	{
		return 6378137.0; // WGS84 Major axis.
	}

	@Override
	public String getTileURL(int tileIndexX, int tileIndexY, TileLevel level)
	{
		// A non-numeric identifier makes parseInt throw NumberFormatException.
		int levelInt = Integer.parseInt( level.getIdentifier() );
		// Rows per level are 2^level, and the row is counted from the other edge. E.g. level 3 has
		// 8 rows, so row 2 becomes 5, and zoomlevel is sent as 2.
		int levelCountY = 1 << levelInt;
		tileIndexY = levelCountY - 1 - tileIndexY;
		String tileUrl = this.baseUrl + "&mx=" + tileIndexX + "&my=" + tileIndexY + "&zoomlevel=" + (levelInt-1);
		return tileUrl;
	}

	@Override
	public void setRequestProperties(Properties requestProps, int tileIndexX, int tileIndexY, TileLevel level)
	{
		// Encodes "username:password" as UTF-8 then Base64 for HTTP Basic authentication; the tile
		// indices and level do not affect the header.
		requestProps.setProperty( "Authorization", "Basic " + Numbers.encodeBase64(Strings.stringToBytes(this.username + ":" + this.password,"UTF-8")) );
	}
}
