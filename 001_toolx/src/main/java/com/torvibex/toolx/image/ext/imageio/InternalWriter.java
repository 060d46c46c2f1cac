/*
 * Writes images through javax.imageio, choosing the writer by the "type" property or, when that is
 * absent, by the target's file extension. The two write methods fill in the type, open the target
 * and hand the stream to writeStream, which takes the first ImageIO writer registered for that
 * suffix and writes a RenderedStandardImage view of the image. getFormats and printPropertyInfo
 * report from the same suffix registry, so what they list is what writeStream can find.
 */
package com.torvibex.toolx.image.ext.imageio;

import com.torvibex.tool.image.ImageFormat;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.WriteOptionsEditor;
import com.torvibex.tool.image.WriteStatus;
import com.torvibex.tool.image.images.WrapperBufferedImage;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes every format that javax.imageio writes from RGB, chosen by the property type (else the file
 * extension); IIOWriter wraps it.
 */
final class InternalWriter {

    InternalWriter() {
    }

    /** The formats whose ImageIO writer takes the RGB image that writeStream hands it (not WBMP). */
    final ImageFormat[] getFormats() {
        // The test image type is a 3-byte BGR layout, so a format is listed only when its provider
        // can encode an RGB image with no alpha.
        ImageTypeSpecifier rgb = ImageTypeSpecifier.createFromBufferedImageType(BufferedImage.TYPE_3BYTE_BGR);
        ArrayList<String> suffixes = new ArrayList<String>();
        // Only the first writer of each suffix is tested, because writeStream also uses only the
        // first writer.
        for (String s : ImageIO.getWriterFileSuffixes())
            if (ImageIO.getImageWritersBySuffix(s).next().getOriginatingProvider().canEncodeImage(rgb))
                suffixes.add(s);
        return InternalReader.formats(suffixes.toArray(new String[0]));
    }

    final WriteStatus canWrite(String format, int bands, int dataType) {
        return null;
    }

    final void printPropertyInfo(String format) {
        // Prints nothing for a suffix with no ImageIO writer.
        if (ImageIO.getImageWritersBySuffix(format).hasNext()) {
            System.out.println("Writing " + IIOFormatNames.describeExtension(format) + " images (ImageIO) :");
            System.out.println("    type : " + format.toLowerCase());
        }
    }

    final WriteOptionsEditor getWriteOptionsEditor(String format) {
        return null;
    }

    final WriteStatus write(String target, BufferedImage image, Properties options, ProgressMonitor monitor) throws Exception {
        return write(target, new WrapperBufferedImage(image), options, monitor);
    }

    final WriteStatus write(String target, StandardImage image, Properties options, ProgressMonitor monitor) throws Exception {
        // A caller's properties are never changed: the new Properties takes them as defaults and
        // only the copy gets "type", e.g. "out/map.png" gives "png"; a name with no dot gives the
        // whole name.
        if (options.getProperty("type") == null) {
            options = new Properties(options);
            options.setProperty("type", target.substring(target.lastIndexOf('.') + 1));
        }
        OutputStream out = FileSystem.openOutputStream(target);
        try {
            return writeStream(out, image, options, monitor);
        } finally {
            // The file stream is closed even when writeStream throws.
            out.close();
        }
    }

    final boolean canWriteStream(String format) {
        return true;
    }

    /**
     * Writes the image as RGB through the ImageIO writer of the property type.
     */
    final WriteStatus writeStream(OutputStream out, StandardImage image, Properties options, ProgressMonitor monitor) throws Exception {
        String type = options.getProperty("type", "");
        Iterator<ImageWriter> writers = ImageIO.getImageWritersBySuffix(type);
        // An unknown type returns a status with code 3 before any byte is written.
        if (!writers.hasNext())
            return new WriteStatus(3, 0, "InternalWriter : No ImageIO writer for type '" + type + "'");
        ImageWriter writer = writers.next();
        ImageOutputStream stream = ImageIO.createImageOutputStream(out);
        try {
            writer.setOutput(stream);
            writer.write(new RenderedStandardImage(image, 1));
        } finally {
            // The writer is disposed and the ImageIO stream closed even when encoding fails; the
            // caller's stream stays open. Success returns null.
            writer.dispose();
            stream.close();
        }
        return null;
    }
}
