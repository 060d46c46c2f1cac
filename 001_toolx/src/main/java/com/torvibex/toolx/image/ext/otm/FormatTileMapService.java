package com.torvibex.toolx.image.ext.otm;

import com.torvibex.tool.Strings;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.http.HTTPDownloader;
import com.torvibex.tool.message.Message;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *   A class to describe a Tile Map Service layer.
 */
public final class FormatTileMapService extends TileFormat
{
	 /**   The name of the format <code>TileMapService</code>.*/
   public static final String NAME = "TileMapService";

   /**   The URL of the &lt;TileMap /&gt;.*/
   private String url;         

   /**   The &lt;TileMap /&gt;.*/
   private Element tileMap;   

   /**   The extension of the tile images.*/
   private String tileExtension;
   
   /**
    * One entry per TileSet, indexed by its "order" attribute; filled by initialize().
    */
   private FormatTileMapServiceLevel[] levels;
   
   private ArrayList<TileLevel> levelList;

   /**
    *   Create the map service.
    *
    *   @param theURL  the URL of the &lt;TileMap /&gt;
    *
    *   @exception Exception  invalid definition
    */
   FormatTileMapService(String theURL)
      throws Exception
   {
      url = theURL;
   }

   /**
    *   Get the definition of the available user OTM settings.
    */
   public static OTMConfigDefinition[] getConfigDefinitions()
   {
      // This format offers no user settings, so the result is always an empty array.
      ArrayList definitions = new ArrayList();
      return (OTMConfigDefinition[])definitions.toArray(new OTMConfigDefinition[0]); 
   }

   /**
    *   Get the valid definitions for the given OTM configuration.
    *   Returns each value by name as "name=value".
    */
   public static String[] getDefinitions(ArrayList<OTMConfigDefinition> definitions)
   {
      // Keeps, in list order, only definitions whose value is non-null and, for strings,
      // non-empty. An empty list gives an empty array.
      ArrayList texts = new ArrayList();
      for ( int i = 0; i < definitions.size(); i++ )
      {
         OTMConfigDefinition definition = definitions.get(i);
         if ( definition.hasDefinition() )
         {
            texts.add(definition.getDefinition());
         }
      }
      return (String[])texts.toArray(new String[0]);
   }

   /**
    *   Initialize the map service.
    *
    *   @return this
    *
    *   @exception Exception  read error
    */
   public final TileFormat initialize()
      throws Exception
   {
      Message.print("FormatTileMapService", "Opening tile map '"+url+"'");

      HTTPDownloader downloader = new HTTPDownloader();
      Properties request = new Properties();
      Properties reponse = new Properties();
      // Blocks until the download completes. The result is cast to Document because the XML result
      // type was requested.
      Document document = (Document)downloader.downloadAsync("GET", url, request, null, reponse, "XML").waitFor();

      Element documentElement = XMLDocuments.getDocumentElement(document);
      // Checks the root element before storing it, so tileMap only ever holds a TileMap element.
      if ( XMLDocuments.hasName(documentElement, "TileMap") == false )
      {
         throw new RuntimeException(
            "FormatTileMapService : Tile map URL '"+url+"' does not point to a 'TileMap' XML document, but '"+documentElement+"'");
      }
      tileMap = documentElement;

      Message.print("FormatTileMapService", "Received tile map '"+XMLDocuments.getChildValue(tileMap, "Title", "")+"' document");

      Element tileSetsElement = XMLDocuments.getChildElement(tileMap, "TileSets");
      String profile = XMLDocuments.getAttributeValue(tileSetsElement, "profile", null);
      
      Element[] tileSets = XMLDocuments.getChildren2(tileSetsElement, "TileSet");

      int tileWidth = getTileWidth(), tileHeight = getTileHeight();

      tileExtension = XMLDocuments.getAttributeValue(XMLDocuments.getChild(tileMap, "TileFormat"), "extension", null);

      // Rejected here because an empty TileSets would leave the level array empty.
      if ( tileSets.length == 0 )
      {
         throw new RuntimeException("FormatTileMapService : No tilesets in tile map '"+url+"'");
      }

      // Each "order" must be a distinct index in [0, count). With count tilesets and no
      // duplicates, every slot is filled after the loop, e.g. orders 2,0,1 for three tilesets.
      levels  = new FormatTileMapServiceLevel[tileSets.length];
      for ( Element tileSet : tileSets )
      {
         int index = Integer.parseInt(XMLDocuments.getAttributeValue(tileSet, "order", null));
         if ( index < 0 || index >= levels.length )
         {
            throw new RuntimeException(
               "FormatTileMapService : Invalid tileset order "+index+" for "+levels.length+" layers in tile map '"+url+"'");
         }
         else
         if ( levels[index] != null )
         {
            throw new RuntimeException(
               "FormatTileMapService : Duplicate tileset order "+index+" in tile map '"+url+"'");
         }
         else
         {
            // The level constructor reads the tile size from tileMap, so tileMap must be assigned
            // before this point.
            levels[index] = new FormatTileMapServiceLevel(
               this,
               levels.length,
               index,
               Double.parseDouble(XMLDocuments.getAttributeValue(tileSet, "units-per-pixel", null)),
               XMLDocuments.getAttributeValue(tileSet, "href", null));
         }
      }
      // Copied in array order, so position i in the list is the tileset with order i.
      levelList = new ArrayList();
      for(FormatTileMapServiceLevel level:levels){
        levelList.add(level);
      }

      return this;
   }

   /**
    *   Get the width of the tiles.
    *
    *   @return  the width of the tiles
    */
   final int getTileWidth()
   {
      // Integer.parseInt throws NumberFormatException when the TileFormat width attribute is
      // absent or not a number.
      return Integer.parseInt(
         XMLDocuments.getAttributeValue(XMLDocuments.getChild(tileMap, "TileFormat"), "width", null));
   }
   
   /**
    *   Get the height of the tiles.
    *
    *   @return  the height of the tiles
    */
   final int getTileHeight()
   {
      return Integer.parseInt(
         XMLDocuments.getAttributeValue(XMLDocuments.getChild(tileMap, "TileFormat"), "height", null));
   }

   /**
    *   Get the levels.
    *
    *   @return  the levels
    */
   public final ArrayList<TileLevel> getLevels()
   {
      return levelList;
   }
   
   /**
    *   Get the URL of the tile.
    *
    *   @param x          the X cell coordinate of the tile
    *   @param y          the Y cell coordinate of the tile
    *   @param tileLevel  the zoom level of the tile
    */
   public final String getTileURL(int x, int y, TileLevel tileLevel)
   {
      FormatTileMapServiceLevel level = (FormatTileMapServiceLevel)tileLevel;
      return level.buildTileUrl(x, y, tileExtension);
   }

   /**
    *   Get the CRS.
    *
    *   @return  the CRS if any
    */
   public final String getCRS()
   {
      // Returns the text after the colon, e.g. "EPSG:4326" gives "4326". Returns null when there
      // is no colon or nothing follows it.
      String srs = XMLDocuments.getChildValue(tileMap, "SRS", "");
      if ( srs == null )
      {
         return null;
      }

      int offset = Strings.indexOf(srs, ":");
      if ( offset < 0 )
      {
         return null;
      }

      String crs = Strings.substringFrom(srs, offset+1);
      if ( Strings.getLength(crs) == 0 )
      {
         return null;
      }

      return crs;
   }

   /**
    *   Get the geo-reference.
    *
    *   @return  the affine transform if any
    */
   public final AffineTransform getGeoReference()
   {
      // Uses the Origin element as translation and the units per pixel of the level with the
      // highest order as scale. The y scale is negated so that rows increase downward while map y
      // increases upward.
      Element origin = XMLDocuments.getChildElement(tileMap, "Origin");
      double originX = Double.parseDouble(XMLDocuments.getAttributeValue(origin, "x", null));
      double originY = Double.parseDouble(XMLDocuments.getAttributeValue(origin, "y", null));

      Point2D.Double upperLeft = new Point2D.Double(originX, originY);
      Point2D.Double lowerLeft = upperLeft;
      lowerLeft.y += getTileHeight()*levels[0].getUnitsPerPixel();

      FormatTileMapServiceLevel lastLevel = levels[levels.length-1];
      double scaleXY = lastLevel.getUnitsPerPixel();
      AffineTransform geoReference =
         new AffineTransform(
            scaleXY, 0.0, 0.0, -scaleXY,
            upperLeft.x, upperLeft.y);

      return geoReference;
   }
}
