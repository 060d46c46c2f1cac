/*
 * Describes a configurable tile source whose tile addresses come from URL templates. Instances are
 * built either directly from a level list or by create(), which reads tile size, levels and an
 * optional georeference from a DataKey and falls back to a generated pyramid. Every path that
 * installs a level list sorts it with TileLevelSorter afterwards. getTileURL picks one template at
 * random per call and fills in the tile column, row and level placeholders, plus inverted indices
 * and a quadkey when the level identifier is numeric.
 */
package com.torvibex.toolx.image.ext.otm;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.setting.MetaMappings;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;

public final class FormatGeneric extends TileFormat
{
	static public final String NAME = "Generic";
	private int levelCount;
	/**
	 * Pixel size of a square tile, parsed in create(); it is the default width and height for
	 * parsed levels.
	 */
	private int tileSize;
	/**
	 * Maps tile pixel coordinates to CRS coordinates; stays null unless create() finds a
	 * TileLevels child or setGeoReference is called.
	 */
	private AffineTransform geoReference;
	private String crs; // EPSG code e.g. "EPSG:26920" or "CRS:84"
	private Rectangle2D spatialBounds; // In the CRS.
	/**
	 * URL templates; each may carry placeholders such as <TileX>, <TileY>, <Level>, <TileXi>,
	 * <TileYi> and <QuadKey>.
	 */
	private ArrayList<String> tileUrls;
	private ArrayList<TileLevel> levels;

	//========================================================================
	// Constructor
	//========================================================================

	/** Constructor */
	public FormatGeneric(ArrayList<TileLevel> tileLevels)
	{
		// The caller's list is kept, not copied, so the sort below reorders it in place.
		this.levels = tileLevels;
		this.levelCount = 0;
		this.tileUrls = new ArrayList<String>();
		this.tileSize = 0;
		this.geoReference = null;
		this.crs = null;
		this.spatialBounds = null;

		this.sortLevels();
	}

	//========================================================================
	// Configuration
	//========================================================================

	/**
	 * Returns an array of the configuration definitions for the Generic TMS format.
	 */
	static public OTMConfigDefinition[] getConfigDefinitions()
	{
		// Defaults are a 256-pixel tile and a jpeg image; the Tiles entry has no default value.
		ArrayList<OTMConfigDefinition> defs = new ArrayList<OTMConfigDefinition>();
		defs.add( new OTMConfigDefinition(
			"TileSize",
			1,
			"Tile Size",
			"The tile size (optional).",
			Integer.valueOf(256),
			true)
		);
		defs.add( new OTMConfigDefinition(
			"ImageFormat",
			4,
			"Image",
			"The image type.",
			"jpeg",
			true)
		);
		defs.add( new OTMConfigDefinition(
			"Tiles",
			6,
			"Tiles",
			null,
			null,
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
		String mapUrl = null;
		String imageFormat = null;
		String[] tiles = null;
		// Map URL, image format and tiles are pulled out for the combined URL; any other entry
		// that has a definition line is passed through unchanged.
		for ( int i = 0; i < defs.size(); i++ )
		{
			OTMConfigDefinition def = defs.get(i);
			String name = def.getName();
			Object value = def.getValue();
			if ( Strings.equalsIgnoreCase(name,OTMFileReader.getNameConfigMapUrl()) )
				mapUrl = (String)value;
			else if ( Strings.equalsIgnoreCase(name,"ImageFormat") )
				imageFormat = (String)value;
			else if ( Strings.equalsIgnoreCase(name,"Tiles") )
				tiles = (String[])value;
			else if ( def.hasDefinition() )
				configLines.add( def.getDefinition() );
		}
		// Returns null, not a partial list, when any of the three is missing or the tiles array
		// does not hold exactly three parts.
		if ( (mapUrl == null) || (imageFormat == null) ||
			(tiles == null) || (tiles.length != 3) )
			return null;
		String tileUrl = mapUrl + "/" + tiles[0] + "/" + tiles[1] +
			"/" + tiles[2] + "." + imageFormat;
		// The joined URL is written under the map URL name as the last line.
		configLines.add( OTMFileReader.getNameConfigMapUrl() + "=" + tileUrl );
		return configLines.toArray( new String[0] );
	}

	//========================================================================
	// Constructor
	//========================================================================

	/** Create a new instance of this format from a set of definitions. */
	static FormatGeneric create(int levelCount, String[] tileUrls, DataKey dataKey)
	{
		FormatGeneric format = new FormatGeneric( new ArrayList<TileLevel>() );
		format.levelCount = levelCount;
		for ( String tileUrl : tileUrls )
			format.addTileURL(tileUrl);
		// Tile size defaults to 256; a non-numeric value makes parseInt throw
		// NumberFormatException.
		String tileSize = dataKey.getChildValue("TileSize","256");
		format.tileSize = Integer.parseInt(tileSize);
		// Without explicit TileLevels, a generated pyramid is used and the georeference stays
		// null.
		if ( (dataKey == null) || (dataKey.getChild("TileLevels") == null) )
			format.levels = TileLevel.generatePyramidLevels( format.tileSize, format.levelCount );
		else
		{
			format.levels = parseLevels( format.tileSize, dataKey.getChild("TileLevels") );
			DataKey dataKey2 = dataKey.getChild("GeoReference");
			// Missing matrix entries default to an identity scale with the y axis flipped (m11 =
			// -1), so pixel (10,20) maps to (10,-20).
			double m00 = dataKey2.getChildDoubleValue( "m00", 1.0 );
			double m10 = dataKey2.getChildDoubleValue( "m10", 0.0 );
			double m01 = dataKey2.getChildDoubleValue( "m01", 0.0 );
			double m11 = dataKey2.getChildDoubleValue( "m11", -1.0 );
			double m02 = dataKey2.getChildDoubleValue( "m02", 0.0 );
			double m12 = dataKey2.getChildDoubleValue( "m12", 0.0 );
			// Arguments follow AffineTransform's flat matrix order m00, m10, m01, m11, m02, m12.
			format.geoReference = new AffineTransform( m00,m10,m01,m11,m02,m12 );
		}
		// Sorting again is needed because levels was replaced after the constructor sorted the
		// empty list.
		format.sortLevels();
		return format;
	}

	//==================================================================
	// Process the levels.
	//==================================================================

	private static ArrayList<TileLevel> parseLevels(int tileSize, DataKey dataKey)
	{
		// Each TileLevel child becomes one TileLevel, keyed by the child's own value.
		ArrayList<TileLevel> tileLevels = new ArrayList<TileLevel>();
		DataKey[] dks = dataKey.getChildren( "TileLevel" );
		for ( DataKey dk : dks )
		{
			String identifier = dk.getValue();
			double zoomLevel = dk.getChildDoubleValue( "ZoomLevel", 0.0 );
			// Zoom must lie in (0, 1]; its default of 0.0 means a level without ZoomLevel throws.
			if ( (zoomLevel <= 0.0) || (zoomLevel > 1.0) )
				throw new RuntimeException("Invalid zoom level : " + zoomLevel);
			// Tile width and height fall back to the format-wide tile size.
			int tileSizeX = dk.getChildIntValue( "TileWidth", tileSize );
			int tileSizeY = dk.getChildIntValue( "TileHeight", tileSize );
			// Matrix size defaults to 0, which the check below rejects, so both entries are
			// required.
			int tileCountX = dk.getChildIntValue( "MatrixWidth", 0 );
			int tileCountY = dk.getChildIntValue( "MatrixHeight", 0 );
			DataKey dk2 = dk.getChild( "TopLeftCorner" );
			Point2D.Double topLeft = new Point2D.Double(0.0,0.0);
			String[] parts;
			// The corner text is split on spaces or tabs; fewer than two parts keeps (0,0). E.g.
			// "500000 6000000" gives (500000, 6000000).
			if ( (dk2 != null) && ((parts = Strings.split(dk2.getValue()," \t")).length > 1) )
				topLeft = new Point2D.Double( Double.parseDouble(parts[0]), Double.parseDouble(parts[1]) );

			if ( (tileCountX == 0) || (tileCountY == 0) )
				throw new RuntimeException("Invalid matrix width or height.");

			if ( (zoomLevel <= 0.0) || (zoomLevel > 1.0) )
				throw new RuntimeException("Invalid zoom level : " + zoomLevel);

			TileLevel tileLevel = new TileLevel( identifier, topLeft,
				tileSizeX, tileSizeY, tileCountX, tileCountY, zoomLevel );
			tileLevels.add( tileLevel );
		}

		return tileLevels;
	}

	/** Sort the levels. */
	private void sortLevels()
	{
		Collections.sort( this.levels, new TileLevelSorter() );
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
		return this.geoReference;
	}

	/** Set the geo reference. */
	public void setGeoReference(AffineTransform transform)
	{
		this.geoReference = transform;
	}

	public void addTileURL(String tileURL)
	{
		// Null URLs are ignored so they can never be chosen by getTileURL.
		if ( tileURL == null ) return;
		tileUrls.add(tileURL);
	}

	@Override
	public String getCRS()
	{
		return this.crs;
	}

	/** Set the CRS. */
	public void setCRS(String crs)
	{
		this.crs = crs;
	}

	@Override
	public Rectangle2D getSpatialBounds()
	{
		return this.spatialBounds;
	}

	/** Set the spatial bounds. */
	public void setSpatialBounds(Rectangle2D bounds)
	{
		this.spatialBounds = bounds;
	}

	@Override
	public double getEarthRadius()
	{
		return 6378137.0; // WGS84 Major axis.
	}

	@Override
	public String getTileURL(int tileIndexX, int tileIndexY, TileLevel level)
	{
		// If no tile image URLs configured then do not bother to create a URL.
		if ( this.tileUrls.size() == 0 )
			throw new RuntimeException("Unable to return Tile URL when no Tile URLs have been configured.");
		// A non-numeric identifier yields -1, which skips the inverted-index and quadkey
		// placeholders below.
		int levelInt = Numbers.getInteger( level.getIdentifier(), -1 );

		// Randomly select one of the Tile URLs.
		String tileUrl = this.tileUrls.get( Numbers.nextRandomInt(tileUrls.size()) );

		// Replace the tile index specifications in the URL
		if ( Strings.contains(tileUrl,"<TileX>") )
			tileUrl = MetaMappings.replace( tileUrl, "<TileX>", tileIndexX + "" );
		if ( Strings.contains(tileUrl,"<TileY>") )
			tileUrl = MetaMappings.replace( tileUrl, "<TileY>", tileIndexY + "" );
		if ( Strings.contains(tileUrl,"<Level>") )
			tileUrl = MetaMappings.replace( tileUrl, "<Level>", level.getIdentifier() );
		if ( levelInt >= 0 )
		{
			// Tile count per axis at this level is 2^level, and both inverted indices use it. E.g.
			// level 3 gives 8, so tile x 2 becomes <TileXi> 5.
			int levelCountX = 1 << levelInt;
			if ( Strings.contains(tileUrl,"<TileXi>") )
				tileUrl = MetaMappings.replace( tileUrl, "<TileXi>", (levelCountX - 1 - tileIndexX) + "" );
			if ( Strings.contains(tileUrl,"<TileYi>") )
				tileUrl = MetaMappings.replace( tileUrl, "<TileYi>", (levelCountX - 1 - tileIndexY) + "" );
			if ( Strings.contains(tileUrl,"<QuadKey>") )
				tileUrl = MetaMappings.replace( tileUrl, "<QuadKey>", FormatVirtualEarth.toQuadKey(tileIndexX,tileIndexY,levelInt) );
		}

		return tileUrl;
	}
}
