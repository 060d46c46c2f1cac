/*
 * Reads an OTM configuration file describing a remote tile map and exposes it as a single image.
 * open parses the key/value file, picks a TileFormat from the Format key, initializes it, and
 * loads an optional world file beside it. Image info is built lazily once. getImage returns
 * OTMImage views that call back here for the tile format and disk cache name. One of the open
 * methods must run before any getImage call.
 */
package com.torvibex.toolx.image.ext.otm;

import com.torvibex.tool.Files;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStore;
import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.ImageFormat;
import com.torvibex.tool.image.ImageInfo;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.util.GeoreferenceFile;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.tool.mutable.MDouble;
import com.torvibex.tool.resource.UsesRemoteResources;

import java.awt.geom.AffineTransform;

/**
 * OTM image reader (Orbit Tile Map)
 */
public final class OTMReader implements I_ImageReader, UsesRemoteResources {

	private static ImageFormat format = new ImageFormat("Orbit Tile Map", "otm", true, false, false);

	private String path;
	private DataKey config;
	private TileFormat tileFormat;
	private ImageInfo imageInfo;
	private AffineTransform geoTransform;

	final TileFormat getTileFormat(){
		return tileFormat;
	}

	public final String getDescription(){
		return "[Orbit Tile Map Reader]";
	}

	/** {@inheritDoc} */
	public final ImageFormat[] getFormats(){
		return new ImageFormat[]{ format };
	}

	/** {@inheritDoc} */
	public final void open(String path) throws Exception {
		if (!FileSystem.exists(path))
			throw new RuntimeException("OTMReader : Unable to find file '" + path + "'");
		this.path = path;
		config = new DataKey("", "");
		// Settings live as children of an unnamed root key, which later lookups such as
		// DiskCacheName read.
		config.addChildren(DataKeyStore.getReadInstance(path).readFromFile(path, path));

		// Levels defaults to 1, and a non-numeric value makes parseInt throw.
		int nlev = Integer.parseInt(config.getChildValue("Levels", "1"));
		String mapBaseURL1 = config.getChildValue("MapUrl", "");
		// MapUrl split on whitespace gives a list for the formats that accept several base URLs;
		// the others get the untrimmed raw string.
		String[] mapBaseURL = mapBaseURL1.trim().split("\\s");
		String frmt = config.getChildValue("Format", "");
		if (frmt.equalsIgnoreCase("GoogleMaps"))
			tileFormat = new FormatGoogleMaps(nlev, mapBaseURL1, config);
		else if (frmt.equalsIgnoreCase("VirtualEarth"))
			tileFormat = new FormatVirtualEarth(nlev, mapBaseURL1);
		else if (frmt.equalsIgnoreCase("Oracle"))
			tileFormat = new FormatOracle(nlev, mapBaseURL1, config);
		else if (frmt.equalsIgnoreCase("OpenStreetMap"))
			tileFormat = new FormatOpenStreetMap(nlev, mapBaseURL, config);
		else if (frmt.equalsIgnoreCase("Generic"))
			tileFormat = FormatGeneric.create(nlev, mapBaseURL, config);
		else if (frmt.equalsIgnoreCase("TileMapService"))
			tileFormat = new FormatTileMapService(mapBaseURL1);
		else if (frmt.equalsIgnoreCase("wms"))
			tileFormat = new FormatWMS(mapBaseURL, config);
		else if (frmt.equalsIgnoreCase("wmts"))
			tileFormat = ((TileFormatFactory)Class.forName("com.torvibex.plugin.wmts.orbit.FormatWMTS").newInstance()).createTileFormat(this.path, frmt, config, mapBaseURL);
		else
			throw new RuntimeException("OTMReader : Invalid tile image format '" + frmt + "'");
		// initialize may return a different instance, so its result replaces the field.
		tileFormat = tileFormat.initialize();

		String geofile;
		// The world file shares the config's base name with extension geo.
		if (FileSystem.exists(geofile = Files.replaceExtension(path, "geo")))
			geoTransform = GeoreferenceFile.readWorldFile(geofile);
	}

	/**
	 * Uses a ready format with a placeholder path and no config, so the disk cache name comes only
	 * from the format and is otherwise null.
	 */
	public final void open(TileFormat tileFormat){
		path = "file.otm";
		this.tileFormat = tileFormat;
	}

	/** {@inheritDoc} */
	public final void open(RandomItemInput input) throws Exception {
		String file;
		if ((file = input.hasFile()) == null)
			throw new RuntimeException("OTMReader : Cannot read OTM from a non-file input");
		// Only file-backed input works, since the config is read by path.
		open(file);
	}

	/** {@inheritDoc} */
	public final void close(){}

	/** {@inheritDoc} */
	public final int getImageCount() throws Exception {
		return 1;
	}

	/** {@inheritDoc} */
	public final ImageInfo getImageInfo(int layer) throws Exception {
		// Built once and reused; the layer argument is not used.
		if (imageInfo == null)
			imageInfo = OTMFileReader.createImageInfo(tileFormat, geoTransform);
		return imageInfo;
	}

	/** {@inheritDoc} */
	public final StandardImage getImage(int layer) throws Exception {
		ImageInfo info = getImageInfo(layer);
		// The full image uses the level at the end of the format's list at zoom 1 offsets.
		return new OTMImage(this, info, tileFormat.getLowestLevel(), 0, 0, info.getWidth(), info.getHeight());
	}

	/** {@inheritDoc} */
	public final StandardImage getImage(int layer, int offsetX, int offsetY, int baseWidth, int baseHeight, MDouble levelResolution) throws Exception {
		ImageInfo info = getImageInfo(layer);
		if (levelResolution == null)
			levelResolution = new MDouble(1);
		// Chooses the level that best matches the requested resolution (1 when none is given) and
		// writes that level's zoom back to the caller.
		TileLevel level = TileLevel.getLevelBestOverall(levelResolution.get(), tileFormat.getLevels());
		levelResolution.set(level.getZoomLevel());
		return new OTMImage(this, info, level, offsetX, offsetY, baseWidth, baseHeight);
	}

	/** {@inheritDoc} */
	public final boolean hasRemoteResources(){
		return true;
	}

	/**
	 * A name set on the format wins. Otherwise the DiskCacheName setting is used, defaulting to
	 * the file name without folder or extension. Null, as with open(TileFormat) and an unnamed
	 * format, turns off disk caching in OTMImage.
	 */
	final String getDiskCacheName(){
		if (tileFormat.getDiskCacheName() != null)
			return tileFormat.getDiskCacheName();
		else if (config != null)
			return config.getChildValue("DiskCacheName", Files.trimPathAndExtension(path));
		else
			return null;
	}

}
