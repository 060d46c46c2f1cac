/*
 * Declares the native PGF codec calls, which JNA binds by method name. The reader uses them in a
 * fixed order: get a file handle, create a stream on it, create and open an image, then query or
 * read. It then destroys the image and stream and closes the handle.
 */
package com.torvibex.toolx.image.ext.pgf;

import com.sun.jna.Library;
import com.sun.jna.Pointer;

/**
 * The interface for the library's commands.
 */
interface PGFLibrary extends Library {
   //
   // General library information
   String GetLibraryVersion();
   //
   // The file and image commands
   int GetFileReadHandle(String fn);
   void CloseFileHandle(int fh);
   Pointer CreateFileStream(int fh);
   void DestroyFileStream(Pointer fs);
   Pointer CreateImage();
   void DestroyImage(Pointer img);
   void Image_Open(Pointer img, Pointer fs);
   boolean Image_IsOpen(Pointer img);
   byte Image_Levels(Pointer img);
   byte Image_Channels(Pointer img);
   byte Image_ChannelDepth(Pointer img);
   /**
    * The reader passes channel 0 to these size queries.
    */
   int Image_ChannelWidth(Pointer img, int channel);
   int Image_ChannelHeight(Pointer img, int channel);
   byte Image_Quality(Pointer img);
   byte Image_Mode(Pointer img);
   byte Image_BPP(Pointer img);
   boolean Image_ROIisSupported(Pointer img);
   byte Image_Version(Pointer img);
   int Image_Width(Pointer img, int channel);
   int Image_Height(Pointer img, int channel);
   /**
    * The reader treats any nonzero result as an error and releases the image, stream and handle
    * before throwing.
    */
   int Image_Read(Pointer img, int nlev, int x, int y, int w, int h);
   /**
    * Fills rgb with rows of bpl bytes at bpp bits per pixel; the reader passes a null palette.
    */
   int Image_GetBitmap(Pointer img, Pointer rgb, int bpl, int bpp, int[] pal);
}
