/*
 * Presents an image level at half size for any sample and colour model, building each destination
 * pixel from a 2x2 block of the level read through PixelReader. grab doubles the requested region
 * and reads it into a temporary source raster. It then walks the destination with cursors and
 * combines the four source samples of each band. With thematic colour models a band takes the most
 * frequent value in the block; otherwise it takes the mean of the non-missing samples. The
 * constructor opens both tile inputs, close shuts them, and each grab closes its temporary raster.
 */
package com.torvibex.toolx.image.ext.oif;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.image.BufferedImageFactory;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.sample.SampleValue;
import com.torvibex.tool.image.sample.SpecialSamples;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.tool.message.Message;
import com.torvibex.toolx.image.ext.oif.model.FileRecord;
import com.torvibex.toolx.image.ext.oif.model.ImageRecord;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

final class ScaledNextLevelRaster implements StandardImage
{
    private RandomItemInput tileDirectoryInput;
    private RandomItemInput tileDataInput;
    private FileRecord fileRecord;
    private ImageRecord imageRecord;
    /**
     * Used for both the temporary source raster and the returned raster, so the two share one
     * layout.
     */
    private ImageSampleModel sampleModel;
    private ImageColorModel colorModel;
    private int width;
    private int height;

    ScaledNextLevelRaster(
        RandomItemInput tileDirectoryInput,
        RandomItemInput tileDataInput,
        FileRecord fileRecord,
        ImageRecord imageRecord,
        ImageSampleModel sampleModel,
        ImageColorModel colorModel ) throws Exception
    {
        this.tileDirectoryInput = tileDirectoryInput;
        this.tileDataInput = tileDataInput;
        this.fileRecord = fileRecord;
        this.imageRecord = imageRecord;
        this.sampleModel = sampleModel;
        this.colorModel = colorModel;

        // Truncating division: an odd level size loses its last column or row.
        this.width = this.imageRecord.getWidth() / 2;
        this.height = this.imageRecord.getHeight() / 2;

        this.tileDirectoryInput.open();
        this.tileDataInput.open();
    }

    public final int getWidth()
    { return this.width; }

    public final int getHeight()
    { return this.height; }

    public final ImageSampleModel getSampleModel()
    { return this.sampleModel; }

    public final ImageColorModel getColorModel()
    { return this.colorModel; }

    public final AffineTransform getGeoTransform()
    { return null; }

    /**
     * Counts how many of the four samples equal value exactly; when value is one of them, the
     * result is 1 to 4.
     */
    private static int countEquals( double a, double b, double c, double d, double value )
    {
        int n = 0;
        if( a == value ) n++;
        if( b == value ) n++;
        if( c == value ) n++;
        if( d == value ) n++;
        return n;
    }

    public final ImageSampleRaster grab( int x, int y, int width, int height ) throws Exception
    {
        // The returned raster is at the requested, halved size; the source raster below is created
        // at twice this size.
        ImageSampleRaster dstRaster = this.getSampleModel().createRaster(
            width, height, this.getColorModel() );

        x <<= 1;
        y <<= 1;
        width <<= 1;
        height <<= 1;

        // A temporary raster holds the whole source region; the finally block closes it whether
        // reading or combining succeeds or fails.
        ImageSampleRaster srcRaster = this.sampleModel.createRaster( width,
            height, this.colorModel );
        try
        {

        // The cursor starts at the raster origin so PixelReader fills the raster from its top-left
        // corner.
        RasterCursor cr = srcRaster.createCursor(); cr.setPosition( 0, 0 );
        PixelReader.readRaster( this.tileDirectoryInput, this.tileDataInput,
            this.fileRecord, this.imageRecord, x, y, width, height,
            this.sampleModel, srcRaster, cr );

        width >>= 1;
        height >>= 1;

        ImageSampleRaster srcr = srcRaster;
        ImageSampleRaster dstr = dstRaster;

        ImageSampleModel dstSampleModel = dstr.getSampleModel();
        // The special samples of the destination colour model are used both to read source pixels
        // and to detect missing values.
        SpecialSamples specialSamples =
            dstr.getColorModel().getSpecialSamples();

        boolean isThematic = dstr.getColorModel().hasThematicSamples();

        // The pixel arrays are allocated once and overwritten for every block.
        SampleValue[] v00 = dstSampleModel.createPixel( 0.0 );
        SampleValue[] v10 = dstSampleModel.createPixel( 0.0 );
        SampleValue[] v01 = dstSampleModel.createPixel( 0.0 );
        SampleValue[] v11 = dstSampleModel.createPixel( 0.0 );
        SampleValue[] pixel = dstSampleModel.createPixel( 0.0 );

        int nx = dstr.getWidth();
        int ny = dstr.getHeight();

        RasterCursor dc = dstr.createCursor();
        RasterCursor sc = srcr.createCursor();
        for( int j = 0; j < ny; j++ )
        {
            // Each destination row restarts its cursor at column 0; dc.next in the inner loop
            // advances along the row.
            dc.setPosition( 0, j );
            // Destination pixel (i, j) covers source pixels (2i, 2j) through (2i+1, 2j+1).
            int yy = j << 1;
            for( int i = 0; i < nx; i++, dc.next() )
            {
                int xx = i << 1;

                // Reads the upper pair of the block, then repositions to the row below for the
                // lower pair.
                sc.setPosition( xx, yy );
                srcr.getPixel( sc, v00, specialSamples ); sc.next();
                srcr.getPixel( sc, v10, specialSamples );
                sc.setPosition( xx, yy + 1 );
                srcr.getPixel( sc, v01, specialSamples ); sc.next();
                srcr.getPixel( sc, v11, specialSamples );

                for( int k = 0; k < pixel.length; k++ )
                {
                    double a = v00[ k ].getValue();
                    double b = v10[ k ].getValue();
                    double c = v01[ k ].getValue();
                    double d = v11[ k ].getValue();

                    double value;

                    if( isThematic )
                    {
                        // thematic samples take the most frequent value of the block
                        int na = countEquals( a, b, c, d, a );
                        int nb = countEquals( a, b, c, d, b );
                        int nc = countEquals( a, b, c, d, c );
                        int nd = countEquals( a, b, c, d, d );

                        int nmax = Numbers.maxInt(
                            Numbers.maxInt(na, nb), Numbers.maxInt(nc, nd) );

                        // Ties go to the later sample in the order d, c, b, a: for 1, 1, 2, 2
                        // every count is 2 and d (2) wins; for 5, 5, 5, 7 the maximum of 3 does
                        // not match nd, so c (5) is taken.
                        if( nmax == nd ) value = d;
                        else if( nmax == nc ) value  = c;
                        else if( nmax == nb ) value  = b;
                        else value = a;
                    }
                    else
                    {
                        // Missing samples are left out of the mean: 10, missing, 20, 30 gives 60 /
                        // 3 = 20.
                        value = 0.0;
                        int n = 0;
                        if( !specialSamples.isMissing(a) )
                        { value += a; n++; }

                        if( !specialSamples.isMissing(b) )
                        { value += b; n++; }

                        if( !specialSamples.isMissing(c) )
                        { value += c; n++; }

                        if( !specialSamples.isMissing(d) )
                        { value += d; n++; }

                        // A block with all four samples missing stays missing instead of dividing
                        // by zero.
                        if( n == 0 )
                            value = specialSamples.getMissingSample();
                        else value /= n;
                    }

                    // The combined value is stored into the reused pixel array, band by band,
                    // before the whole pixel is written.
                    pixel[ k ].setNormalValue( value );
                }

                // Written through the destination cursor using the same special samples that were
                // used for reading.
                dstr.setPixel( dc, pixel, specialSamples );
            }
        }

        return dstRaster;
        }
        finally
        { srcRaster.close(); }
    }

    public final BufferedImage asBufferedImage() throws Exception
    { return BufferedImageFactory.create(this); }

    public final void close( boolean forceClose )
    {
        // Each input is closed separately so one failure does not keep the other open; errors are
        // only reported.
        try
        { this.tileDirectoryInput.close(); }
        catch( Exception e )
        {
            Message.printError( "ScaledNextLevelRaster", e,
                "Error while closing tile directory input" );
        }

        try
        { this.tileDataInput.close(); }
        catch( Exception e )
        {
            Message.printError( "ScaledNextLevelRaster", e,
                "Error while closing tile data input" );
        }
    }

}
