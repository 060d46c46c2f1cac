package com.torvibex.toolx.image.ext.bmp;

import com.torvibex.tool.image.I_ImageWriter;
import com.torvibex.tool.image.ImageFormat;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.WriteOptionsEditor;
import com.torvibex.tool.image.WriteStatus;
import com.torvibex.tool.image.images.BandCachedImage;
import com.torvibex.tool.image.images.ImageARGB32;
import com.torvibex.tool.image.images.RawIntARGBImage;
import com.torvibex.tool.image.images.WrapperBufferedImage;
import com.torvibex.tool.image.util.ColorMap;
import com.torvibex.tool.image.util.Watermark;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.itemio.FileOutput;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Orbit BMP image writer tool.
 */
public class BMPWriter implements I_ImageWriter
{
    /**
     * Write a BMP file with 8 bits of color map.
     * @param  filename Target filename.
     * @param  image Source image.
     * @param  grayscale Color table option.
     * @return Null if no error, error status if canceled by the user.
     */
    public static WriteStatus write8(String filename,BufferedImage image, boolean grayscale) throws Exception
    {
        return write8(filename,new WrapperBufferedImage(image), grayscale);
    }


    /**
     * Write a BMP file with 8 bits of color map.
     * @param  filename Target filename.
     * @param  image Source image.
     * @param  grayscale Color table option.
     * @return Null if no error, error status if canceled by the user.
     */
    public static WriteStatus write8(String filename,StandardImage image, boolean grayscale) throws Exception
    {
        return write8(filename,image, grayscale, null);
    }


    /**
     * Write a BMP file with 8 bits of color map.
     * @param  filename Target filename.
     * @param  image Source image.
     * @param  grayscale Color table option.
     * @param  monitor Called ProgressMonitor tool.
     * @return Null if no error, error status if canceled by the user.
     */
    public static WriteStatus write8(String filename,StandardImage image, boolean grayscale, ProgressMonitor monitor) throws Exception
    {
        BufferedOutputStream out;
        WriteStatus status;
        out=new BufferedOutputStream(FileSystem.openOutputStream(filename),16384);
        try { status=write8(out,image, grayscale, monitor); }
        finally { out.close(); }
        return status;
    }


    /**
     * Write a BMP file with 8 bits of color map.
     * @param  out Target OutputStream.
     * @param  image Source image.
     * @param  grayscale Color table option.
     * @param  monitor Called ProgressMonitor tool.
     * @return Null if no error, error status if canceled by the user.
     */
    public static WriteStatus write8(OutputStream out,StandardImage image, boolean grayscale, ProgressMonitor monitor) throws Exception
    {
        // 54 bytes is the 14-byte file header plus the 40-byte info header, before any palette.
        final int SIZEHEADER=54;
        final int SIZECOLOR=256;
        RawIntARGBImage raster;
        int width,height,colorSize,size,i,j,v;
        int r,g,b;
        int[] color=new int[256];
        int[] data=null;
        int lineByte,padding;

        raster=ImageARGB32.create(image);
        width=image.getWidth();
        height=image.getHeight();
        // Rows are padded to a multiple of 4 bytes
        lineByte=(((width-1)>>2)+1)*4;
        // Padding is the zero bytes added to each row, e.g. width 5 gives lineByte 8 and padding
        // 3.
        padding=lineByte-width;

        // Building Color Map
        if (grayscale)
        {
            for(i=0;i<256;i++)
                color[i]=0xFF000000 | (i<<16) | (i<<8) | i;
            // The grayscale palette is a full 256-entry ramp, so entry i is the gray level i.
            colorSize=255+1;
        }
        else colorSize=ColorMap.makeColorMap(image,color,SIZECOLOR,monitor);

        // Build Header sample size 1 bytes
        out.write('B');
        out.write('M');
        // The total file size is the headers, 4 bytes per palette entry and the padded rows. For
        // example, a 5x2 grayscale image gives 54+1024+16 = 1094.
        size=SIZEHEADER+(colorSize<<2)+lineByte*height;
        // OutputStream.write keeps only the low 8 bits, so each shift emits the next byte of a
        // little-endian field.
        out.write(size);
        out.write(size>>8);
        out.write(size>>16);
        out.write(size>>24);
        // These are the four reserved bytes, always zero.
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(0);
        // The pixel data offset falls right after the headers and the palette.
        size=SIZEHEADER+(colorSize<<2);
        out.write(size);
        out.write(size>>8);
        out.write(size>>16);
        out.write(size>>24);

        // This is the info header size field (40), followed by the width and height.
        out.write(40);
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(width);
        out.write(width>>8);
        out.write(width>>16);
        out.write(width>>24);
        // A positive height marks the rows as stored bottom-up, which is why the copy loop starts
        // at the last row.
        out.write(height);
        out.write(height>>8);
        out.write(height>>16);
        out.write(height>>24);
        // One plane, followed by 8 bits per pixel.
        out.write(1);
        out.write(0);
        out.write(8);
        out.write(0);
        // Compression is 0 (none), then the image size is 0, which is allowed for uncompressed
        // data.
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(0);
        // The horizontal and vertical resolution is 3780 pixels per metre, about 96 per inch.
        out.write(3780);
        out.write(3780>>8);

        out.write(0);
        out.write(0);
        out.write(3780);
        out.write(3780>>8);
        out.write(0);
        out.write(0);
        // The colors-used field holds the real palette length; the colors-important field after it
        // is 0.
        out.write(colorSize);
        out.write(colorSize>>8);
        out.write(colorSize>>16);
        out.write(colorSize>>24);
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(0);
        // Palette entries are stored blue, green, red, 0, which the low three bytes of an ARGB int
        // give in that order.
        for(i=0;i<colorSize;i++)
        {
            v=color[i];
            out.write(v);
            out.write(v>>8);
            out.write(v>>16);
            out.write(0);
        }

        // Copy data
        data=new int[width];
        // Progress runs from 0 to height-1, one step per written row.
        if (monitor!=null) monitor.newTask("BMP Writing ...",0,height-1);
        for(j=height-1;j>=0;j--)
        {
            raster.grabIntARGB(0,j,width,1,data);
            // The watermark is applied to the ARGB row before it is converted to bytes.
            Watermark.add(0,j,width,1,data);
            for(i=0;i<width;i++)
            {
                v=data[i];
                if (grayscale)
                {
                    r=(v>>16)&0xFF;
                    g=(v>>8)&0xFF;
                    b=v&0xFF;
                    // The channel average is used directly as the palette index, which holds only
                    // because the grayscale palette maps index i to gray i.
                    v=(r+g+b)/3;
                }
                else v=ColorMap.indexOf(v,color,colorSize);
                // Each pixel is one byte, a palette index.
                out.write(v);
            }
            for(i=0;i<padding;i++) out.write(0);
            // On cancel the stream is closed here and status 1 is returned; the rows written so
            // far stay in the output.
            if (monitor!=null)
              if (monitor.position(height-1-j)) { out.close(); return new WriteStatus(1); }
        }
        return null;
    }


    /**
     * Write a BMP file with 24 bits of color data.
     * @param  filename Target filename.
     * @param  image Source image.
     * @return Null if no error, error status if canceled by the user.
     */
    public static WriteStatus write24(String filename,BufferedImage image) throws Exception
    {
        return write24(filename,new WrapperBufferedImage(image));
    }


    /**
     * Write a BMP file with 24 bits of color data.
     * @param  filename Target filename.
     * @param  image Source image.
     * @return Null if no error, error status if canceled by the user.
     */
    public static WriteStatus write24(String filename,StandardImage image) throws Exception
    {
        return write24(filename,image,null);
    }


    /**
     * Write a BMP file with 24 bits of color data.
     * @param  filename Target filename.
     * @param  image Source image.
     * @param  monitor Called ProgressMonitor tool.
     * @return Null if no error, error status if canceled by the user.
     */
    public static WriteStatus write24(String filename,StandardImage image, ProgressMonitor monitor) throws Exception
    {
        BufferedOutputStream out;
        WriteStatus status;
        out=new BufferedOutputStream(FileSystem.openOutputStream(filename),16384);
        try { status=write24(out,image, monitor); }
        finally { out.close(); }
        return status;
    }


    /**
     * Write a BMP file with 24 bits of color data.
     * @param  out Target OutputStream.
     * @param  image Source image.
     * @param  monitor Called ProgressMonitor tool.
     * @return Null if no error, error status if canceled by the user.
     */
    public static WriteStatus write24(OutputStream out,StandardImage image, ProgressMonitor monitor) throws Exception
    {
        final int SIZEHEADER=54;
        RawIntARGBImage raster;
        int width,height,size,i,j,v;
        int pad,end;
        int[] data=null;

        raster=ImageARGB32.create(image);
        width=image.getWidth();
        height=image.getHeight();
        // end is the index of the last byte of a 3-byte-per-pixel row.
        end=width*3-1;
        // Rows are padded to a multiple of 4 bytes
        pad=((end>>2)+1)*4-width*3;

        // BUILD HEADER
        out.write('B');
        out.write('M');
        // The 24-bit file has no palette, so only headers and padded rows count toward its size.
        size=SIZEHEADER+(width*3+pad)*height;
        out.write(size);
        out.write(size>>8);
        out.write(size>>16);
        out.write(size>>24);
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(0);
        // Pixel data starts immediately after the 54 header bytes.
        size=SIZEHEADER;
        out.write(size);
        out.write(size>>8);
        out.write(size>>16);
        out.write(size>>24);

        out.write(40);
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(width);
        out.write(width>>8);
        out.write(width>>16);
        out.write(width>>24);
        out.write(height);
        out.write(height>>8);
        out.write(height>>16);
        out.write(height>>24);
        out.write(1);
        out.write(0);
        // 24 bits per pixel, with no color table.
        out.write(24);
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(3780);
        out.write(3780>>8);

        out.write(0);
        out.write(0);
        out.write(3780);
        out.write(3780>>8);
        out.write(0);
        out.write(0);
        // The colors-used and colors-important fields are both 0 because there is no palette.
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(0);

        // COPY DATA
        data=new int[width];
        if (monitor!=null) monitor.newTask("BMP Writing ...",0,height-1);
        // Rows are emitted bottom-up to match the positive height in the header.
        for(j=height-1;j>=0;j--)
        {
            raster.grabIntARGB(0,j,width,1,data);
            Watermark.add(0,j,width,1,data);
            for(i=0;i<width;i++)
            {
                v=data[i];
                // The bytes go out in blue, green, red order; the alpha byte is dropped.
                out.write(v);
                out.write(v>>8);
                out.write(v>>16);
            }
            for(i=0;i<pad;i++) out.write(0);
            if (monitor!=null)
              if (monitor.position(height-1-j)) { out.close(); return new WriteStatus(1); }
        }
        return null;
    }


// --------------- I_ImageWriter IMPLEMENTATION -----------------------------------


    /**
     * Get the image writer descriptive name.
     * @return Writer name.
     */
    public String getDescription() { return "Orbit BMP Writer"; }


    /**
     * Get the image writer formats.
     * @return Formats array.
     */
    public ImageFormat[] getFormats()
    {
        return new ImageFormat[] { BMPReader.FORMAT };
    }


    /**
     * Compatibility test.
     * @param  target Target source.
     * @param  bands Number of bands of the writing image.
     * @param  dataType Data type of the writing image.
     * @return Null if writting is ok, error status if it does not supported, for example if the image has too much bits per pixel.
     */
    public WriteStatus canWrite(String target,int bands,int dataType) { return null; }


    /**
     * Print to the current console the property asked by the ImageWriteManager.
     * @param  property Property to print.
     */
    public void printPropertyInfo(String property)
    {
        // Only the "BMP" property, compared case-insensitively, prints anything.
        if (!property.equalsIgnoreCase("BMP")) return ;
        System.out.println("Writing BMP images :");
        System.out.println("    type : bmp");
        System.out.println("    pixelsize : 8");
        System.out.println("    pixelsize : 24");
    }


    /**
     * Get write option editor.
     * @return Edtor.
     */
    public WriteOptionsEditor getWriteOptionsEditor(String format)
    {
        return new BMPWriteOptionsEditor();
    }


    /**
     * Write a raw image to disk.
     * @param  target Target file to write or device etc ..
     * @param  image Image to write.
     * @param  options Information for the writer.
     * @param  monitor Progress monitor.
     * @return Null if ok or error status if executing do not work (particular code value).
     */
    public WriteStatus write(String target,BufferedImage image,Properties options,ProgressMonitor monitor) throws Exception
    {
        return write(target,new WrapperBufferedImage(image),options,monitor);
    }


    /**
     * Write a raw image to disk.
     * @param  target Target file to write or device etc ..
     * @param  image Image to write.
     * @param  options Information for the writer.
     * @param  monitor Progress monitor.
     * @return Null if ok or error status if executing do not work (particular code value).
     */
    public WriteStatus write(String target,StandardImage image,Properties options,ProgressMonitor monitor) throws Exception
    {
        BufferedOutputStream out;
        WriteStatus status;
        Properties newprop;

        // Single-sample images are always forced to 8-bit grayscale, overriding the caller's
        // options. new Properties(options) keeps the caller's object unchanged and uses it only as
        // defaults.
        if (image.getSampleModel().getSamplesPerPixel()==1)
        {
            newprop=new Properties(options);
            newprop.setProperty("pixelsize","8");
            newprop.setProperty("grayscale","true");
            options=newprop;
        }

        // The stream is closed here, and also on the cancel path inside the writers.
        out=new BufferedOutputStream(FileSystem.openOutputStream(target),16384);
        try { status=writeStream(out,image,options,monitor); }
        finally { out.close(); }
        return status;
    }


    /**
     * Can write to stream.
     * @param  format Format.
     * @return True to support stream access writting.
     */
    public boolean canWriteStream(String format) { return true; }


    /**
     * Write the image to an open stream. The can be called while format is supported by writeStream().
     * @param  target Opened target outputstream to write.
     * @param  image Image to write.
     * @param  options Information for the writer.
     * @param  monitor Progress monitor.
     * @return Null if ok or error status if executing do not work (particular code value).
     */
    public WriteStatus writeStream(OutputStream target,StandardImage image,Properties options,ProgressMonitor monitor) throws Exception
    {
        StandardImage im;
        int pixelsize;
        boolean grayscale;

        // pixelsize defaults to 24; a non-numeric value throws NumberFormatException. grayscale
        // defaults to true.
        pixelsize=Integer.parseInt(options.getProperty("pixelsize","24"));
        grayscale=options.getProperty("grayscale","true").equalsIgnoreCase("true");

        im=new BandCachedImage(image,20,1);
        if (pixelsize==24) return write24(target,im,monitor);
        if (pixelsize==8) return write8(target,im,grayscale,monitor);
        // Any pixelsize other than 8 or 24 returns status 3 without writing anything.
        return new WriteStatus(3);
    }


    /**
     * Can write to FileOutput.
     * @param  format Format.
     * @return True to support direct FileOutput access writting.
     */
    public boolean canWriteFileOutput(String format) { return true; }


    /**
     * Write the image to an open file. The can be called while canWriteFileOutput returns true.
     * @param  fo Opened target fileoutput to write.
     * @param  image Image to write.
     * @param  options Information for the writer.
     * @param  monitor Progress monitor.
     * @return Null if ok or error status if executing do not work (particular code value).
     */
    public WriteStatus writeFileOutput(FileOutput fo,StandardImage image,Properties options,ProgressMonitor monitor) throws Exception
    {
        WriteStatus status;
        OutputStream target;

        // The image is appended to whatever the FileOutput already holds, and the append stream is
        // closed once writing ends.
        target=fo.getAppendStream();
        try { status=writeStream(target,image,options,monitor); }
        finally { target.close(); }
        return status;
    }
}
