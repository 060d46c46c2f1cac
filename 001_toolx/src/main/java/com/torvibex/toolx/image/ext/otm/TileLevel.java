/*
 * Describes one level of a tile pyramid: tile size, tile counts, a positive zoom level, a pixel
 * origin and optional inclusive tile index limits. getGeoTransform places the level's pixels in
 * the geo space of a TileFormat, and getSpatialBounds turns that into an axis-aligned box. The
 * static helpers build a power-of-two pyramid and choose a level for a requested zoom. The first
 * two selectors scan from the end of the list and stop at the first level whose zoom is not above
 * the request, so they expect ascending zoom order, which is the order generatePyramidLevels
 * produces.
 */
package com.torvibex.toolx.image.ext.otm;

import com.torvibex.tool.Transforms;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class TileLevel {
   private String identifier;
   /**
    * Never null after construction, because a null origin is replaced by (0,0); it is in level
    * pixel units.
    */
   protected Point2D origin;
   private int tileSizeX;
   private int tileSizeY;
   private int tileCountX;
   private int tileCountY;
   private double zoomLevel;
   /**
    * Set only by setLimits and never cleared, so once a level has limits it keeps them.
    */
   private boolean limited;
   private int limitMinX;
   private int limitMinY;
   private int limitMaxX;
   private int limitMaxY;
   
   public TileLevel(String identifier, Point2D origin, int tileSizeX, 
                    int tileSizeY, int tileCountX, int tileCountY, 
                    double zoomLevel) {
      // The zoom must be positive because getGeoTransform scales by its reciprocal.
      if (zoomLevel <= 0.0) {
         throw new IllegalArgumentException("TileLevel : " +
                                            "Invalid zoom level "+
                                            zoomLevel);
      }
      this.identifier = identifier;
      if (origin == null) {
         origin = new Point2D.Double(0.0, 0.0);
      }
      this.origin = origin;
      this.tileSizeX = tileSizeX;
      this.tileSizeY = tileSizeY;
      this.tileCountX = tileCountX;
      this.tileCountY = tileCountY;
      this.zoomLevel = zoomLevel;
      limited = false;
      limitMinX = 0;
      limitMinY = 0;
      limitMaxX = 0;
      limitMaxY = 0;
   }

   public boolean hasLimits() {
      return limited;
   }
   public int getLimitMinX() {
      return limitMinX;
   }
   public int getLimitMinY() {
      return limitMinY;
   }
   public int getLimitMaxX() {
      return limitMaxX;
   }
   public int getLimitMaxY() {
      return limitMaxY;
   }
   public void setLimits(int limitMinX, int limitMinY,
                         int limitMaxX, int limitMaxY) {
      this.limitMinX = limitMinX;
      this.limitMinY = limitMinY;
      this.limitMaxX = limitMaxX;
      this.limitMaxY = limitMaxY;
      limited = true;
   }
   /**
    * Bounds are inclusive on both ends: with limits (2,3,5,7), tile (5,7) is inside and (6,7) is
    * not; without limits every tile is inside.
    */
   public boolean tileInside(int tileX, int tileY) {
      if (!limited) {
         return true;
      }
      if (tileX < limitMinX) {
         return false;
      }
      if (tileX > limitMaxX) {
         return false;
      }
      if (tileY < limitMinY) {
         return false;
      }
      if (tileY > limitMaxY) {
         return false;
      }
      return true;
   }

   public String getIdentifier() {
      return identifier;
   }
   public double getZoomLevel() {
      return zoomLevel;
   }
   public int getTileSizeX() {
      return tileSizeX;
   }
   public int getTileSizeY() {
      return tileSizeY;
   }
   public int getTileCountX() {
      return tileCountX;
   }
   public int getTileCountY() {
      return tileCountY;
   }
   /**
    * The full level width in pixels, for example 256-pixel tiles times 4 tiles gives 1024.
    */
   public int getImageSizeX() {
      return tileSizeX * tileCountX;
   }
   public int getImageSizeY() {
      return tileSizeY * tileCountY;
   }
   public Point2D getOrigin() {
      return origin;
   }
   
   /**
    * Scaling is appended before translating, so a level pixel p maps to the reference of (p +
    * origin) / zoom: with zoom 0.5 and origin (0,0), pixel (10,4) maps to reference point (20,8).
    */
   public AffineTransform getGeoTransform(TileFormat tf) {
      AffineTransform at;
      at = Transforms.copy(tf.getGeoReference());
      at.scale(1.0 / zoomLevel, 1.0 / zoomLevel);
      at.translate(origin.getX(), origin.getY());
      return at;
   }

   /**
    * All four image corners are transformed because the transform may rotate or flip, and the box
    * spans their minimum and maximum coordinates.
    */
   public Rectangle2D.Double getSpatialBounds(TileFormat tf) {
      AffineTransform at;
      double           lx;
      double           ly;
      double           hx;
      double           hy;
      Point2D.Double   ad;
      at = getGeoTransform(tf);
      ad = new Point2D.Double(0.0, 0.0);
      at.transform(ad, ad);
      hx = lx = ad.x;
      hy = ly = ad.y;
      ad = new Point2D.Double(tileSizeX*tileCountX, 0.0);
      at.transform(ad, ad);
      if (ad.x < lx) lx = ad.x;
      if (ad.x > hx) hx = ad.x;
      if (ad.y < ly) ly = ad.y;
      if (ad.y > hy) hy = ad.y;
      ad = new Point2D.Double(tileSizeX*tileCountX, tileSizeY*tileCountY);
      at.transform(ad, ad);
      if (ad.x < lx) lx = ad.x;
      if (ad.x > hx) hx = ad.x;
      if (ad.y < ly) ly = ad.y;
      if (ad.y > hy) hy = ad.y;
      ad = new Point2D.Double(0.0, tileSizeY*tileCountY);
      at.transform(ad, ad);
      if (ad.x < lx) lx = ad.x;
      if (ad.x > hx) hx = ad.x;
      if (ad.y < ly) ly = ad.y;
      if (ad.y > hy) hy = ad.y;
      return new Rectangle2D.Double(lx, ly, hx-lx, hy-ly);
   }
   
   /**
    * Level i has 2^i by 2^i tiles and zoom 1 / 2^(levelCount-1-i): with three levels the zooms are
    * 0.25, 0.5 and 1 with 1, 4 and 16 tiles, and the last level is full resolution.
    */
   public static ArrayList<TileLevel> generatePyramidLevels(int tileSize,
                                                            int levelCount){
      double        dz;
      int           tx;
      ArrayList<TileLevel> tll;
      String        id;
      Point2D       org;
      tll = new ArrayList<TileLevel>();
      for(int i=0;i<levelCount;i++) {
         tx = 1 << i;
         id = ""+i;
         org = null;
         dz = 0.0 + (1 << (levelCount - 1 - i));
         dz = 1.0 / dz;
         tll.add(new TileLevel(id, org, tileSize, tileSize, tx, tx, dz));
      }
      return tll;
   }
   
   /**
    * Starting from the last level, this keeps stepping down while the zoom stays above z. With
    * zooms 0.25, 0.5 and 1, z=0.3 gives 0.5, and z=0.5 or z=2 gives 1. An empty list gives null.
    */
   public static TileLevel getLevelBestQuality(double z,
                                               ArrayList<TileLevel> tll) {
      TileLevel tl;
      TileLevel gl;
      if (z <= 0.0) {
         throw new IllegalArgumentException("TileLevel : "+
                                            "Invalid zoom factor "+z);
      }
      gl = null;
      for(int i=0;i<tll.size();i++) {
         tl = tll.get(tll.size()-1-i);
         if ((gl == null) || (tl.getZoomLevel() > z)) {
            gl = tl;
         } else {
            break;
         }
      }
      return gl;
   }
   /**
    * This takes the same level as getLevelBestQuality, then one index lower when one exists, so
    * z=0.3 gives 0.25. indexOf uses equals, which TileLevel does not override here. An empty list
    * yields null.
    */
   public static TileLevel getLevelBestPerformance(double z,
                                                   ArrayList<TileLevel> tll) {
      TileLevel tl;
      TileLevel gl;
      int ix;
      if (z <= 0.0) {
         throw new IllegalArgumentException("TileLevel : "+
                                            "Invalid zoom factor "+z);
      }
      gl = null;
      for(int i=0;i<tll.size();i++) {
         tl = tll.get(tll.size()-1-i);
         if ((gl == null) || (tl.getZoomLevel() > z)) {
            gl = tl;
         } else {
            break;
         }
      }
      ix = tll.indexOf(gl);
      if (ix > 0) {
         gl = tll.get(ix-1);
      }
      return gl;
   }
   /**
    * This picks the smallest absolute zoom difference, and a tie keeps the earlier index. With
    * 0.25, 0.5 and 1, z=0.75 gives 0.5. An empty list makes get(0) throw.
    */
   public static TileLevel getLevelBestOverall(double z,
                                               ArrayList<TileLevel> tll) {
      TileLevel gl;
      double    zr;
      double    dz;
      int       gx;
      if (z <= 0.0) {
         throw new IllegalArgumentException("TileLevel : "+
                                            "Invalid zoom factor "+z);
      }
      zr = 0.0;
      gx = 0;
      for(int i=0;i<tll.size();i++) {
         dz = Math.abs(tll.get(i).getZoomLevel() - z);
         if ((i == 0) || (dz < zr)) {
            zr = dz;
            gx = i;
         }
      }
      gl = tll.get(gx);
      return gl;
   }
   
}
