/*
 * Builds a TileFormat from the config path, format name, settings and base URLs; OTMReader loads
 * one by class name.
 */
package com.torvibex.toolx.image.ext.otm;

import com.torvibex.tool.datakey.DataKey;

public interface TileFormatFactory {

	boolean accepsFormat(String imageFormat);

	TileFormat createTileFormat(String path, String format, DataKey config, String[] mapBaseURL) throws Exception;
}
