/*
 * Presents an image level from tile inputs at half its width and height. The constructor opens
 * both inputs. grab maps the requested region to a source region twice its size, reads it as
 * packed ARGB ints through PixelReader and reduces each 2x2 block to one pixel. close shuts both
 * inputs. Depending on the write options, each output pixel is either the upper-left pixel of its
 * block or the channel-wise average of the block.
 */
package com.torvibex.toolx.image.ext.oif;

import com.torvibex.tool.image.BufferedImageFactory;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.StandardModels;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.tool.message.Message;
import com.torvibex.toolx.image.ext.oif.model.FileRecord;
import com.torvibex.toolx.image.ext.oif.model.ImageRecord;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

final class ScaledNextLevelImage implements StandardImage
{
    private RandomItemInput tileDirectoryInput;
    private RandomItemInput tileDataInput;
    private FileRecord fileRecord;
    private ImageRecord imageRecord;
    private OIFWriteOptions writeOptions;
    private int width;
    private int height;

    ScaledNextLevelImage(
        RandomItemInput tileDirectoryInput,
        RandomItemInput tileDataInput,
        FileRecord fileRecord,
        ImageRecord imageRecord,
        OIFWriteOptions writeOptions ) throws Exception
    {
        this.tileDirectoryInput = tileDirectoryInput;
        this.tileDataInput = tileDataInput;
        this.fileRecord = fileRecord;
        this.imageRecord = imageRecord;
        this.writeOptions = writeOptions;

        // Integer division truncates, so an odd source size drops its last column or row; a level
        // 1001 pixels wide gives 500.
        this.width = this.imageRecord.getWidth() / 2;
        this.height = this.imageRecord.getHeight() / 2;

        // Both inputs stay open for the life of the object so repeated grab calls can read from
        // them; close releases them.
        this.tileDirectoryInput.open();
        this.tileDataInput.open();
    }

    public final int getWidth()
    { return this.width; }

    public final int getHeight()
    { return this.height; }

    /**
     * A fixed 8-bit four-band layout, matching the packed ARGB ints that grab writes into the
     * raster buffer.
     */
    public final ImageSampleModel getSampleModel()
    { return StandardModels.SM_4BAND_8BIT_PACKED; }

    public final ImageColorModel getColorModel()
    { return StandardModels.CM_ARGB; }

    public final AffineTransform getGeoTransform()
    { return null; }

    public final ImageSampleRaster grab( int x, int y, int width, int height ) throws Exception
    {
        // The destination raster is created at the requested size before the coordinates are
        // doubled.
        ImageSampleRaster raster = this.getSampleModel().createRaster(
            width, height, this.getColorModel() );

        // Converts destination coordinates and size to the source level, where each output pixel
        // covers a 2x2 block.
        x <<= 1;
        y <<= 1;
        width <<= 1;
        height <<= 1;

        int[] buffer = new int[ width * height ];

        // Fills buffer with the source region in row-major order, starting at offset 0, with a
        // scanline length equal to the doubled width.
        PixelReader.read( this.tileDirectoryInput, this.tileDataInput, this.fileRecord,
            this.imageRecord, x, y, width, height, buffer, 0, width );

        int[] argbBuffer = (int[]) raster.getBuffer();

        // Width and height go back to destination size; the loop below uses width << 1 as the
        // source row stride.
        width >>= 1;
        height >>= 1;

        boolean useFirst = this.writeOptions.getRGBRaster();
        
        // b1 walks the upper source row, b2 the lower one of each 2x2 block
        for( int j = 0, xx,
            b1 = 0, b2 = width << 1, bx = 0;
            j < height; j++, b1 = b2, b2 += width << 1 )
            for( int i = 0; i < width; i++, b1 += 2, b2 += 2, bx++ )
            {
                // Trace with a destination width of 3 (source rows of 6): row 0 starts at b1 = 0
                // and b2 = 6, and after three steps b2 is 12, so the next row starts at b1 = 12
                // and b2 = 18, past the lower row already used.
                int v00 = buffer[ b1 ];
                int v10 = buffer[ b1 + 1 ];
                int v01 = buffer[ b2 ];
                int v11 = buffer[ b2 + 1 ];
                // When the RGB raster option is set, the block is subsampled by taking its
                // upper-left pixel instead of averaging.
                if( useFirst ) xx = buffer[ b1 ];
                else
                {
                    // Alpha uses >>> so the sign bit is not carried down; each channel sum is
                    // divided by four with truncation, e.g. alphas 255, 255, 0, 0 sum to 510 and
                    // give 127.
                    int a = ( ( v00 >>> 24 ) + ( v10 >>> 24 ) +
                        ( v01 >>> 24 ) + ( v11 >>> 24 ) ) >> 2;
                    int r = ( ( ( v00 >> 16 ) & 0xFF ) + ( ( v10 >> 16 ) & 0xFF ) +
                        ( ( v01 >> 16 ) & 0xFF ) + ( ( v11 >> 16 ) & 0xFF ) ) >> 2;
                    int g = ( ( ( v00 >> 8 ) & 0xFF ) + ( ( v10 >> 8 ) & 0xFF ) +
                        ( ( v01 >> 8 ) & 0xFF ) + ( ( v11 >> 8 ) & 0xFF ) ) >> 2;
                    int b = ( ( v00 & 0xFF ) + ( v10 & 0xFF ) +
                        ( v01 & 0xFF ) + ( v11 & 0xFF ) ) >> 2;
                    xx = ( a << 24 ) | ( r << 16 ) | ( g << 8 ) | b;
                }

                // bx runs through the destination buffer contiguously, one step per output pixel.
                argbBuffer[ bx ] = xx;
            }

        return raster;
    }

    public final BufferedImage asBufferedImage() throws Exception
    { return BufferedImageFactory.create(this); }

    public final void close( boolean forceClose )
    {
        // Each input is closed in its own try so a failure on the first still lets the second
        // close; errors are reported, not thrown.
        try
        { this.tileDirectoryInput.close(); }
        catch( Exception e )
        {
            Message.printError( "ScaledNextLevelImage", e,
                "Error while closing tile directory input" );
        }

        try
        { this.tileDataInput.close(); }
        catch( Exception e )
        {
            Message.printError( "ScaledNextLevelImage", e,
                "Error while closing tile data input" );
        }
    }

}
