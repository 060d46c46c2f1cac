package com.torvibex.toolx.image.ext.imageio;

import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.images.ImageARGB32;
import com.torvibex.tool.image.images.RawIntARGBImage;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Vector;

/**
 Provide a view of a <code>StandardImage</code> as a <code>RenderedImage</code>.

 The image is exposed as a single tile of RGB bytes.

 Note regarding performance of <code>getTile(0,0)</code> :
 Each call to <code>getTile(0,0)</code> fills a byte array
 containing the entire image. This can be time consuming and is
 discouraged.
 */

final class RenderedStandardImage implements RenderedImage
{
	// The underlying image
	private RawIntARGBImage image;
	private ColorModel colorModel;
	private SampleModel sampleModel;
	private DataBufferByte dataBuffer;
	private int tileSize;

	// For fillRowBytes
	private int[] pixelCache;
	private int cachedX;
	private int cachedY;

	// For performance reporting
	private long pixelsServed;
	private long reportThreshold=1000000; // Report every 1M pixels

	/**
	 Create a new <code>RenderedStandardImage</code> viewing the given image.
	 */
	RenderedStandardImage(StandardImage image, int minImageWidth)
	{
		// Create the appropriate image
		this.image=ImageARGB32.create(image);
		this.tileSize=256;

		// Image is always RGB
		int[] bp = {8,8,8}; // bits per pixel
		colorModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB),bp,false,false,
				Transparency.OPAQUE,DataBuffer.TYPE_BYTE);

		// Avoid java bug 5101502 (width*height >= Integer.MAX_VALUE),
		// unless disabled in the settings
		String fixSetting=Settings.get("fix.bug.5101502","true");
		int w=image.getWidth();
		int h=image.getHeight();
		if ( ((long)w)*h>=Integer.MAX_VALUE && fixSetting.equalsIgnoreCase("true") )
		{
			Message.printWarning("RenderedStandardImage","Fixing javabug 5101502 (width*height >= Integer.MAX_VALUE)");
			w=1;
			h=1;
		}

		// Three interleaved byte bands: R, G, B
		sampleModel=new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE,w,h,3,3*w,new int[]{0,1,2});

		// The data buffer must at least hold a full row of bytes.
		dataBuffer = new DataBufferByte(this.image.getWidth()*3);

		// The cache for fillRowBytes
		pixelCache=new int[tileSize*tileSize];
		cachedX=-1;
		cachedY=-1;
	}

	public final int getMinX()
	{
		return 0;
	}

	public final int getMinY()
	{
		return 0;
	}

	public final int getWidth()
	{
		return image.getWidth();
	}

	public final int getHeight()
	{
		return image.getHeight();
	}

	public final int getTileWidth()
	{
		return image.getWidth();
	}

	public final int getTileHeight()
	{
		return image.getHeight();
	}

	public final int getMinTileX()
	{
		return 0;
	}

	public final int getMinTileY()
	{
		return 0;
	}

	public final int getNumXTiles()
	{
		return 1;
	}

	public final int getNumYTiles()
	{
		return 1;
	}

	public final int getTileGridXOffset()
	{
		return 0;
	}

	public final int getTileGridYOffset()
	{
		return 0;
	}

	public final ColorModel getColorModel()
	{
		return colorModel;
	}

	public final SampleModel getSampleModel()
	{
		return sampleModel;
	}

	public final Object getProperty(String name)
	{
		return null;
	}

	public final String[] getPropertyNames()
	{
		return new String[0];
	}

	public final Vector<RenderedImage> getSources()
	{
		return null;
	}

	/**
	 Fill the byte array with RGB values
	 for the requested pixels coordinates, using a cached tile.

	 @return true if the row was filled, false if the row can't be filled.
	 */
	private boolean fillRowBytes(Rectangle rec_pix, byte[] rowData)
	{
		// Compute tile coordinates
		int xTile = rec_pix.x%tileSize;
		if ( xTile!=0 )
			return false;

		// Height of fillRowBytes() must be 1
		if ( rec_pix.height!=1 )
			return false;

		int yTile = rec_pix.y%tileSize;
		int dstXTile = rec_pix.x;
		int dstYTile = rec_pix.y-yTile;

		int tileWidth=Math.min(getWidth()-dstXTile,tileSize);
		int tileHeight=Math.min(getHeight()-dstYTile,tileSize);

		// Width of fillRowBytes must always match one tiled image
		if ( rec_pix.width!=tileWidth )
			return false;

		if ( cachedX!=dstXTile || cachedY!=dstYTile )
		{
			try
			{
				image.grabIntARGB(dstXTile,dstYTile,tileWidth,tileHeight,pixelCache);
			}
			catch (Exception e)
			{
				throw new RuntimeException("RenderedStandardImage : Error while grabbing pixels");
			}

			cachedX=dstXTile;
			cachedY=dstYTile;
		}

		int read=yTile*tileWidth;

		// Write[0-2] to byte array
		int write=0;
		int rgb;
		for(int xIndex=0;xIndex<tileWidth; xIndex++)
		{
			rgb=pixelCache[read++];
			rowData[write++]=(byte)(rgb>>>16);
			rowData[write++]=(byte)(rgb>>>8);
			rowData[write++]=(byte)rgb;
		}

		return true;
	}

	private WritableRaster createRaster(Rectangle rec_pix)
	{
		int tileWidth=rec_pix.width;
		int tileHeight=rec_pix.height;

		// Number of bytes required to store all pixels for ALL bands
		int newBufferSize = 3 * tileWidth * tileHeight;
		if ( dataBuffer.getData().length<newBufferSize )
		{
			// Allocate a buffer that's a little bit larger
			dataBuffer = new DataBufferByte(newBufferSize+4096);
		}

		byte[] tmpBytes = dataBuffer.getData();

		// The buffer is reused between calls.
		if (!fillRowBytes(rec_pix,tmpBytes))
		{

			int[] rgb = new int[tileWidth];

			// Fill in the byte array one row at a time
			int write=0; // write pointer in tmpBytes
			for(int yIndex=0;yIndex<tileHeight;yIndex++)
			{
				// Load the requested range of pixels (1 row) from the underlying image
				// to an array
				try
				{
					image.grabIntARGB(rec_pix.x,rec_pix.y+yIndex,tileWidth,1,rgb);
				}
				catch (Exception e)
				{
					throw new RuntimeException("RenderedStandardImage : Error while grabbing pixels");
				}

				int r;
				int g;
				int b;

				for(int xIndex=0;xIndex<tileWidth; xIndex++)
				{
					int rgbValue=rgb[xIndex];

					// Split the ARGB value into its R, G and B bytes
					r=rgbValue>>>16;
					tmpBytes[write++]=(byte)r;

					g=rgbValue>>>8;
					tmpBytes[write++]=(byte)g;

					b=rgbValue;
					tmpBytes[write++]=(byte)b;
				}
			}
		}
		pixelsServed += tileWidth*tileHeight;

		// Report progress every million pixels
		if ( pixelsServed>reportThreshold )
		{
			Message.print("RenderedStandardImage","Served "+pixelsServed+" pixels");
			while ( pixelsServed>reportThreshold ) reportThreshold+=1000000;
		}

		// When giving back the bytes, be careful : we need the correct width parameter
		// in the PixelInterleavedSampleModel. Hence, it is not enough to just give back
		// a mask of tmpBytes.
		PixelInterleavedSampleModel model=new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE,tileWidth,tileHeight,3,3*tileWidth,new int[]{0,1,2});

		// Create a raster with the data buffer
		return Raster.createWritableRaster(model,dataBuffer,rec_pix.getLocation());
	}

	/**
	 Return a tile from coordinates.
	 Only tile index (0,0) exists; it holds all pixels of the image.
	 */
	public final Raster getTile(int tileX, int tileY)
	{
		if ( tileX<0 )
			throw new IllegalArgumentException("RenderedStandardImage : Invalid tile x index: "+tileX);
		if ( tileY<0 )
			throw new IllegalArgumentException("RenderedStandardImage : Invalid tile y index: "+tileY);
		if ( tileX>0 )
			throw new IllegalArgumentException("RenderedStandardImage : Invalid tile x index: "+tileX+">=1");
		if ( tileY>0 )
			throw new IllegalArgumentException("RenderedStandardImage : Invalid tile y index: "+tileY+">=1");

		// When tile (0,0) is requested,
		// return ALL the pixels
		int w=getWidth();
		int h=getHeight();
		return createRaster(new Rectangle(0,0,w,h));
	}

	/**
	 Returns all pixels of the image.
	 Returned pixels are ALWAYS starting at (0,0).
	 */
	public final Raster getData()
	{
		// All the pixels have been requested.
		int w=getWidth();
		int h=getHeight();
		Message.printWarning("RenderedStandardImage","Returning all pixels ("+w+","+h+") pixels");
		return createRaster(new Rectangle(0,0,w,h));
	}

	/**
	 Returns pixels from image coordinates.
	 The request must lie entirely within the image.
	 */
	public final Raster getData(Rectangle request)
	{
		if ( request.x<0 )
		{
			throw new IllegalArgumentException("RenderedStandardImage : Invalid x<0: "+request);
		}
		if ( request.y<0 )
		{
			throw new IllegalArgumentException("RenderedStandardImage : Invalid y<0: "+request);
		}
		if ( request.x>=getWidth() )
		{
			throw new IllegalArgumentException("RenderedStandardImage : Invalid x>="+getWidth()+": "+request);
		}
		if ( request.y>=getHeight() )
		{
			throw new IllegalArgumentException("RenderedStandardImage : Invalid y>="+getHeight()+": "+request);
		}

		if ( request.width<=0 )
		{
			throw new IllegalArgumentException("RenderedStandardImage : Invalid width<0: "+request);
		}
		if ( request.height<=0 )
		{
			throw new IllegalArgumentException("RenderedStandardImage : Invalid height<0: "+request);
		}
		if ( request.x+request.width>getWidth() )
		{
			throw new IllegalArgumentException("RenderedStandardImage : Invalid x+width>"+getWidth()+": "+request);
		}
		if ( request.y+request.height>getHeight() )
		{
			throw new IllegalArgumentException("RenderedStandardImage : Invalid y+height>"+getHeight()+": "+request);
		}

		return createRaster(request);
	}

	/**
	 Copy the raster's bounds into the given writable raster,
	 or return all pixels when no raster is given.
	 */
	public final WritableRaster copyData(WritableRaster raster)
	{
		// Fill in raster
		if (raster==null)
		{
			// All the pixels have been requested.
			int w=getWidth();
			int h=getHeight();
			Message.printWarning("RenderedStandardImage","Returning all pixels ("+w+","+h+") pixels");
			return createRaster(new Rectangle(0,0,w,h));
		}
		else
		{
			raster.setRect(createRaster(raster.getBounds()));
			return raster;
		}
	}
}
