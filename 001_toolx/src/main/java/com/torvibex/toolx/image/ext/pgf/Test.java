/*
 * Loads the PGF codec as a native library through JNA, opens one file, prints its header values,
 * then decodes a reduced-size region into native memory. That memory is copied into a Java byte
 * array and freed. The native image, stream and file handle are then destroyed in the reverse
 * order of their creation. The array is wrapped in a BufferedImage whose kind follows the bit
 * depth and channel count, and written out as a BMP. The native calls must follow the order shown,
 * since each object is built from the one created before it.
 */
package com.torvibex.toolx.image.ext.pgf;

import com.torvibex.tool.image.BufferedImageFactory;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.library.JNAUtil;
import com.torvibex.tool.library.Library;
import com.torvibex.tool.start.Start;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;

/**
 * Test of JNA
 *
 */
public final class Test
{
    
/////////////////////////////////////////////////////////////
//
// STATIC DEFINITION
//
/////////////////////////////////////////////////////////////

public static void main(String args[]) throws Exception
{
    // Run from a folder holding antwerpen_oldformat.pgf; the native library is found by name like
    // PGFReader finds it (LIBPATH setting, jna.library.path, ...), and testNT.bmp is written there.
    System.out.println("Start");
    // Hands the command-line arguments to the tool framework before any library lookup or image
    // call is made.
    Start.init(args);

    // Load the library
    File libFile = Library.findLibrary("PGFCodec.dll");
    // A null result means no library file was found, so the run stops before JNA is ever asked to
    // load anything.
    if (libFile == null) { throw new FileNotFoundException("Test : PGFCodec library not found"); }
    String libPath = libFile.getPath();

    System.out.println("Loading library '" + libPath + "'");
    
    // JNA maps each method of the PGFLibrary interface onto the exported function of the same name
    // in the loaded file.
    PGFLibrary library = 
      Native.loadLibrary(libPath, PGFLibrary.class);
    
    System.out.println("Loaded library '" + library + "'");
    
    // The integer handle stays valid until CloseFileHandle near the end and is the only input
    // needed to build the file stream.
    int handle = 
      library.GetFileReadHandle("antwerpen_oldformat.pgf");
    
    System.out.println("File handle is " + handle);
    
    // The stream wraps the handle; Image_Open later reads from it, so it must exist before the
    // image is opened.
    Pointer cfs = library.CreateFileStream(handle);
    
    System.out.println("FileStream object is " + cfs);
    
    Pointer img = library.CreateImage();
    
    System.out.println("Image object is " + img);
    // Printing the open state before and after Image_Open shows whether opening the stream
    // succeeded.
    System.out.println("Image open? " + library.Image_IsOpen(img));
    
    library.Image_Open(img, cfs);
    
    System.out.println("Image open? " + library.Image_IsOpen(img));
    
    byte levels = library.Image_Levels(img);
    int  width0 = library.Image_Width(img, 0); 
    int height0 = library.Image_Height(img, 0);
    
    byte chans0 = library.Image_Channels(img);
    byte bitspp = library.Image_BPP(img);
    
    System.out.println("Image Levels? " + levels);
    System.out.println("Image Channels? " + chans0);
    System.out.println("Image ChannelDepth? " + library.Image_ChannelDepth(img));
    System.out.println("Image ChannelWidth[0]? " + library.Image_ChannelWidth(img, 0));
    System.out.println("Image ChannelHeight[0]? " + library.Image_ChannelHeight(img, 0));
    
    System.out.println("Image Quality? " + library.Image_Quality(img));
    System.out.println("Image Mode? " + library.Image_Mode(img));
    System.out.println("Image BPP? " + bitspp);
    System.out.println("Image ROIisSupported? " + library.Image_ROIisSupported(img));
    System.out.println("Image Version? " + library.Image_Version(img));

    System.out.println("Image width[0]? " + width0);
    System.out.println("Image height[0]? " + height0);
    
    // Level 2 is paired with a size shifted right by 2, a quarter of level 0 in each direction:
    // 1000x800 becomes 250x200.
    int level = 2;
    
    int wanted_width = width0 >> 2;
    int wanted_height = height0 >> 2;
    
    System.out.println("Image Read (" + wanted_width + "," + wanted_height + ") at level " + level);
    
    int error = library.Image_Read(img, level, 0, 0, wanted_width, wanted_height);
    
    System.out.println("Image Read error " + error);

    // Bytes per row is one byte per channel per pixel: 3 channels at width 250 give 750 bytes.
    int buff_bytes_pr = chans0 * wanted_width;

    // Bilevel rows pack eight pixels per byte, rounded up: width 250 gives (250+7)/8 = 32 bytes.
    if ( bitspp == 1 ) buff_bytes_pr = (wanted_width + 7) / 8;

    // The native buffer holds every requested row at the computed stride: 750 bytes times 200 rows
    // is 150000 bytes.
    Memory buff = new Memory(buff_bytes_pr * wanted_height);

    System.out.println("Image GetBitmap");

    int[] channel_map = null;

    // The channel map is null for bilevel data, identity for one channel, reversed for three, and
    // reversed with the fourth kept last for four; any other count passes null.
    if ( bitspp == 1 )
    {
      channel_map = null;
    }
    
    else
    if ( chans0 == 1 ) 
    {
      channel_map = new int[]{0};
    }
    else
    if ( chans0 == 3 )
    {
      channel_map = new int[]{2,1,0};
    }
    else
    if ( chans0 == 4 )
    {
      channel_map = new int[]{2,1,0,3};
    }

    error = library.Image_GetBitmap(img, buff, buff_bytes_pr, bitspp, channel_map);

    System.out.println("Image GetBitmap error " + error);

    // The pixels are copied into the Java heap before the native memory is freed, so nothing reads
    // the buffer after release.
    byte[] array = buff.getByteArray(0, buff_bytes_pr * wanted_height);

    JNAUtil.free(buff);
    
    for ( int i = 0; i < 15; i++ )
    {
      System.out.println("Buffer[" + i + "]? " + Integer.toHexString(array[i] & 0x000000FF));
    }

    // Teardown runs in the reverse order of creation: image, then stream, then file handle.
    library.DestroyImage(img);

    library.DestroyFileStream(cfs);

    library.CloseFileHandle(handle);

    // Now try to create an image
  
    BufferedImage image = null;
 
    // The factory is chosen by the same tests as the channel map, so the byte layout handed over
    // matches the order requested from GetBitmap.
    if ( bitspp == 1 )
    {
      image = BufferedImageFactory.createBinaryByte(wanted_width, wanted_height, array, false);
    }
    else
    if ( chans0 == 1 )
    {
      image = BufferedImageFactory.createGrayByte(wanted_width, wanted_height, array, false);
    }
    else
    if ( chans0 == 3 )
    {
      image = BufferedImageFactory.createRGBByte(wanted_width, wanted_height, array, false);
    }
    else
    if ( chans0 == 4 )
    {
      image = BufferedImageFactory.createRGBAByte(wanted_width, wanted_height, array, false);
    }
  
    ImageWriteManager.write("testNT.bmp", image);

    System.out.println("Done");

    // Ends the JVM explicitly, stopping any other threads that are still running.
    System.exit(0);
}

}
