// Stand-in for the outside WMTS plug-in that the OTM readers load by name for Format=wmts.
package com.torvibex.plugin.wmts.orbit;

import com.torvibex.tool.datakey.DataKey;
import com.torvibex.toolx.image.ext.otm.TileFormat;
import com.torvibex.toolx.image.ext.otm.TileFormatFactory;
import com.torvibex.toolx.image.ext.otm.TileLevel;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;

/**
 * A plain WMTS tile format: Levels square levels of 256x256 tiles (level i has 2^i x 2^i tiles),
 * each tile a KVP GetTile request on the first MapUrl with TILEMATRIX=level, TILEROW=y,
 * TILECOL=x, the Layer, TileMatrixSet and ImageFormat (default image/png) of the OTM file.
 */
public final class FormatWMTS implements TileFormatFactory {

    public boolean accepsFormat(String imageFormat) {
        return "wmts".equalsIgnoreCase(imageFormat);
    }

    public TileFormat createTileFormat(String path, String format, DataKey config, String[] mapBaseURL) throws Exception {
        final ArrayList<TileLevel> levels = TileLevel.generatePyramidLevels(256, Integer.parseInt(config.getChildValue("Levels", "1")));
        final String url = mapBaseURL[0] + (mapBaseURL[0].indexOf('?') < 0 ? "?" : "&")
            + "SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=" + config.getChildValue("Layer", "")
            + "&STYLE=default&TILEMATRIXSET=" + config.getChildValue("TileMatrixSet", "")
            + "&FORMAT=" + config.getChildValue("ImageFormat", "image/png");
        return new TileFormat() {
            public ArrayList<TileLevel> getLevels() {
                return levels;
            }

            public String getTileURL(int x, int y, TileLevel level) {
                return url + "&TILEMATRIX=" + level.getIdentifier() + "&TILEROW=" + y + "&TILECOL=" + x;
            }

            public AffineTransform getGeoReference() {
                return null;
            }
        };
    }
}
