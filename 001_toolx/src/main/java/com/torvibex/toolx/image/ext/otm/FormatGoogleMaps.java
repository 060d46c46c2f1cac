/*
 * Serves Google-style tiles over a generated 256-pixel pyramid, optionally restricted to a level
 * range and a longitude-latitude box. When the box differs from the whole world, the constructor
 * projects its corners to spherical Mercator and stores inclusive tile-index limits on each level.
 * getTileURL then returns null for any level or tile outside those limits, and otherwise fills a
 * URL template or appends x, y and z query parameters.
 */
package com.torvibex.toolx.image.ext.otm;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.Transforms;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.MetaMappings;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * Tile map format for Google Maps
 */
public final class FormatGoogleMaps extends TileFormat
{
	static public final String NAME = "GoogleMaps";

	private int levelCount;
	private ArrayList<TileLevel> levels;
	private String baseUrl;
	/**
	 * Inclusive level range for which getTileURL returns URLs.
	 */
	private int levelMin;
	private int levelMax;
	/**
	 * Clip box in degrees; the whole-world defaults turn clipping off.
	 */
	private double lonMin;
	private double lonMax;
	private double latMin;
	private double latMax;

	//========================================================================
	// Constructor
	//========================================================================

	/** Constructor */
	FormatGoogleMaps(int levelCount, String baseUrl, DataKey dataKey)
	{
		this.levelCount = levelCount;
		this.baseUrl = baseUrl;
		this.levels = TileLevel.generatePyramidLevels(256, this.levelCount);
		// The second argument of each call is the default; LevelMax defaults to levelCount - 1,
		// the last generated level.
		this.levelMin = Numbers.getInteger( dataKey.getChildValue("LevelMin",null), 0 );
		this.levelMax = Numbers.getInteger( dataKey.getChildValue("LevelMax",null), this.levelCount - 1 );
		this.lonMin = Numbers.getDouble( dataKey.getChildValue("LonMin",null), -180.0 );
		this.lonMax = Numbers.getDouble( dataKey.getChildValue("LonMax",null), 180.0 );
		this.latMin = Numbers.getDouble( dataKey.getChildValue("LatMin",null), -90.0 );
		this.latMax = Numbers.getDouble( dataKey.getChildValue("LatMax",null), 90.0 );

		// Does the range limit the server OTM tiles?
		boolean clipRangeInvalid = ( (this.lonMin == -180.0) && (this.lonMax == 180.0) && (this.latMin == -90.0) && (this.latMax == 90.0) );
		// Level limits are only set when at least one bound differs from the whole world;
		// otherwise no limits are set here.
		if ( !clipRangeInvalid )
		{
			Message.print("FormatGoogleMaps","Setting OTM clip bounds");

			double earthRadius = this.getEarthRadius();
			// Convert latitude and longitude to spherical mercator x-y.
			double xMin = earthRadius * (Math.PI/180) * this.lonMin;
			double xMax = earthRadius * (Math.PI/180) * this.lonMax;
			// Mercator y is R·ln(tan(π/4 + φ/2)); e.g. latitude 45 gives about 0.8814·R, roughly
			// 5,621,521 m.
			double yMin = earthRadius * Math.log( Math.tan(Math.PI/4 + Math.PI/180 * this.latMin / 2) );
			double yMax = earthRadius * Math.log( Math.tan(Math.PI/4 + Math.PI/180 * this.latMax / 2) );

			for ( int i = 0; i < this.levels.size(); i++ )
			{
				TileLevel level = this.levels.get(i);
				// Width and height of the whole level in pixels, e.g. 4 × 256 = 1024.
				double matrixWidth = (double)level.getTileSizeX() * level.getTileCountX();
				double matrixHeight = (double)level.getTileSizeY() * level.getTileCountY();
				// Metres per pixel at the equator: the circumference divided by the level width;
				// 1024 pixels give about 39,135.8.
				double pixelSize = earthRadius * (2*Math.PI) / matrixWidth;

				// Convert the lat-lon to i-j.
				AffineTransform t = new AffineTransform( pixelSize,0, 0,-pixelSize, -0.5*matrixWidth*pixelSize, 0.5*matrixHeight*pixelSize );
				t = Transforms.createInverse( t );

				// Calculate the minimum tile index.
				Point2D.Double upperLeft = new Point2D.Double( xMin, yMax );
				t.transform( upperLeft, upperLeft );
				// The minimum and the limit both floor to the tile containing the point. E.g. pixel
				// x 650 with 256-pixel tiles gives floor(2.54) = 2.
				int tileIndexMinX = (int)Math.floor( upperLeft.x / level.getTileSizeX() );
				int tileIndexMinY = (int)Math.floor( upperLeft.y / level.getTileSizeY() );

				// Calculate the maximum tile index.
				Point2D.Double lowerRight = new Point2D.Double( xMax, yMin );
				t.transform( lowerRight, lowerRight );
				int tileIndexLimitX = (int)Math.floor( lowerRight.x / level.getTileSizeX() );
				int tileIndexLimitY = (int)Math.floor( lowerRight.y / level.getTileSizeY() );
				// Clamping keeps the limit no smaller than the minimum, so each axis keeps at
				// least one tile.
				if ( tileIndexLimitX < tileIndexMinX ) tileIndexLimitX = tileIndexMinX;
				if ( tileIndexLimitY < tileIndexMinY ) tileIndexLimitY = tileIndexMinY;

				// Limits are inclusive: getTileURL rejects only indices beyond them.
				level.setLimits( tileIndexMinX, tileIndexMinY, tileIndexLimitX, tileIndexLimitY );
				int tileCountX = tileIndexLimitX - tileIndexMinX + 1;
				int tileCountY = tileIndexLimitY - tileIndexMinY + 1;
				Message.print("FormatGoogleMaps","Level " + i + " tile clip (" + tileIndexMinX + "," + tileIndexMinY + ") size (" + tileCountX + "x" + tileCountY + ")" );
			}
		}
	}

	//========================================================================
	// Configuration
	//========================================================================

	/**
	 * Returns an array of the configuration definitions for the Google Maps format.
	 */
	static public OTMConfigDefinition[] getConfigDefinitions()
	{
		// Six optional bounds; the longitude and latitude defaults match the whole-world values
		// that disable clipping.
		ArrayList<OTMConfigDefinition> defs = new ArrayList<OTMConfigDefinition>();
		defs.add( new OTMConfigDefinition(
			"LevelMin",
			3,
			"Level Min.",
			"The level minimum (optional).",
			Integer.valueOf(0),
			true)
		);
		defs.add( new OTMConfigDefinition(
			"LevelMax",
			3,
			"Level Max.",
			"The level maximum (optional).",
			Integer.valueOf(0),
			true)
		);
		defs.add( new OTMConfigDefinition(
			"LonMin",
			3,
			"Lon Min.",
			"The longitude minimum (optional).",
			Double.valueOf(-180.0),
			true)
		);
		defs.add( new OTMConfigDefinition(
			"LonMax",
			3,
			"Lon Max.",
			"The longitude maximum (optional).",
			Double.valueOf(180.0),
			true)
		);
		defs.add( new OTMConfigDefinition(
			"LatMin",
			3,
			"Lat Min.",
			"The latitude minimum (optional).",
			Double.valueOf(-90.0),
			true)
		);
		defs.add( new OTMConfigDefinition(
			"LatMax",
			3,
			"Lat Max.",
			"The latitude maximum (optional).",
			Double.valueOf(90.0),
			true)
		);
		return defs.toArray( new OTMConfigDefinition[0] );
	}

	/**
	 * Returns an array of the config values for this tile format.
	 */
	static public String[] getDefinitions(ArrayList< OTMConfigDefinition > defs)
	{
		// Every definition that has a line is passed through; no entry is combined or renamed.
		ArrayList<String> configLines = new ArrayList<String>();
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
		// The level identifier must be numeric, or parseInt throws NumberFormatException.
		int levelInt = Integer.parseInt( level.getIdentifier() );
		// A null return marks a level or tile outside the configured range.
		if ( levelInt < this.levelMin ) return null;
		if ( levelInt > this.levelMax ) return null;

		if ( level.hasLimits() )
		{
			if ( tileIndexX < level.getLimitMinX() ) return null;
			if ( tileIndexX > level.getLimitMaxX() ) return null;
			if ( tileIndexY < level.getLimitMinY() ) return null;
			if ( tileIndexY > level.getLimitMaxY() ) return null;
		}

		String tileUrl;
		// A template with <Level> also has <TileX> and <TileY> replaced; otherwise query
		// parameters are appended, e.g. base "...?v=1", tile (3,7) at level 5 gives
		// "...?v=1&x=3&y=7&z=5".
		if ( Strings.indexOf(this.baseUrl,"<Level>") >= 0 )
		{
			tileUrl = this.baseUrl;
			tileUrl = MetaMappings.replace( tileUrl, "<Level>", levelInt + "" );
			tileUrl = MetaMappings.replace( tileUrl, "<TileX>", tileIndexX + "" );
			tileUrl = MetaMappings.replace( tileUrl, "<TileY>", tileIndexY + "" );
		}
		else
			// Use the default Google maps URL format.
			tileUrl = this.baseUrl + "&x=" + tileIndexX + "&y=" + tileIndexY + "&z=" + levelInt;

		return tileUrl;
	}
}
