package com.torvibex.toolx.image.ext.otm;

import com.torvibex.tool.Strings;
import com.torvibex.tool.setting.MetaMappings;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;

/**
 *   A class to describe a Virtual Earth (Microsoft) layer.
 */
public final class FormatVirtualEarth extends TileFormat
{
   /** The name of the format <code>VirtualEarth</code>.*/
   public static final String NAME = "VirtualEarth";

   /** The number of levels in the pyramid.*/
   private int levelCount;

   /** The template of the access URL to the tiles.*/
   private String urlTemplate;

   /** The levels of the pyramid.*/
   private ArrayList<TileLevel> levels;

   /**
    *   Create the VirtualEarth format.
    *
    *   @param theLevelCount   the levelCount of the pyramid
    *   @param theURLTemplate  the URL template
    */
   FormatVirtualEarth(int theLevelCount, String theURLTemplate)
   {
      levelCount = theLevelCount;
      urlTemplate = theURLTemplate;

      // Builds the pyramid for 256-pixel tiles with the given number of levels.
      levels = TileLevel.generatePyramidLevels(256, levelCount);
   }

   /**
    *   Get the definition of the available user OTM settings.
    */
   public static OTMConfigDefinition[] getConfigDefinitions()
   {
      ArrayList definitions = new ArrayList();
      return (OTMConfigDefinition[])definitions.toArray(new OTMConfigDefinition[0]); 
   }

   /**
    *   Get the valid definitions for the given OTM configuration.
    *   Returns each value by name as "name=value".
    */
   public static String[] getDefinitions(ArrayList<OTMConfigDefinition> definitions)
   {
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
    *   Get the levels.
    *
    *   @return  the levels
    */
   public final ArrayList<TileLevel> getLevels()
   {
      return levels;
   }
   
   /**
    *   Get the geo-reference.
    *
    *   @return  the affine transform if any
    */
   public final AffineTransform getGeoReference()
   {
      // This format gives no affine geo-reference, so the result is always null.
      return null;
   }
   
   /**
    *   Get the radius of the earth.
    *
    *   @return  the radius of the earth in meters.
    */
   public final double getEarthRadius()
   {
      // WGS84 equatorial radius in meters.
      return 6378137.0;
   }

   /**
    *   Convert the cell coordinate to a quad tree string.
    *
    *   @param x         the x cell coordinates
    *   @param y         the y cell coordinates
    *   @param levels    the levels of the quad tree
    *
    *   @return  the quad tree string
    */
    static String toQuadKey(int x, int y, int levels)
    {
      // Each level yields one digit from 0 to 3: bit 1 from y and bit 0 from x, finest level
      // first. The digits are then reversed so the coarsest comes first. Example: x=3, y=5,
      // levels=3 gives digits 3,1,2 and the key "213". Bits above the given level count are
      // dropped, and levels=0 gives "".
      ArrayList chars = new ArrayList(levels);
      for ( int i = 0; i < levels; i++)
      {
         int value = 0;
         value += ( y & 1 ) << 1;
         value += ( x & 1 );
         chars.add(Strings.charCodeToString('0' + value));
         x = x >> 1;
         y = y >> 1;
      }

      StringBuilder quadKey = new StringBuilder();
      for(int i=0;i<chars.size();i++)
      {
         quadKey.append((String)chars.get((chars.size()-1)-i));
      }
      return quadKey.toString();
    }

   /**
    *   Get the URL of the tile.
    *
    *   @param x      the X cell coordinate of the tile
    *   @param y      the Y cell coordinate of the tile
    *   @param level  the zoom level of the tile
    */
   public final String getTileURL(int x, int y, TileLevel level)
   {
      // The level identifier is parsed as a number and used as the key length, so identifiers must
      // be numeric and equal the digit count.
      int levelCount = Integer.parseInt(level.getIdentifier());
      String quadKey = toQuadKey(x, y, levelCount);
      // Only the "<QuadKey>" placeholder in the template is substituted.
      return MetaMappings.replace(urlTemplate, "<QuadKey>", quadKey);
   }
}
