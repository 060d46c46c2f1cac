/*
 * Base class for a tile map scheme: subclasses must supply the levels, tile URLs and georeference,
 * while the other hooks default to null, no-op or a fixed radius.
 */
package com.torvibex.toolx.image.ext.otm;

import com.torvibex.tool.datakey.DataKey;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Description of a tile image format
 */
public abstract class TileFormat {

	private String diskCacheName = null;

	public TileFormat initialize() throws Exception {
		return this;
	}

	public void configure(int numLevels, String[] mapBaseURL, DataKey config) throws Exception {
	}

	public abstract ArrayList<TileLevel> getLevels();

	/**
	 * The last entry of getLevels is treated as the base level; getLowestLevel, getImageSizeX and
	 * getImageSizeY all read it, so an empty list throws.
	 */
	public TileLevel getLowestLevel(){
		return getLevels().get(getLevels().size() - 1);
	}

	public int getLevelImageSizeX(int level){
		return getLevels().get(level).getImageSizeX();
	}

	public int getImageSizeX(){
		return getLevelImageSizeX(getLevels().size() - 1);
	}

	public int getLevelImageSizeY(int level){
		return getLevels().get(level).getImageSizeY();
	}

	public int getImageSizeY(){
		return getLevelImageSizeY(getLevels().size() - 1);
	}

	public abstract String getTileURL(int x, int y, TileLevel level);

	public String getTileInfoURL(int x, int y, TileLevel level){
		return null;
	}

	/**
	 * OTMImage copies every property set here into the tile request's headers.
	 */
	public void setRequestProperties(Properties props, int x, int y, TileLevel level){}

	public String getCRS(){
		return null;
	}

	public Rectangle2D getSpatialBounds(){
		return null;
	}

	public abstract AffineTransform getGeoReference();

	public double getEarthRadius(){
		return 6378137.0;
	}

	/**
	 * A non-null name set here overrides the reader's config setting.
	 */
	public String getDiskCacheName(){
		return diskCacheName;
	}

	public void setDiskCacheName(String diskCacheName){
		this.diskCacheName = diskCacheName;
	}

}
