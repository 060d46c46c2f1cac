/*
 * Reads the image named by the -source argument and writes each of its resolution levels to its
 * own BMP file next to the source. ImageReadManager supplies a reader for the path, image 0 is
 * cast to StandardImageMR, and each level is wrapped in a SingleLevelImage that ImageWriteManager
 * writes. Exit code 0 is requested on success, 2 when -source is absent, and 1 on any exception.
 */
package com.torvibex.toolx.image.ext.oif.util;

import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.StandardImageMR;
import com.torvibex.tool.image.images.SingleLevelImage;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.start.Start;

public final class Explode {

    /**
     * Main.
     *
     * @param args Argument.
     * @throws Exception Exception.
     */
    public static void main(final String[] args)
                                        throws Exception {

        try {

            // Arguments

            Arguments arguments = new Arguments(args);

            // Init start class
            Start.init(arguments);

            Message.print("Explode", "Starting the image exploder");

            // Source
            String source = arguments.getValue("source");

            if (source == null) {

                Message.print("Explode", "Missing argument '-source'");
                Start.exit(2);
            }

            // Open the input
            I_ImageReader in = ImageReadManager.read(source);

            // The reader from ImageReadManager.read must be opened on the same path before
            // getImage can be called.
            in.open(source);

            // Get the multiresolution image
            StandardImageMR mrImage = (StandardImageMR) in.getImage(0);

            // Process levels
            for (int key = 0 ; key < mrImage.getLevelCount() ; key++) {

                // The level index key selects one resolution, so a 3-level image gives keys 0, 1
                // and 2.
                SingleLevelImage slImage = new SingleLevelImage(mrImage, key);

                Message.print("Explode",
                              "Saving level "
                               + key
                               + " size ("
                               + slImage.getWidth()
                               + ","
                               + slImage.getHeight()
                               + ")");

                // The name is appended to the full source path, so level 1 of "a.omi" becomes
                // "a.omi.level.1.bmp".
                ImageWriteManager.write(source + ".level." + key + ".bmp",
                                        slImage);
            }

            // Close the input
            in.close();

            Message.print("Explode", "Done");

            Start.exit(0);

        } catch (Exception exception) {

            // This includes a failed cast when image 0 is not a StandardImageMR.
            Message.printError("Explode",
                               exception,
                               "Error while running the image exploder");
            Start.exit(1);
        }
    }
}
