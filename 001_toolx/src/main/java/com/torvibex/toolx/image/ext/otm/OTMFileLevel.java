/*
 * Exposes one resolution level of an OTM tile pyramid as a TiledImage. It reads every size and
 * count live from the reader's TileFormat instead of caching them, so the reader must already be
 * open. levelIndex selects the entry in the format's level list. imageIndex is the level's
 * position in the reader's multi-resolution set, and it drives the transform scale and the
 * TileData tag. Tile reads build one URL-backed ImageLoader per tile in a horizontal run of tn
 * tiles starting at (tx,ty); the async path also starts each load and waits for all of them before
 * resolving.
 */
package com.torvibex.toolx.image.ext.otm;

import com.torvibex.tool.Transforms;
import com.torvibex.tool.http.HTTPDownloader;
import com.torvibex.tool.image.tile.TileData;
import com.torvibex.tool.image.tile.TiledImage;
import com.torvibex.tool.image.util.ImageLoader;
import com.torvibex.tool.image.util.ImageLoaderURL;
import com.torvibex.tool.io.FileContents;
import com.torvibex.tool.promise.APromise;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Properties;

final class OTMFileLevel implements TiledImage
{
    //the FileReader that will read the level data.
    private OTMFileReader reader;
    //The index of the level in the level list of the reader.
    private int levelIndex;
    //The index of the level used to build the multi-resolution image.
    private int imageIndex;

    /**
     * The reader builds one instance per level with imageIndex = count-1-levelIndex, so with 3
     * levels the entry at levelIndex 2 gets imageIndex 0.
     */
    OTMFileLevel(OTMFileReader reader, int levelIndex, int imageIndex)
    {
        this.reader=reader;
        this.levelIndex=levelIndex;
        this.imageIndex=imageIndex;
    }
    public final int getImageIndex()
    {
        return imageIndex;
    }

    @Override
    public final int getWidth()
    {
        // Every getter re-reads the level through reader.getFormat(), and closeFile sets that
        // format to null, so these calls would then dereference null.
        TileLevel level=reader.getFormat().getLevels().get(this.levelIndex);
        return level.getImageSizeX();
    }
    @Override
    public final int getHeight()
    {
        TileLevel level=reader.getFormat().getLevels().get(this.levelIndex);
        return level.getImageSizeY();
    }

    @Override
    public final int getTileWidth()
    {
        TileLevel level=reader.getFormat().getLevels().get(this.levelIndex);
        return level.getTileSizeX();
    }
    @Override
    public final int getTileHeight()
    {
        TileLevel level=reader.getFormat().getLevels().get(this.levelIndex);
        return level.getTileSizeY();
    }

    @Override
    public final int getTileCountX()
    {
        TileLevel level=reader.getFormat().getLevels().get(this.levelIndex);
        return level.getTileCountX();
    }
    @Override
    public final int getTileCountY()
    {
        TileLevel level=reader.getFormat().getLevels().get(this.levelIndex);
        return level.getTileCountY();
    }

    @Override
    public final AffineTransform getGeoTransform()
    {
        AffineTransform tr=this.reader.getGeoTransform();
        // Null passes straight through when the reader holds no georeference.
        if (tr==null)
            return null;
        
        // Each image index doubles the pixel size on both axes: imageIndex 0 keeps scale 1, and
        // imageIndex 2 gives 1<<2 = 4.
        int scale=1<<imageIndex;
        // The scale goes onto the value Transforms.copy returns, not onto the reader's transform
        // object, which all levels share.
        tr=Transforms.copy(tr);
        tr.scale(scale,scale);
        
        return tr;
    }
    
    @Override
    public final Point2D.Double getTileGridOffset()
    {
        TileLevel level=reader.getFormat().getLevels().get(this.levelIndex);
        return new Point2D.Double(level.getOrigin().getX(),level.getOrigin().getY());
    }
    @Override
    public final double getPixelSizeScale()
    {
        TileLevel level=reader.getFormat().getLevels().get(this.levelIndex);
        return level.getZoomLevel();
    }

    public final Rectangle getTileBounds(int tx, int ty)
    {
        // Pixel rectangle of tile (tx,ty), derived from the level's image and tile sizes.
        return TileData.getImageTileBounds(
            getWidth(),getHeight(),getTileWidth(),getTileHeight(),tx,ty);
    }
    public final boolean isTileAvailable(int tx, int ty)
    {
        TileLevel level=reader.getFormat().getLevels().get(this.levelIndex);
        // The range checks run first, so tileInside only ever sees indices inside the level's tile
        // grid; negative or too-large indices give false.
        if (tx<0)
            return false;
        if (ty<0)
            return false;
        if (tx>=level.getTileCountX())
            return false;
        if (ty>=level.getTileCountY())
            return false;
        return level.tileInside(tx,ty);
    }
    public final TileData readTileData(int tx, int ty, int tn) throws Exception
    {
        return null;
    }
    public final boolean readTileMetaData(FileContents metaFile) throws Exception
    {
        return true;
    }
    public final TileData readTileData2(int tx, int ty, int tn, FileContents metaFile) throws Exception
    {
        // When the metadata file is unavailable no loaders are built, and the caller gets null
        // rather than an empty TileData.
        if (metaFile.isAvailable()==false)
            return null;
        TileFormat format=this.reader.getFormat();
        TileLevel level=format.getLevels().get(this.levelIndex);

        ImageLoader[] loaders=new ImageLoader[tn];
        // Builds one loader per tile in columns tx..tx+tn-1 on row ty; for example tx=5 and tn=3
        // covers columns 5, 6 and 7. A slot stays null when the format gives no URL for that tile.
        for (int i=0;i<tn;i++)
        {
            Rectangle pixelBounds=this.getTileBounds(tx+i,ty);
            String url=format.getTileURL(tx+i,ty,level);
            if (url!=null)
            {
                Properties reqProps=new Properties();
                format.setRequestProperties(reqProps,tx+i,ty,level);
                // Loaders are only constructed here, not started, unlike in loadTileLoaders.
                loaders[i]=new ImageLoaderURL(url,pixelBounds,reqProps);
            }
        }
        // The TileData is tagged with imageIndex, not levelIndex, to match the reader's image
        // numbering.
        TileData data=new TileData(imageIndex,tx,ty,tn,null,null);
        data.setTileLoaders(loaders);
        return data;
    }

    
    private void loadTileLoaders(int tx, int ty, int tn, TileData data, APromise<TileData> promise) throws Exception
    {
        TileFormat format=this.reader.getFormat();
        TileLevel level=format.getLevels().get(this.levelIndex);

        ImageLoader[] loaders=new ImageLoader[tn];
        // Holds only the loads actually started, so slots without a URL add nothing to wait for.
        ArrayList<APromise> promises=new ArrayList<APromise>();
        for (int i=0;i<tn;i++)
        {
            Rectangle pixelBounds=this.getTileBounds(tx+i,ty);
            String url=format.getTileURL(tx+i,ty,level);
            if (url!=null)
            {
                Properties reqProps=new Properties();
                format.setRequestProperties(reqProps,tx+i,ty,level);
                ImageLoaderURL loaderUrl=new ImageLoaderURL(url,pixelBounds,reqProps);
                promises.add(loaderUrl.load());
                loaders[i]=loaderUrl;
            }
        }
        //Wait until all the loading is done
        APromise.all(promises).waitFor();
        // Loaders are attached only after every load has finished, and then the promise is
        // resolved, all on the calling thread.
        data.setTileLoaders(loaders);
        promise.resolve(data);
    }
    
    public final APromise<TileData> readTileDataAsync(int tx, int ty, int tn) throws Exception
    {
        TileData data=new TileData(imageIndex,tx,ty,tn,null,null);
        APromise<TileData> promise=new APromise<TileData>();
        // loadTileLoaders blocks until its loads complete, so the promise is already resolved when
        // returned, and exceptions thrown while building loaders propagate from this call.
        loadTileLoaders(tx,ty,tn,data,promise);
        return promise;
    }
    public final APromise<Object> readTileInfoAsync(int tx, int ty) throws Exception
    {
        TileFormat format=this.reader.getFormat();
        TileLevel level=format.getLevels().get(this.levelIndex);
        
        String url=format.getTileInfoURL(tx,ty,level);
        // If the format has no info URL for this tile, the result is a promise of null rather than
        // an error.
        if (url==null)
            return APromise.promise(null);

        HTTPDownloader client=new HTTPDownloader();
        // Issues a GET with empty request and response properties and asks for the result as XML.
        return client.downloadAsync("GET",
            url,new Properties(),null,new Properties(),"XML");
    }

    public final double[] getMinMaxRasterSample(TileData data, int vi)
    {
        return null;
    }
}
