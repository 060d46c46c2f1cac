/*
 * Serves small rectangular reads from a RawIntARGBImage through a cache that holds one strip of
 * the image. readRegion reuses the cached strip when a request has the same top row and height and
 * lies horizontally inside the strip. Otherwise it reloads a strip that starts at x, is twelve
 * times the requested width and is clipped to the image edge. It then copies the requested block
 * out of the strip.
 */
package com.torvibex.toolx.image.ext.oif;

import com.torvibex.tool.image.images.RawIntARGBImage;

import java.awt.Rectangle;

final class WriteBufferARGB
{
    private RawIntARGBImage image;
    private int width;
    private int height;

    private Rectangle cacheRect;
    /**
     * False until the first read, so the first call always loads a strip.
     */
    private boolean cacheValid;
    private int[] cache;

    WriteBufferARGB( RawIntARGBImage image )
    {
        this.image = image;
        this.width = image.getWidth();
        this.height = image.getHeight();
        this.cacheRect = new Rectangle();
        this.cache = new int[ 0 ];
    }

    final RawIntARGBImage getImage()
    { return this.image; }

    final void readRegion( int x, int y, int width, int height, int[] dst )
        throws Exception
    {
        boolean ok = this.cacheValid;

        if( ok )
        {
            if( this.cacheRect.y != y ) ok = false;
            else if( this.cacheRect.height != height ) ok = false;
            else if( x < this.cacheRect.x ) ok = false;
            else if( x + width > this.cacheRect.x + this.cacheRect.width )
                ok = false;
        }

        if( !ok )
        {
            // read ahead twelve times the requested width, clipped to the image
            int w = width * 12;
            // Example: a request 64 wide at x = 900 in an image 1000 wide asks for 768 columns but
            // gets 100.
            if( x + w > this.width ) w = this.width - x;
            this.cacheRect.x = x;
            this.cacheRect.y = y;
            this.cacheRect.width = w;
            this.cacheRect.height = height;
            int n = this.cacheRect.width * this.cacheRect.height;
            // The cache array only grows, and it is reused whenever it is large enough.
            if( this.cache.length < n ) this.cache = new int[ n ];
            this.image.grabIntARGB( this.cacheRect.x, this.cacheRect.y,
                this.cacheRect.width, this.cacheRect.height, this.cache );
            this.cacheValid = true;
        }

        int c = x - this.cacheRect.x;
        // The copy packs the block into dst with a stride of width, so dst needs at least width *
        // height entries; the cache stride is the strip width.
        for( int i = 0, k = 0, kk; i < height; i++ )
        {
            kk = i * this.cacheRect.width + c;
            for( int j = 0; j < width; j++, k++, kk++ )
                dst[ k ] = this.cache[ kk ];
        }
    }

}
