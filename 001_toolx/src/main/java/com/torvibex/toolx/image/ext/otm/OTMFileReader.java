/*
 * Opens an .otm text configuration file and turns it into a multi-resolution tiled image set
 * backed by a web tile service. Opening reads key/value lines and picks a TileFormat
 * implementation from the Format entry, then initializes it. It takes a georeference from a
 * sibling .geo file, from the format, or from a spherical fallback, and builds an ImageInfo plus
 * one OTMFileLevel per format level. The levels call back into getFormat and getGeoTransform, so
 * opening must set that state before any tile access, and closeFile clears it. Every image uses
 * one fixed 4-band 8-bit ARGB model, and tile pixels come through URL loaders that the levels
 * create.
 */
package com.torvibex.toolx.image.ext.otm;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.Transforms;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.http.HTTPDownloader;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageInfo;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.StandardModels;
import com.torvibex.tool.image.tile.TileData;
import com.torvibex.tool.image.tile.TiledImage;
import com.torvibex.tool.image.tile.TiledImageSet;
import com.torvibex.tool.image.util.GeoreferenceFile;
import com.torvibex.tool.image.util.ImageLoader;
import com.torvibex.tool.image.util.ImageLoaderURL;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.promise.APromise;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** 
 * Class for reading OTM files.
 *
 */
public final class OTMFileReader implements TiledImageSet
{
    //The only image model used.
    static final ImageSampleModel sampleModel=StandardModels.SM_4BAND_8BIT_PACKED;
    static final ImageColorModel colorModel=StandardModels.CM_ARGB;
    /**
     * Set to 1 after a successful open and reset to 0 by closeFile; isFileReady reads it.
     */
    private int openState=0;
    
    /**
     * Accepts by name only: the lowercased name must end in .otm, and the contents are not
     * checked.
     */
    public static boolean acceptsFile(String fileName)
    {
        String lowerName=Strings.toLowerCase(fileName);
        if (Strings.endsWith(lowerName,".otm")==false)
            return false;
        return true;        
    }
    public static String[] getFormats()
    {
        // These are the formats offered to users; openInternal also accepts wms and wmts, which
        // are not in this list, so isFormat returns false for them.
        String[] fmts={"GoogleMaps","VirtualEarth","Oracle","OpenStreetMap","Generic","TileMapService"};
        return fmts;
    }
    /**
     * Returns false only for GoogleMaps and VirtualEarth in any letter case; every other string,
     * unknown ones included, gets true.
     */
    public static boolean showDiskCacheName(String format)
    {
        if (Strings.equalsIgnoreCase(format,"GoogleMaps"))
            return false;
        if (Strings.equalsIgnoreCase(format,"VirtualEarth"))
            return false;
        return true;
    }
    public static boolean isFormat(String format)
    {
        // Case-insensitive membership test against the getFormats list.
        String[] availableFormats=getFormats();
        for (int i=0;i<availableFormats.length;i++)
            if (Strings.equalsIgnoreCase(format,availableFormats[i]))
                return true;
        return false;
    }
    public static String getNameConfigMapUrl()
    {
        // Config key for the base URL; openInternal reads the same MapUrl key.
        return "MapUrl";
    }
    public static OTMConfigDefinition[] getConfigDefinitions(String format)
    {
        boolean knownFormat=false;
        if (isFormat(format))
            knownFormat=true;
        ArrayList<OTMConfigDefinition> params=new ArrayList<OTMConfigDefinition>();
        // Format and base URL entries are always offered; Levels only for listed formats, and
        // DiskCacheName only for listed formats that showDiskCacheName allows.
        params.add(new OTMConfigDefinition("Format",0,"Format","The name of the format",format,false));
        params.add(new OTMConfigDefinition(getNameConfigMapUrl(),2,"Base URL","Enter the base URL of the web resource (required).","",true));
        if (knownFormat)
            params.add(new OTMConfigDefinition("Levels",1,"Levels","Enter the levels of the web resource (optional).",Integer.valueOf(1),true));
        if (knownFormat && showDiskCacheName(format))
            params.add(new OTMConfigDefinition("DiskCacheName",0,"Disk Cache","Enter the disk cache name of the web resource (optional).","",true));
        return params.toArray(new OTMConfigDefinition[0]);
    }
    //*****************
    private String fileName=null;
    /**
     * Key/value entries parsed from the file and handed to the format constructors.
     */
    private DataKey config=null;
    /**
     * Set from the Format key; initialize() then replaces it with the object it returns.
     */
    private TileFormat format=null;
    private ImageInfo imageInfo=null;
    /**
     * Comes from the .geo file when one is present, otherwise from imageInfo; each level scales it
     * by its own image index.
     */
    private AffineTransform geoTransform=null;
    /**
     * Indexed by position in the format's level list, not by image number; getTiledImage reverses
     * the index.
     */
    private OTMFileLevel[] levels;
    
    public final void openFile(String fileName) throws Exception
    {
        this.fileName=fileName;
        openInternal(null);
    }

    private static DataKey readConfig(String fileName) throws Exception
    {
        // Each line becomes a child key, split at the first '=' or, when there is none, at the
        // first space, with both sides trimmed. For example 'Levels = 18' gives Levels/18 and
        // 'Format Generic' gives Format/Generic. Duplicate keys are all added in file order.
        DataKey config=new DataKey("","");
        ArrayList<String> lines=FileSystem.readWholeTextFile(fileName);
        for (String line:lines)
        {
            int pos=Strings.indexOf(line,"=");
            if (pos<0)
                pos=Strings.indexOf(line," ");
            String key=Strings.trim(Strings.substring(line,0,pos));
            String value=Strings.trim(Strings.substringFrom(line,pos+1));
            config.addChild(new DataKey(key,value));
        }
        return config;
    }

    static ImageInfo createImageInfo(TileFormat format, AffineTransform worldTransform) throws Exception
    {
        ArrayList<TileLevel> levels=format.getLevels();
        
        // The last entry of the level list supplies the size used as the whole image size.
        TileLevel topLevel=levels.get(levels.size()-1);
        int width=topLevel.getImageSizeX();
        int height=topLevel.getImageSizeY();
        Message.print("OTMFileReader", "Level count: "+format.getLevels().size());
        Message.print("OTMFileReader", "Tile size: ("+topLevel.getTileSizeX()+","+topLevel.getTileSizeY()+")");
        Message.print("OTMFileReader", "Image size: ("+width+","+height+")");
        
        double[] scales=new double[levels.size()];
        // Walks from the last level to the first, recording zoom levels, and drops the array to
        // null as soon as a level's zoom is exactly half the zoom of the entry before it. For
        // example, zooms [4,2,1] match 0.5*2==1 at once and give null, while [1,2,4] never match
        // and are passed on as scales.
        for (int i=0;i<levels.size();i++)
        {
            int j=levels.size()-1-i;
            scales[j]=levels.get(j).getZoomLevel();
            if (j>0 && 0.5*levels.get(j-1).getZoomLevel()==levels.get(j).getZoomLevel())
            {
                scales=null;
                break;
            }
        }
        
        AffineTransform geoTransform;
        // Priority order: the external .geo transform scaled by the first level's zoom, then the
        // format's own georeference, then the spherical fallback.
        if (worldTransform!=null)
        {
            double scale=levels.get(0).getZoomLevel();
            geoTransform=Transforms.copy(worldTransform);
            geoTransform.scale(scale,scale);
            Message.print("OTMFileReader", "Using .geo georeference.");
        }
        else if (format.getGeoReference()!=null)
        {    
            geoTransform=format.getGeoReference();
            Message.print("OTMFileReader", "Using TileFormat georeference.");
        }
        else
        {
            //spheric fallback: the image width spans the whole earth perimeter
            double radius=format.getEarthRadius();
            double perimeter=2*Math.PI*radius;
            // Example: a radius of 1000 gives a perimeter of about 6283.19, so with width 256 each
            // pixel spans about 24.54 units. The translation centres the image on 0,0, and the
            // negative y scale makes y grow upward.
            double pixelSize=perimeter/width;
            geoTransform=new AffineTransform(
                pixelSize,0,
                0,-pixelSize,
                -0.5*width*pixelSize,0.5*height*pixelSize);

            Message.print("OTMFileReader", "Using Spheric georeference.");
        }
        Message.print("OTMFileReader", "GeoTransform: "+geoTransform);

        Properties props=new Properties();
        // createInverse throws if the chosen transform cannot be inverted, which aborts the open.
        ImageInfo info=new ImageInfo(0,width,height,
            scales,sampleModel,colorModel,null,null,null,
            geoTransform,geoTransform.createInverse(),props);
        info.setCRS(format.getCRS());
        return info;
    }
    private static int fetchLevelCount(String mapUrl) throws Exception
    {
        final String TILE_SERVICE_2="ImageTileService";
        int levelCount=0;
        // Only URLs containing ImageTileService are queried; any other URL, or a null response,
        // leaves the count at 0.
        int pos=Strings.indexOf(mapUrl,TILE_SERVICE_2);
        if (pos>=0)
        {
            String url=mapUrl+"/0/0/0.info";
            HTTPDownloader client=new HTTPDownloader();
            Properties reqProps=new Properties();
            Properties resProps=new Properties();
            Message.print("OTMFileReader","Fetching level count from OTM '"+url+"'");
            APromise<Object> promise=client.downloadAsync("GET",url,reqProps,null,resProps,"XML");
            // Blocks on the request for /0/0/0.info and reads the levelCount child of the XML
            // root, with 0 as the fallback passed to Numbers.getInteger.
            Document res=(Document)promise.waitFor();
            if (res!=null)
            {
                Element root=XMLDocuments.getDocumentElement(res);
                levelCount=Numbers.getInteger(XMLDocuments.getChildValue(root,"levelCount",null),0);
                Message.print("OTMFileReader","Found level count "+levelCount);
            }
        }
        return levelCount;
    }
    private OTMFileReader openInternal(APromise<TiledImageSet> promise) throws Exception
    {
        String name=this.fileName;
        Message.print("OTMFileReader","Opening OTM file '"+name+"' (with .geo fix)");
        config=readConfig(name);
        // Levels defaults to 1, and a non-integer value makes Integer.parseInt throw
        // NumberFormatException. The value -1 asks the server for the count, using only the first
        // of the space-separated URLs.
        String levelsStr=config.getChildValue("Levels","1");
        int levels=Integer.parseInt(levelsStr);
        String mapUrl=config.getChildValue("MapUrl","");
        // MapUrl may hold several space-separated URLs; some formats receive the split array and
        // others the raw string.
        String[] mapUrls=Strings.split(Strings.trim(mapUrl)," ");
        Message.print("OTMFileReader","OTM url is '"+mapUrl+"'");
        if (levels==-1)
            levels=fetchLevelCount(mapUrls[0]);
        
        String format=config.getChildValue("Format","");
        // Cleared first, so an unmatched format name leaves it null and reaches the invalid-format
        // error below.
        this.format=null;
        if (Strings.getLength(format)==0)
            throw new RuntimeException("OTMFileReader : Missing tile image 'FORMAT' value from '"+name+"'");
        // Format names are matched case-insensitively.
        if (Strings.equalsIgnoreCase(format,"GoogleMaps"))
            this.format=new FormatGoogleMaps(levels,mapUrl,config);
        else if (Strings.equalsIgnoreCase(format,"VirtualEarth"))
            this.format=new FormatVirtualEarth(levels,mapUrl);
        else if (Strings.equalsIgnoreCase(format,"Oracle"))
            this.format=new FormatOracle(levels,mapUrl,config);
        else if (Strings.equalsIgnoreCase(format,"OpenStreetMap"))
            this.format=new FormatOpenStreetMap(levels,mapUrls,config);
        else if (Strings.equalsIgnoreCase(format,"Generic"))
            this.format=FormatGeneric.create(levels,mapUrls,config);
        else if (Strings.equalsIgnoreCase(format,"TileMapService"))
            this.format=new FormatTileMapService(mapUrl);
        else if (Strings.equalsIgnoreCase(format,"wms"))
        {
            this.format=new FormatWMS(mapUrls,config);
            // The WMS branch calls configure after construction, passing the level count, which
            // its constructor does not receive.
            this.format.configure(levels, mapUrls, config);
        }
        else if (Strings.equalsIgnoreCase(format,"wmts"))
        {
            // wmts is loaded by class name at run time, so ClassNotFoundException is thrown when
            // that plug-in is not on the classpath.
            TileFormatFactory factory = (TileFormatFactory) Class.forName("com.torvibex.plugin.wmts.orbit.FormatWMTS").newInstance();
            this.format=factory.createTileFormat(name, format, config, mapUrls);
        }
        
        if (this.format==null)
        {
            Message.print("OTMFileReader","Invalid tile image format '"+format+"' from '"+name+"'");
            throw new RuntimeException("OTMFileReader : Invalid tile image format '"+format+"' from '"+name+"'");
        }
        // initialize returns the format to keep, and that object replaces the constructed one.
        this.format=this.format.initialize();
        
        // Looks for a file with the same base name and a .geo extension, and reads its world
        // transform synchronously by waiting on the async reader.
        String geoFile=FileSystem.replaceExtension(name,"geo");
        boolean hasGeoFile=FileSystem.exists(geoFile);
        if (hasGeoFile)
        {
            geoTransform=GeoreferenceFile.readWorldFileAsync(geoFile).waitFor();
        }
        if (hasGeoFile)
            Message.print("OTMFileReader","Found external georeference: "+geoTransform);
        
        imageInfo=OTMFileReader.createImageInfo(this.format,geoTransform);
        // Without a .geo transform, the one stored is whatever ImageInfo carries, so the levels
        // and ImageInfo share it.
        if (geoTransform==null)
            geoTransform=imageInfo.getTransform();
        
        this.levels=new OTMFileLevel[this.format.getLevels().size()];
        for (int i=0;i<this.levels.length;i++)
            this.levels[i]=new OTMFileLevel(this,i,this.levels.length-1-i);

        Message.print("OTMFileReader","Opened OTM '"+name+"'");
        // Reached only after every earlier step succeeds; any exception above leaves the state as
        // it was and the promise unresolved.
        this.openState=1;
        if (promise!=null)
            promise.resolve(this);
        return this;
    }
    public final APromise<TiledImageSet> openFileAsync(String fileName) throws Exception
    {
        this.fileName=fileName;
        APromise<TiledImageSet> promise=new APromise<TiledImageSet>();
        // openInternal runs to completion on the calling thread, so the returned promise is
        // already resolved, and open errors are thrown from this call instead of being delivered
        // through the promise.
        openInternal(promise);
        return promise;
    }
    public final void closeFile() throws Exception
    {
        // After this, getFormat returns null, so the methods below that delegate to the format,
        // and the level getters, need a fresh open.
        this.openState=0;
        this.fileName=null;
        this.config=null;
        this.format=null;
        this.imageInfo=null;
        this.geoTransform=null;
    }
    final TileFormat getFormat()
    {
        return this.format;
    }
    final AffineTransform getGeoTransform()
    {
        return this.geoTransform;
    }
    public final String getFileName()
    {
        return this.fileName;
    }
    public final boolean isFileReady()
    {
        // True only after an open has completed and before closeFile.
        if (this.openState==1)
            return true;
        return false;
    }
    public final int getVersion()
    {
        return 0;
    }

    public final boolean isMultiResolution()
    {
        return true;
    }

    public final int getSamplesPerPixel()
    {
        return OTMFileReader.sampleModel.getBandCount();
    }
    public final int getSampleDataType()
    {
        return OTMFileReader.sampleModel.getSampleDataType();
    }
    public final ImageSampleModel getSampleModel()
    {
        return OTMFileReader.sampleModel;
    }
    public final ImageColorModel getColorModel()
    {
        return OTMFileReader.colorModel;
    }
    public final Double getRasterBackground()
    {
        return null;
    }
    public final Double getRasterMissingValue()
    {
        return null;
    }
    public final double[] getMinMaxRasterSample()
    {
        return null;
    }
    public final String getCRS()
    {
        // Delegates to the format and requires an open file.
        return this.format.getCRS();
    }
    public final Rectangle2D getSpatialBounds()
    {
        return this.format.getSpatialBounds();
    }
    public final int getTiledImageCount()
    {
        return this.format.getLevels().size();
    }
    public final TiledImage getTiledImage(int i)
    {
        // Reverses the index: image 0 is the last level-list entry, whose size createImageInfo
        // uses as the image size. With 3 levels, image 0 maps to levels[2] and image 2 maps to
        // levels[0].
        int level=(this.format.getLevels().size()-1)-i;
        return this.levels[level];
    }
    public final int getTileHeaderDataSize(TileData tileData, int vi)
    {
        return 0;
    }
    public final int getTileDataSize(TileData tileData, int vi)
    {
        return 0;
    }
    public static String[] getImageFormats()
    {
        String[] formats={"gif","png","jpg","jpeg","tif","tiff"};
        return formats;
    }
    public static String getTileContentTypeFromExtension(String extension)
    {
        // Matching is case-insensitive; jpg and jpeg share image/jpeg, tif and tiff share
        // image/tiff, and any other extension gives null.
        if (Strings.equalsIgnoreCase(extension,"gif"))
            return "image/gif";
        if (Strings.equalsIgnoreCase(extension,"png"))
            return "image/png";
        if (Strings.equalsIgnoreCase(extension,"jpg"))
            return "image/jpeg";
        if (Strings.equalsIgnoreCase(extension,"jpeg"))
            return "image/jpeg";
        if (Strings.equalsIgnoreCase(extension,"tif"))
            return "image/tiff";
        if (Strings.equalsIgnoreCase(extension,"tiff"))
            return "image/tiff";
        return null;
    }
    public final String getTileContentType(TileData data, int vi)
    {
        // Expects the loader in slot vi to be the ImageLoaderURL the levels create; the type comes
        // from the URL's extension and is null when the URL has no extension or an unknown one.
        ImageLoaderURL loader=(ImageLoaderURL)data.getTileLoader(vi);
        String extension=FileSystem.getExtension(loader.getURL());
        if (extension==null)
            return null;
        return OTMFileReader.getTileContentTypeFromExtension(extension);
    }
    public final ImageLoader[] decodeTileData(int tx, int ty, int vi, int vn, int tn, TileData data, int ti, int tk)
    {
        ImageLoader[] srcLoaders=data.getTileLoaders();
        ImageLoader[] loaders=new ImageLoader[tk];
        // Copies tk loaders starting at slot ti, so ti+tk must not exceed the array length; for
        // example ti=2 and tk=3 copies slots 2, 3 and 4. The other parameters are not used.
        for (int i=0;i<tk;i++)
            loaders[i]=srcLoaders[ti+i];
        return loaders;
    }

}
