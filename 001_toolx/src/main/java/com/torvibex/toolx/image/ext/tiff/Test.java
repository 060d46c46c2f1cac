/*
 * Starts the tool framework, reads a TIFF image from a fixed local file, writes it out as a BMP
 * file, then exits with status 0.
 */
package com.torvibex.toolx.image.ext.tiff;

import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.start.Start;

public class Test {
    public static void main(String[] args) throws Exception {
        Start.init(args);
        ImageWriteManager.write("D:/A3 200 Liggend_lowres.bmp", ImageReadManager.readBufferedImage("D:/A3 200 Liggend_lowres.tif"));
        Start.exit(0);
    }
}
