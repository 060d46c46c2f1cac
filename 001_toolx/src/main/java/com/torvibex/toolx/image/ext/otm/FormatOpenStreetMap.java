/*
 * Serves OpenStreetMap-style tiles from a generated 256-pixel pyramid spread across several
 * servers. Georeference and spatial bounds are derived from the last level in the list, in
 * spherical Mercator metres centred on the origin. Tile and info URLs follow the server/level/x/y
 * path layout, with a server picked at random per call.
 */
package com.torvibex.toolx.image.ext.otm;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.datakey.DataKey;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public final class FormatOpenStreetMap extends TileFormat
{
	static public final String NAME = "OpenStreetMap";

	private int levelCount;
	private ArrayList<TileLevel> levels;
	/**
	 * Base URLs to which "/level/x/y" paths are appended.
	 */
	private String[] serverUrls;

	//========================================================================
	// Constructor
	//========================================================================

	/** Constructor */
	public FormatOpenStreetMap(int levelCount, String[] serverUrls, DataKey dataKey)
	{
		this.levelCount = levelCount;
		this.serverUrls = serverUrls;
		this.levels = TileLevel.generatePyramidLevels(256, this.levelCount);
	}

	//========================================================================
	// Configuration
	//========================================================================

	/**
	 * Returns an array of the configuration definitions for the OpenStreetMap format.
	 */
	static public OTMConfigDefinition[] getConfigDefinitions()
	{
		// This format has no configurable entries, so the array is empty.
		ArrayList<OTMConfigDefinition> defs = new ArrayList<OTMConfigDefinition>();
		return defs.toArray( new OTMConfigDefinition[0] );
	}

	/**
	 * Returns an array of the config values for this tile format.
	 */
	static public String[] getDefinitions(ArrayList< OTMConfigDefinition > defs)
	{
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
		double earthRadius = this.getEarthRadius();
		// The last level supplies the pixel grid, so the transform is in that level's pixel units.
		TileLevel level = this.levels.get( this.levels.size() - 1 );
		int matrixWidth = level.getImageSizeX();
		int matrixHeight = level.getImageSizeY();
		// E.g. a 1024-pixel-wide level gives 40,075,016.7 / 1024 ≈ 39,135.8 metres per pixel.
		double pixelSize = earthRadius * (2*Math.PI) / matrixWidth;
		// Convert the i-j to map coordinates.
		return new AffineTransform( pixelSize,0, 0,-pixelSize, -0.5*matrixWidth*pixelSize, 0.5*matrixHeight*pixelSize );
	}

	@Override
	public Rectangle2D getSpatialBounds()
	{
		double earthRadius = this.getEarthRadius();
		TileLevel level = this.levels.get( this.levels.size() - 1 );
		int matrixWidth = level.getImageSizeX();
		int matrixHeight = level.getImageSizeY();
		double pixelSize = earthRadius * (2*Math.PI) / matrixWidth;
		// The rectangle starts at the lower-left corner and spans the full circumference in x,
		// about ±20,037,508 m around the origin.
		return new Rectangle2D.Double( -0.5*matrixWidth*pixelSize, -0.5*matrixHeight*pixelSize, matrixWidth*pixelSize, matrixHeight*pixelSize );
	}

	@Override
	public double getEarthRadius()
	{
		return 6378137.0; // WGS84 Major axis.
	}

	@Override
	public String getTileURL(int tileIndexX, int tileIndexY, TileLevel level)
	{
		int levelInt = Integer.parseInt( level.getIdentifier() );
		// A random server per request spreads load across the list.
		int serverIndex = Numbers.nextRandomInt( this.serverUrls.length );
		return this.serverUrls[serverIndex] + "/" + levelInt + "/" + tileIndexX + "/" + tileIndexY + ".png";
	}

	@Override
	public String getTileInfoURL(int tileIndexX, int tileIndexY, TileLevel level)
	{
		int levelInt = Integer.parseInt( level.getIdentifier() );
		int serverIndex = Numbers.nextRandomInt( this.serverUrls.length );
		// Same path as the tile URL but with an .info extension.
		return this.serverUrls[serverIndex] + "/" + levelInt + "/" + tileIndexX + "/" + tileIndexY + ".info";
	}
}
