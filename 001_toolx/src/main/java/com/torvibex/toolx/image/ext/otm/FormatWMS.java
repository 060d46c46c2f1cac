package com.torvibex.toolx.image.ext.otm;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.http.HTTPDownloader;
import com.torvibex.tool.message.Message;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *   A class to describe a WMS layer.
 */
public final class FormatWMS extends TileFormat
{
   /**   The URL of the WMS service.*/
   private String[] urls;

   /**   The configuration of the WMS service.*/
   private DataKey config;

   /**   The CRS of the WMS service.*/
   private String crs;
   
   /**   True if an axes swap must be applied.*/
   private boolean swapAxes;

   /**   The name of the WMS layer.*/
   private String layerName;

   /**   The pixel size of the WMS layer.*/
   private double pixelSize;

   /**   The image format to use.*/
   private String imageFormat;

   /**   The generated authorization string.*/
   private String authorization;

   /**   The XML &lt;WMT_MS_Capabilities /&gt;.*/
   private Element capabilities;
   
   /**   The XML &lt;Layer /&gt;.*/
   private Element layer;
   
   /**   The lower left corner.*/
   private Point2D.Double minCorner;

   /**   The upper right corner.*/
   private Point2D.Double maxCorner;

   /**   The number of levels.*/
   private int levelCount;

   /**   The levels.*/
   private ArrayList<TileLevel> levels;

   /**
    *   Create the WMS Format.
    *
    *   @param urls     the URLs of the WMS
    *   @param config   the configuration of the WMS
    */
   public FormatWMS(String[] urls, DataKey config)
   {
      this.urls = urls;

      this.config = config;

      // CRS, Layer and PixelSize are read without a default, while the other settings fall back to
      // defaults. The CRS is the bare code, because "EPSG:" is prefixed where it is used.
      this.crs = config.getChild("CRS").getValue();
      this.swapAxes = Strings.equalsIgnoreCase(config.getChildValue("NorthingEasting", "false"), "true");
      this.layerName = config.getChild("Layer").getValue();
      // A missing or unparsable pixel size becomes 0.0, which means "take it from the capabilities
      // bounding box".
      this.pixelSize = Numbers.getDouble(config.getChildValue("PixelSize", "0"), 0.0);
      this.imageFormat = config.getChildValue("ImageFormat", "");
      // An empty image format falls back to image/jpeg.
      if ( Strings.getLength(imageFormat) == 0 )
      {
         imageFormat = "image/jpeg";
      }
      Message.print(FormatWMS.class.getSimpleName(), "WMS layer name is '"+layerName+"'");
      Message.print(FormatWMS.class.getSimpleName(), "CRS is '"+crs+"' (swapped? "+swapAxes+")");
      Message.print(FormatWMS.class.getSimpleName(), "WMS pixel size is '"+pixelSize+"'");
      Message.print(FormatWMS.class.getSimpleName(), "WMS image format is '"+imageFormat+"'");

      String userName = config.getChildValue("UserName", "");
      String password = config.getChildValue("Password", "");

      authorization = null;
      // Basic authorization is only built when a user name is given; the password may be empty.
      // "user:password" is encoded as UTF-8 and then Base64. Only the fact that it is set is
      // logged, never its value.
      if ( Strings.getLength(userName) > 0 )
      {
         Message.print(FormatWMS.class.getSimpleName(), "WMS user is '"+userName+"'");
         byte[] bytes = Strings.stringToBytes(userName+":"+password, "UTF-8");
         authorization = Numbers.encodeBase64(bytes);
         Message.print(FormatWMS.class.getSimpleName(), "WMS authorization is set");
      }

      this.capabilities = null;
      this.layer = null;

      this.minCorner = null;
      this.maxCorner = null;

      levelCount = 0;
      levels = new ArrayList();
   }

   /**
    *   Add a question mark after a filename. 
    */
   private static String withQueryMark(String text)
   {
      int questionMark = Strings.indexOf(text, "?");
      if ( questionMark < 0 )
      {
         text += "?";
      }
      return text;
   }

   /**
    *   Find a layer in the XML.
    *
    *   @param layer  the current layer
    *   @param name   the name of the layer to find
    *
    *   @return  the &lt;Layer /> if any
    */
   private static Element findLayer(Element layer, String name)
   {
      // Depth-first search with children checked before the layer itself, so a nested layer wins
      // over an ancestor of the same name. Among siblings, the first match in document order is
      // returned.
      for ( Element childLayer : XMLDocuments.getChildren2(layer, "Layer") )
      {
         Element foundLayer = findLayer(childLayer, name);
         if ( foundLayer != null )
         {
            return foundLayer;
         }
      }

      String layerName = XMLDocuments.getChildValue(layer, "Name", "");
      if ( layerName.equals(name) )
      {
         return layer;
      }

      return null;
   }

   /**
    *   Find the bounding box of the layer in the current CRS.
    */
   private void readLayerBounds()
   {
      minCorner = null;
      maxCorner = null;

      Element element = layer;
      ArrayList children = new ArrayList();
      children.add(element);

      ArrayList allChildren;

      for(;;)
      {
         // Collects the layer and then its ancestors, stopping at the first parent that is not a
         // Layer. The list runs innermost first.
         element = XMLDocuments.getParentNode(element);
         if ( element == null )
         {
            allChildren = children;
            break;
         }
         else
         if ( XMLDocuments.hasName(element, "Layer") == false )
         {
            allChildren = children;
            break;
         }
         else
         {
            children.add(element);
         }
      }

      for ( Element child : (ArrayList<Element>)allChildren )
      {
         for ( Element boundingBox : XMLDocuments.getChildren2(child, "BoundingBox") )
         {
            // The SRS attribute is preferred and CRS is the fallback, covering both attribute
            // names used in capabilities.
            String boxCRS = XMLDocuments.getAttributeValue(boundingBox, "SRS", null);
            if ( boxCRS == null )
            {
               boxCRS = XMLDocuments.getAttributeValue(boundingBox, "CRS", null);
            }

            if ( boxCRS != null )
            {
               Message.print(FormatWMS.class.getSimpleName(), "Layer has bounds for CRS '"+boxCRS+"'");
               // Only the first matching box sets the corners, so the first match wins. Since the list
               // runs innermost first, that is the innermost Layer that has one.
               if ( boxCRS.equals("EPSG:"+crs) && minCorner == null )
               { 
                  double minx = Numbers.getDouble(XMLDocuments.getAttributeValue(boundingBox, "minx", null), 0.0);
                  double miny = Numbers.getDouble(XMLDocuments.getAttributeValue(boundingBox, "miny", null), 0.0);
                  double maxx = Numbers.getDouble(XMLDocuments.getAttributeValue(boundingBox, "maxx", null), 0.0);
                  double maxy = Numbers.getDouble(XMLDocuments.getAttributeValue(boundingBox, "maxy", null), 0.0);

                  // For northing-easting order the box coordinates are swapped, so that x is
                  // easting internally.
                  if ( swapAxes )
                  {
                     double temp = minx;
                     minx = miny;
                     miny = temp;

                     temp = maxx;
                     maxx = maxy;
                     maxy = temp;
                  }

                  minCorner = new Point2D.Double(minx, miny);
                  maxCorner = new Point2D.Double(maxx, maxy);
                  Message.print(
                     FormatWMS.class.getSimpleName(),
                     "Found layer bounds: x-min="+minx+",x-max="+maxx+",y-min="+miny+",y-max="+maxy);

                  // The pixel size is only taken from the first matching box, from a non-zero
                  // resx, or failing that resy. A configured value is never overridden.
                  if ( pixelSize == 0.0 )
                  {
                     pixelSize = Numbers.getDouble(XMLDocuments.getAttributeValue(boundingBox, "resx", null), 0.0);
                     if ( pixelSize == 0.0 )
                     {
                        pixelSize = Numbers.getDouble(XMLDocuments.getAttributeValue(boundingBox, "resy", null), 0.0);
                     }
                     Message.print(
                        FormatWMS.class.getSimpleName(),
                        "Found pixel size (resx or resy) "+pixelSize);
                  }
               }
            }
         }
      }

      for ( Element child : (ArrayList<Element>)allChildren )
      {
         Element ex_geographicBoundingBox = XMLDocuments.getChildElement(child, "EX_GeographicBoundingBox");
         if ( ex_geographicBoundingBox != null )
         {
            double minx = Numbers.getDouble(XMLDocuments.getAttributeValue(ex_geographicBoundingBox, "westBoundLongitude", null), 0.0);
            double miny = Numbers.getDouble(XMLDocuments.getAttributeValue(ex_geographicBoundingBox, "southBoundLatitude", null), 0.0);
            double maxx = Numbers.getDouble(XMLDocuments.getAttributeValue(ex_geographicBoundingBox, "eastBoundLongitude", null), 0.0);
            double maxy = Numbers.getDouble(XMLDocuments.getAttributeValue(ex_geographicBoundingBox, "northBoundLatitude", null), 0.0);
         }
      }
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
      // Capabilities are only requested from the first URL. The later tile requests may go to any
      // of them.
      String firstURL = urls[0];
      String url = withQueryMark(firstURL);

      url += "&SERVICE=wms&REQUEST=GetCapabilities";
      Message.print(FormatWMS.class.getSimpleName(), "Requesting capabilities '"+url+"'");
      HTTPDownloader downloader = new HTTPDownloader();
      Properties request = new Properties();
      if ( authorization != null )
      {
         request.setProperty("Authorization", "Basic "+authorization);
      }
      Document document = (Document)downloader.downloadAsync("GET", url, request, null, new Properties(), "XML").waitFor();
      capabilities = XMLDocuments.getDocumentElement(document);
      Message.print(FormatWMS.class.getSimpleName(), "Got capabilities");

      Element capability = XMLDocuments.getChildElement(capabilities, "Capability");
      Message.print(FormatWMS.class.getSimpleName(), "Finding layer '"+layerName+"'");
      layer = findLayer(capability, layerName);
      // Without the layer, bounds or pixel size, initialize returns with no levels built.
      if ( layer == null )
      {
         Message.print(FormatWMS.class.getSimpleName(), "Layer '"+layerName+"' not found");
         return this;
      }
      else
      {
         Message.print(FormatWMS.class.getSimpleName(), "Found layer '"+layerName+"'");

         readLayerBounds();
         if ( minCorner == null )
         {
            Message.print(FormatWMS.class.getSimpleName(), "Layer '"+layerName+"' has no bounds in CRS '"+crs+"'");
            return this;
         }

         if ( pixelSize == 0.0 )
         {
            Message.print(FormatWMS.class.getSimpleName(), "The bounding box of the layer does not have the optional 'resx' or 'resy' attribute(s) to find the pixel size, set a fixed pixel size in the configuration file");
            return this;
         }
         else
         {
            Message.print(FormatWMS.class.getSimpleName(), "Pixel size is "+pixelSize);
         }

         // The full image size in pixels at the finest level, e.g. a 100000 units wide box at
         // pixel size 10 gives 10000.
         int imageWidth = (int)Math.round((maxCorner.x-minCorner.x)/pixelSize);
         int imageHeight = (int)Math.round((maxCorner.y-minCorner.y)/pixelSize);

         Message.print(FormatWMS.class.getSimpleName(), "Image size is ("+imageWidth+","+imageHeight+")");

         int groupCountX = Numbers.getNextPowerOfTwo(Numbers.countGroupsInt(imageWidth, 256));
         int groupCountY = Numbers.getNextPowerOfTwo(Numbers.countGroupsInt(imageHeight, 256));
         int groupCount = Numbers.maxInt(groupCountX, groupCountY);

         // levelCount becomes log2(groupCount)+1, e.g. groupCount 64 gives 7 levels and groupCount
         // 1 gives a single level.
         levelCount = 0; int level = 1;
         while ( level < groupCount )
         {
            ++levelCount;
            level *= 2;
         }
         ++levelCount;

         Message.print(FormatWMS.class.getSimpleName(), "The number of levels is "+levelCount);

         levels.clear();
         for ( int i = 0; i < levelCount; i++ )
         {
            // Level i has 2^i x 2^i tiles of 256 pixels. The resolution factor is 1.0 at the last
            // level and halves toward level 0.
            int counts = 1 << i;
            double resolution = 1.0/(0.0+(1 << (levelCount - 1 - i)));
            TileLevel tileLevel =
               new TileLevel(
                  ""+i,
                  null,
                  256,
                  256,
                  counts,
                  counts,
                  resolution);
            levels.add(tileLevel);
         }
         Message.print(FormatWMS.class.getSimpleName(), "Created all "+levels.size()+" levels");

         Message.print(FormatWMS.class.getSimpleName(), "The WMS OTM is ready");
         return this;
      }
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
    *   Get the affine transform for the given level.
    *
    *   @param level   the level
    */
   private AffineTransform getLevelTransform(TileLevel level)
   {
      int levelCounts = Integer.parseInt(level.getIdentifier());
      int levels = getLevels().size();
      // The scale is 2^(levels-1-i) times the pixel size, e.g. with 7 levels, pixel size 10 and
      // level 4 it is 40 units per pixel. The origin is the upper left corner (minx, maxy), with y
      // negated.
      int counts = (1 << (levels - 1 - levelCounts));
      double scaleXY = counts*pixelSize;
      AffineTransform affineTransform = new AffineTransform(
            scaleXY, 0.0, 0.0, -scaleXY,
            minCorner.x, maxCorner.y);
      return affineTransform;
   }

   /**
    *   Get the geo-reference.
    *
    *   @return  the affine transform if any
    */
   public final AffineTransform getGeoReference()
   {
      return getLevelTransform(levels.get(levels.size()-1));
   }
   
   /**
    *   Set the properties of the HTTP request to get the tile.
    *
    *   @param request    the request properties
    *   @param theX       the X cell coordinate of the tile
    *   @param theY       the Y cell coordinate of the tile
    *   @param theLevel   the zoom level of the tile
    */
   public final void setRequestProperties(Properties request, int theX, int theY, TileLevel theLevel)
   {
      // Every tile request carries the same Basic header as the capabilities request.
      if ( authorization != null )
      {
         request.setProperty("Authorization", "Basic "+authorization);
      }
   }

   /**
    *   Get the URL of the tile.
    *
    *   @param theX       the X cell coordinate of the tile
    *   @param theY       the Y cell coordinate of the tile
    *   @param theLevel   the zoom level of the tile
    */
   public final String getTileURL(int theX, int theY, TileLevel theLevel)
   {
      AffineTransform level = getLevelTransform(theLevel);

      // Shifting by 8 multiplies by 256, giving the pixel corners of the tile at this level.
      Point2D.Double xy0 = new Point2D.Double((theX << 8),       (theY << 8));
      level.transform(xy0, xy0);

      Point2D.Double xy1 = new Point2D.Double(((theX+1) << 8),   ((theY+1) << 8));
      level.transform(xy1, xy1);

      // Min and max are needed because the negated y scale puts the first corner at the top.
      double minx = Math.min(xy0.x, xy1.x), maxx = Math.max(xy0.x, xy1.x); 
      double miny = Math.min(xy0.y, xy1.y), maxy = Math.max(xy0.y, xy1.y);
      
      // Falls back to "1.1.1" when the capabilities root has no version attribute. The same text
      // is sent back as VERSION.
      String versionText = XMLDocuments.getAttributeValue(capabilities, "version", "1.1.1");
      String[] versionTokens = Strings.split(versionText, ".");
      int major = Numbers.getInteger(versionTokens[0], 0);
      int minor = Numbers.getInteger(versionTokens[1], 0);
      // Versions before 1.2 use SRS, later versions use CRS
      boolean capitalSRS = ((major < 2) && ((major != 1) || (minor < 2)));

      // Picks one of the configured URLs at random for each tile, so tiles are requested across
      // all of them.
      int index = Numbers.nextRandomInt(urls.length);
      String baseURL = withQueryMark(urls[index]);

      String url = baseURL;
      url += "&SERVICE=wms";
      url += "&VERSION="+versionText;
      url += "&REQUEST=GetMap";
      url += "&LAYERS="+layerName;
      url += "&STYLES=";
      if ( capitalSRS )
      {
         url += "&SRS=EPSG:"+crs;
      }
      else
      {
         url += "&CRS=EPSG:"+crs;
      }

      // In northing-easting order the BBOX lists y before x.
      if ( this.swapAxes )
      {
         url += "&BBOX="+miny+","+minx+","+maxy+","+maxx;
      }
      else
      {
         url += "&BBOX="+minx+","+miny+","+maxx+","+maxy;
      }

      // The width and height must match the 256-pixel tiles used for the levels and transforms.
      url += "&WIDTH=256";

      url += "&HEIGHT=256";

      url += "&FORMAT="+imageFormat;
      url += "&BGCOLOR=0xFFFFFF";

      Message.print(FormatWMS.class.getSimpleName(), "Level "+theLevel.getIdentifier()+" tile ("+theX+","+theY+") URL is '"+url+"'");
      return url;
   }
}
