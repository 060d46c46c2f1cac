package com.torvibex.toolx.image.ext.omi;

import com.torvibex.tool.image.I_ImageWriter;
import com.torvibex.tool.image.ImageFormat;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.WriteOptionsEditor;
import com.torvibex.tool.image.WriteStatus;
import com.torvibex.tool.itemio.FileOutput;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.toolx.image.ext.oif.OIFWriter;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.util.Properties;

/**
 * OMI writer.
 *
 * This class is actually a facade to the OIF writer.
 *
 */
public final class OMIWriter implements I_ImageWriter {

    /**
     * The OIF Writer.
     */
    private OIFWriter oifWriter = new OIFWriter("OMI");


    /**
     * @return the description of the writer as a string.
     */
    public String getDescription() {

        return oifWriter.getDescription();
    }

    /**
     * Return the supported formats of the writer.
     *
     * @return The formats.
     */
    public ImageFormat[] getFormats() {

        // The OMIReader format instance is reused, so reader and writer report the same format
        // object.
        return new ImageFormat[]{ OMIReader.format };
    }

    /**
     * Return the write status of the image without really write it.
     *
     * @param filename Filename.
     * @param nbImages Number of images.
     * @param nbLevels Number of levels.
     *
     * @return The write status.
     */
    public WriteStatus canWrite(final String filename,
                                final int nbImages,
                                final int nbLevels) {

        return oifWriter.canWrite(filename, nbImages, nbLevels);
    }

    /**
     * Print information about the property.
     *
     * @param propdes Plugin description.
     */
    public void printPropertyInfo(final String propdes) {

        oifWriter.printPropertyInfo(propdes);
    }

    /**
     * @return The write options editor.
     *
     * @param propdes Property description.
     */
    public WriteOptionsEditor getWriteOptionsEditor(final String propdes) {

        return oifWriter.getWriteOptionsEditor(propdes);
    }

    /**
     * Add the multiresolution in the properties object.
     *
     * @param p Source properties.
     *
     * @return The new properties.
     */
    private static Properties withMultiresolution(final Properties p) {

        // A copy is made so the caller's Properties are never modified. stringPropertyNames also
        // returns inherited defaults, which become plain entries here. Entries whose key or value
        // is not a String are not copied.
        Properties mres = new Properties();

        for (String name : p.stringPropertyNames()) {

            mres.setProperty(name, p.getProperty(name));
        }

        // The key is set only when absent. An explicit value, even "false", is kept, so callers
        // can still turn off multiresolution output.
        if (p.getProperty("multiresolution") == null) {

            mres.setProperty("multiresolution", "true");
        }

        return mres;
    }

    /**
     * Write an image to a given file.
     *
     * @param filename Name of the file.
     * @param image Image to write.
     * @param options Write options.
     * @param mon Progress Monitor.
     *
     * @return The write status.
     *
     * @throws Exception Exception.
     */
    public WriteStatus write(final String filename,
                             final BufferedImage image,
                             final Properties options,
                             final ProgressMonitor mon)
                                 throws Exception {

        // Every write path goes through withMultiresolution, so all OMI output defaults to
        // multiresolution. canWrite and the canWrite* checks see no options and are forwarded
        // unchanged.
        Properties mres = withMultiresolution(options);

        return oifWriter.write(filename, image, mres, mon);
    }

    /**
     * Save an ImageMR to a given file.
     *
     * @param filename Name of the file.
     * @param image Image to write.
     * @param options Write options.
     * @param mon Progress Monitor.
     *
     * @return The write status.
     *
     * @throws Exception Exception.
     */
    public WriteStatus write(final String filename,
                             final StandardImage image,
                             final Properties options,
                             final ProgressMonitor mon)
                                 throws Exception {

        Properties mres = withMultiresolution(options);

        // Same defaulting as the BufferedImage overload, applied before handing a StandardImage to
        // the OIF writer.
        return oifWriter.write(filename, image, mres, mon);
    }

    /**
     *
     * @param type Type.
     *
     * @return True on success.
     */
    public boolean canWriteStream(final String type) {

        return oifWriter.canWriteStream(type);
    }

    /**
     * Write the image in a stream.
     *
     * @param stream Stream.
     * @param image Image.
     * @param options Options.
     * @param mon Progress monitor.
     *
     * @return The write status.
     * @throws Exception Exception.
     */
    public WriteStatus writeStream(final OutputStream stream,
                                   final StandardImage image,
                                   final Properties options,
                                   final ProgressMonitor mon)
                                       throws Exception {

        Properties mres = withMultiresolution(options);

        // Stream output gets the same multiresolution default as the file writes.
        return oifWriter.writeStream(stream, image, mres, mon);
    }

    /**
     * Can write fo a file ouput.
     *
     * @param type Type.
     *
     * @return True on success.
     */
    public boolean canWriteFileOutput(final String type) {

        return oifWriter.canWriteFileOutput(type);
    }

    /**
     * Write the image in a file output.
     *
     * @param fileOutput File output.
     * @param image Image.
     * @param options Options.
     * @param mon Progress monitor.
     *
     * @return The write status.
     * @throws Exception Exception.
     */
    public WriteStatus writeFileOutput(final FileOutput fileOutput,
                                       final StandardImage image,
                                       final Properties options,
                                       final ProgressMonitor mon)
                                           throws Exception {

        Properties mres = withMultiresolution(options);

        // File-output writes also get the multiresolution default, keeping all four write paths
        // consistent.
        return oifWriter.writeFileOutput(fileOutput, image, mres, mon);
    }
}
