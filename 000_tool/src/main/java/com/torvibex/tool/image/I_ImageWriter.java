package com.torvibex.tool.image;

import com.torvibex.tool.itemio.FileOutput;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Writes images in some formats. A writer needs a public no-argument constructor (the
 * ImageWriteManager makes one per file from its class name). The write methods return null
 * when all went well, else a WriteStatus.
 */
public interface I_ImageWriter {
    /** Description of the writer. */
    String getDescription();

    /** Formats the writer writes. */
    ImageFormat[] getFormats();

    /** Null when images with these bands and data type can be written to target. */
    WriteStatus canWrite(String target, int bands, int dataType);

    /** Prints the properties the writer takes for a format to the console. */
    void printPropertyInfo(String format);

    /** An editor of the write properties for a format. */
    WriteOptionsEditor getWriteOptionsEditor(String format);

    /** Writes a BufferedImage to a file. */
    WriteStatus write(String target, BufferedImage image, Properties properties,
            ProgressMonitor monitor) throws Exception;

    /** Writes an image to a file. */
    WriteStatus write(String target, StandardImage image, Properties properties,
            ProgressMonitor monitor) throws Exception;

    /** True when the format can be written to a stream. */
    boolean canWriteStream(String format);

    /** Writes an image to a stream. */
    WriteStatus writeStream(OutputStream out, StandardImage image, Properties properties,
            ProgressMonitor monitor) throws Exception;

    /** True when the format can be written to a FileOutput. */
    boolean canWriteFileOutput(String format);

    /** Writes an image to a FileOutput. */
    WriteStatus writeFileOutput(FileOutput output, StandardImage image, Properties properties,
            ProgressMonitor monitor) throws Exception;
}
