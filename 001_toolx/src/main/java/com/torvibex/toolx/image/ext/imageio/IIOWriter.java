/*
 * Passes I_ImageWriter calls on to an InternalWriter, which is built only when IIOReader's check
 * finds the ImageIO classes. Without it, getFormats returns an empty array and canWrite returns
 * null, so format lookups answer without failing. Option, write and stream calls throw instead.
 * FileOutput writing is not offered either way.
 */
package com.torvibex.toolx.image.ext.imageio;

import com.torvibex.tool.image.I_ImageWriter;
import com.torvibex.tool.image.ImageFormat;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.WriteOptionsEditor;
import com.torvibex.tool.image.WriteStatus;
import com.torvibex.tool.itemio.FileOutput;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.util.Properties;

public final class IIOWriter implements I_ImageWriter {

    /**
     * Null when ImageIO is missing or construction threw; it is not reassigned after the
     * constructor.
     */
    private InternalWriter internalWriter;
    
    public IIOWriter() {
        if ( IIOReader.isImageIoAvailable() ) {
            try {
                // Built directly rather than by name; an exception here is printed and leaves the
                // delegate null, so creating an IIOWriter does not fail.
                internalWriter = new InternalWriter();
            } catch (Exception e) {
                Message.printError("IIOWriter", e, "Error while loading internal writer");
            }
        }
    }
    
    // *******************************
    // Item Methods
    // *******************************
    
    public final String getDescription() {
        return "Orbit ImageIO Write Wrapper";
    }
    
    public final ImageFormat[] getFormats() {
        if ( internalWriter==null ) {
            return new ImageFormat[0];
        } else {
            return internalWriter.getFormats();
        }
    }
    
    /**
     * Unlike the option, write and stream methods, this returns null instead of throwing when
     * there is no delegate.
     */
    public final WriteStatus canWrite(String format, int bandCount, int dataType) {
        if ( internalWriter==null ) {
            return null;
        } else {
            return internalWriter.canWrite(format, bandCount, dataType);
        }
    }
    
    public final void printPropertyInfo(String format) {
        if ( internalWriter==null ) {
            throw new RuntimeException("IIOWriter : The Image IO library is not available");
        }
        internalWriter.printPropertyInfo(format);
    }

    public final WriteOptionsEditor getWriteOptionsEditor(String format) {
        if ( internalWriter==null ) {
            throw new RuntimeException("IIOWriter : The Image IO library is not available");
        }
        return internalWriter.getWriteOptionsEditor(format);
    }

    /**
     * Both write overloads pass their arguments straight through; the BufferedImage is not
     * converted here.
     */
    public final WriteStatus write(String outFile, BufferedImage image, Properties writeInfo, ProgressMonitor taskMonitor) throws Exception {
        if ( internalWriter==null ) {
            throw new RuntimeException("IIOWriter : The Image IO library is not available");
        }
        return internalWriter.write(outFile, image, writeInfo, taskMonitor);
    }
    
    public final WriteStatus write(String outFile, StandardImage image, Properties writeInfo, ProgressMonitor taskMonitor) throws Exception {
        if ( internalWriter==null ) {
            throw new RuntimeException("IIOWriter : The Image IO library is not available");
        }
        return internalWriter.write(outFile, image, writeInfo, taskMonitor);
    }

    /**
     * Throws when there is no delegate, unlike canWrite and getFormats, which still answer in that
     * case.
     */
    public final boolean canWriteStream(String format) {
        if ( internalWriter==null ) {
            throw new RuntimeException("IIOWriter : The Image IO library is not available");
        }
        return internalWriter.canWriteStream(format);
    }

    public final WriteStatus writeStream(OutputStream outputStream, StandardImage image, Properties writeInfo, ProgressMonitor taskMonitor) throws Exception {
        if ( internalWriter==null ) {
            throw new RuntimeException("IIOWriter : The Image IO library is not available");
        }
        return internalWriter.writeStream(outputStream, image, writeInfo, taskMonitor);
    }
    
    // *******************************
    // FileOutput Methods
    // *******************************

    public final boolean canWriteFileOutput(String format) {
        // Answers false without asking the delegate, whether or not ImageIO is available.
        return false;
    }

    public final WriteStatus writeFileOutput(FileOutput fileOutput, StandardImage image, Properties writeInfo, ProgressMonitor taskMonitor) throws Exception {
        throw new RuntimeException("IIOWriter : File output is not implemented");
    }
}
