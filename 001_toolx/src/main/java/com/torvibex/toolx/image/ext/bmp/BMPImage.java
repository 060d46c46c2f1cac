/*
 * Gives a rectangular view onto a BMP file already opened by a BMPReader, with the view's offset
 * and size fixed and checked against the header when it is built. grab copies a sub-rectangle of
 * that view into a raster built from the sample and color models that the bit depth selects. It
 * seeks row by row in the reader's shared input while holding the reader's lock, which readHeader
 * also takes, so several images built on one reader do not interleave their file positions.
 */
package com.torvibex.toolx.image.ext.bmp;

import com.torvibex.tool.Bits;
import com.torvibex.tool.image.BufferedImageFactory;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.itemio.RandomItemInput;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * An BMPImage, assumes the BMPReader is open.
 * The grab() function uses the BMPReader's lock to access the file, so multiple
 * threads using the same reader object will be done safely.
 *
 * 
 */
public final class BMPImage
    implements StandardImage
{
    /**
     * Supplies the input and lock that grab uses, so the reader must stay open while this image is
     * grabbed from.
     */
    private BMPReader reader;
    private BMPInfo info;
    /**
     * Palette taken from the header; it stays null for 24 and 32 bit images because readHeader
     * only sets it when bits per pixel is at most 8.
     */
    private int[] colorTable;
    private int x,y;
    private int width,height;
    
    /**
     * Creates a new instance of BMPImage
     */
    public BMPImage(BMPReader pReader, BMPInfo pInfo,
                    int x, int y, int width, int height)
    {
        // The view must lie fully inside the image: x and y in range, sizes positive, and x+width
        // and y+height no larger than the header's width and height; for a 100 pixel wide image,
        // x=90 with width=10 passes while width=11 throws.
        if (x < 0) { 
            throw new RuntimeException("BMPImage : Illegal x "+x);
        }
        if (x >= pInfo.getWidth()) { 
            throw new RuntimeException("BMPImage : Illegal x "+x+", max is "+pInfo.getWidth());
        }
        if (y < 0) { 
            throw new RuntimeException("BMPImage : Illegal y "+y);
        }
        if (y >= pInfo.getHeight()) { 
            throw new RuntimeException("BMPImage : Illegal y "+y+", max is "+pInfo.getHeight());
        }
        if (width <= 0) { 
            throw new RuntimeException("BMPImage : Illegal width "+width);
        }
        if (x+width > pInfo.getWidth()) { 
            throw new RuntimeException("BMPImage : Illegal x+width "+(x+width)+", max is "+pInfo.getWidth());
        }
        if (height <= 0) { 
            throw new RuntimeException("BMPImage : Illegal height "+height);
        }
        if (y+height > pInfo.getHeight()) { 
            throw new RuntimeException("BMPImage : Illegal y+height "+(y+height)+", max is "+pInfo.getHeight());
        }
        
        this.reader = pReader;
        this.info = pInfo;
        this.colorTable = this.info.getColorTable();
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
    
    @Override
    public final int getWidth() {
        return this.width;
    }
    
    @Override
    public final int getHeight()    
    {
        return this.height;
    }
    
    @Override
    public final ImageSampleModel getSampleModel()
    {
        return BMPReader.sampleModelFor( this.info.getBitsPerPixel() );
    }
    
    @Override
    public final ImageColorModel getColorModel()
    {
        return BMPReader
            .colorModelFor( this.info.getBitsPerPixel() )
            .setColorTable( this.colorTable );
    }
    
    @Override
    public final AffineTransform getGeoTransform()
    {
        return null; // No geo information
    }
    
    @Override
    public final ImageSampleRaster grab(int x, int y,
                                        int width, int height)
        throws Exception
    {
        // These are the constructor's checks again, but against this view's size, because x and y
        // here are relative to the view and are shifted by this.x and this.y below.
        if (x < 0) { 
            throw new RuntimeException("BMPImage : Illegal x "+x);
        }
        if (x >= this.width) { 
            throw new RuntimeException("BMPImage : Illegal grab x ("+x+","+y+" size "+width+"x"+height+"), max is "+this.width);
        }
        if (y < 0) { 
            throw new RuntimeException("BMPImage : Illegal y "+y);
        }
        if (y >= this.height) { 
            throw new RuntimeException("BMPImage : Illegal y "+y+", max is "+this.height);
        }
        if (width <= 0) { 
            throw new RuntimeException("BMPImage : Illegal width "+width);
        }
        if (x+width > this.width) { 
            throw new RuntimeException("BMPImage : Illegal x+width "+(x+width)+", max is "+this.width);
        }
        if (height <= 0) { 
            throw new RuntimeException("BMPImage : Illegal height "+height);
        }
        if (y+height > this.height) { 
            throw new RuntimeException("BMPImage : Illegal y+height "+(y+height)+", max is "+this.height);
        }
        
        int x2 = this.x+x;
        int y2 = this.y+y;
        int imageWidth = this.info.getWidth();
        int imageHeight = this.info.getHeight();
        int bpp = this.info.getBitsPerPixel();
        // Each stored row is padded to whole 32-bit words: for width 10 at 24 bpp, (240-1)>>5 is
        // 7, plus 1 gives 8 words, so scanWidth is 32 bytes although only 30 of them hold pixels.
        int wordCount = ((imageWidth*bpp-1) >> 5)+1; // 4 bytes = 32 bits per word
        int scanWidth = wordCount << 2; // multiply by 4
        ImageSampleRaster sr = this.getSampleModel().createRaster(
            width, height, this.getColorModel() );
        byte[] buf = (byte[]) sr.getBuffer();
        int pos = 0;

        synchronized(this.reader.getLock())
        {
            RandomItemInput input = this.reader.getInput();

            // rows are stored from the bottom up in the file,
            // our coordinate system is from top left
            long nextPos = (long) this.info.getDataOffset() + (imageHeight-1-y2)*scanWidth;

            // Byte-aligned depths copy each row segment directly: the start moves right by x2
            // pixels of wordSize bytes, and width*wordSize bytes are read per row into consecutive
            // places in buf.
            if (bpp % 8 == 0)
            {
                int wordSize = bpp/8;
                nextPos += wordSize * x2;
                int wordPerScanline = wordSize * width;
                for (int i=0;i<height;i++)
                {
                    input.seek(nextPos);
                    input.readBytes(buf, pos, wordPerScanline);
                    // Going back one stored row in the file moves one row down in the image.
                    nextPos -= scanWidth;
                    pos += wordPerScanline;
                }
            }
            else if (bpp == 1)
            {
                // For 1 bit per pixel, the bytes covering columns x2 to x2+width-1 are read and
                // then shifted: with x2=13 and width=10, sx=1, sxb=5 and ex=2, so two bytes are
                // read and copying starts at bit 5 of the first one.
                int sx = x2 >> 3; // /8
                int sxb = x2-(sx << 3);
                int ex = (x2+width-1) >> 3; // /8
                byte[] line = new byte[1+ex-sx];
                // wpsl is the output row length rounded up to whole bytes, and count, eight times
                // that, is how far pos moves per row; for width 10, wpsl=2 and count=16.
                int wpsl = ((width-1) >> 3)+1; // /8
                int count = wpsl << 3; // *8
                nextPos += sx;
                for (int i=0;i<height;i++)
                {
                    input.seek(nextPos);
                    input.readBytes(line, 0, line.length);
                    Bits.copyBits(line,sxb,buf,pos,width);
                    nextPos -= scanWidth;
                    pos += count;
                }
            }
            else
            {
                throw new RuntimeException("BMPImage : Invalid number of bits per pixel: "+bpp);
            }
        }
        return sr;
    }
    
    @Override
    public final BufferedImage asBufferedImage() throws Exception
    {
        return BufferedImageFactory.create( this );
    }
    
    @Override
    public final void close( boolean closeReader )
    {
    }
}
