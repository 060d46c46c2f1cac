package com.torvibex.toolx.image.ext.otm;

/**
 *   A class to describe a Tile Map Service layer.
 */
final class FormatTileMapServiceLevel extends TileLevel
{
   /**   The service of the level.*/
   private FormatTileMapService service;

   /**   The index of the level.*/
   private int index;

   /**   The resolution of the level.*/
   private double unitsPerPixel;

   /**   The URL of the level.*/
   private String href;

   /**
    *   Create the layer of the map service.
    *
    *   @param theMapService   the map service
    *   @param theLayerCount   the number of layers in the map service
    *   @param index           the layer index
    *   @param unitsPerPixel   the resolution of the level
    *   @param href            the URL of the level
    */
   FormatTileMapServiceLevel(
      FormatTileMapService theMapService, int theLayerCount,
      int index, double unitsPerPixel, String href)
   {
      // The identifier is the order as text, and there are 2^index tiles on each axis. The
      // resolution factor is 1/2^(count-1-index): with 4 layers, index 1 has 2x2 tiles and factor
      // 1/4, and index 3 has factor 1.0.
      super("" + index, 
            null,
            theMapService.getTileWidth(),
            theMapService.getTileHeight(),
            1 << index,
            1 << index,
            1.0/ ( 1 << ( theLayerCount - 1 - index) ));
      
      this.service = theMapService;
      this.index = index;
      this.unitsPerPixel = unitsPerPixel;
      this.href = href;
   }

   /**
    *   Get the resolution of the level.
    *
    *   @return  the resolution of the level
    */
   final double getUnitsPerPixel()
   {
      return unitsPerPixel;
   }

   /**
    *   Build the tile URL.
    *
    *   @param x          the column of the tile
    *   @param y          the row of the tile
    *   @param extension  the extension of the tile
    */
   final String buildTileUrl(int x, int y, String extension)
   {
      // Flips the row because rows in this URL count from the bottom, e.g. at index 2 (4 rows) y=0
      // becomes row 3. The URL form is href/x/row.extension.
      return href+"/"+x+"/"+((1 << index) -1 - y)+"."+extension;
   }
}
