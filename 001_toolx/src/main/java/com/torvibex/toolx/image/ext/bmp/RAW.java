/*
 * Converts every file ending in ".raw" in the directory given by the 'dir' argument into a
 * half-size JPEG. main initializes Start from the arguments before any conversion, then
 * convertToJpg reads each file with BMPReader, grabs its whole raster and folds each 2x2 block of
 * first-band samples into one pixel of an RGB BufferedImage. ImageWriteManager then writes that
 * image as a JPEG of quality 95.
 */
package com.torvibex.toolx.image.ext.bmp;

import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.util.Watermark;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.start.Start;

import java.awt.image.BufferedImage;
import java.util.Properties;

/**
 * Test class
 */
public final class RAW
{
    private static void convertToJpg(String srcfilename,String dstfilename,boolean colorjpg) throws Exception
    {
        BMPReader in;
        StandardImage src;
        ImageSampleRaster raster;
        RasterCursor c;
        int i,j,tw,th;
        int r,g,b,ir;
        Properties prop;
        BufferedImage image;

        Message.print("ImageWriteManager","Converting '"+srcfilename+"'");

        in=new BMPReader();
        in.open(srcfilename);
        src=in.getImage(0);
        raster=src.grab(0,0,src.getWidth(),src.getHeight());
        c=raster.createCursor();

        // Halving drops an odd last column or row: a 5x3 source gives tw=2, th=1, so source column
        // 4 and row 2 are never read.
        tw=src.getWidth()/2;
        th=src.getHeight()/2;
        image=new BufferedImage(tw,th,BufferedImage.TYPE_3BYTE_BGR);

        // Each 2x2 block of samples gives one output pixel
        for(j=0;j<th;j++) for(i=0;i<tw;i++)
        {
            // Top-left goes to the red byte, top-right to green, bottom-left and bottom-right to
            // the two low bytes, with alpha forced to 255; rows are written bottom-up through
            // th-1-j.
            c.setPosition(i<<1,j<<1); r=raster.getInt1(c,0)&255;
            c.setPosition((i<<1)+1,j<<1); g=raster.getInt1(c,0)&255;
            c.setPosition(i<<1,(j<<1)+1); b=raster.getInt1(c,0)&255;
            c.setPosition((i<<1)+1,(j<<1)+1); ir=raster.getInt1(c,0)&255;
            image.setRGB(i,th-1-j,(255<<24)+(r<<16)+(b<<8)+ir);
        }

        prop=new Properties();
        prop.setProperty("type","jpg");
        prop.setProperty("quality","95");
        ImageWriteManager.write(dstfilename,image,prop,null);
        in.close();
    }


    /**
     * Test program.
     * @param  str Arguments.
     */
    public static void main(String[] str)
    {
        try
        {
            Arguments args;
            args=new Arguments(str);
            Start.init(args);
            Watermark.setTool(true);

            String dir,ext;
            String[] file;
            int i,count;

            dir=args.getValue("dir","").trim();
            // Exit code 2 marks the missing argument, apart from code 1 for a failed conversion.
            if (dir.length()==0)
            { Message.print("ImageWriteManager","Missing argument 'dir'"); System.exit(2); }
            file=FileSystem.listFiles(dir);
            count=file.length;
            for(i=0;i<count;i++)
            {
                ext=file[i];
                if (ext.endsWith(".raw"))
                {
                    // The output name adds a suffix to the full name, so "a.raw" becomes
                    // "a.raw.color.jpg".
                    convertToJpg(ext,ext+".color.jpg",true);
                }
            }

            Message.print("ImageWriteManager","Done");
            Start.exit(0);
        }
        catch(Exception ex) { Message.printError("ImageWriteManager",ex,"Error"); Start.exit(1); }
    }
}
