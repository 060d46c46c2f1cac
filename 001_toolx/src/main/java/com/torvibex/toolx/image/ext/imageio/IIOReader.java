/*
 * Passes every I_ImageReader call on to an InternalReader, which is created by class name and only
 * when the ImageIO classes can be loaded. If that check or the creation fails, a message is
 * printed and the delegate stays null. In that case getFormats returns an empty array, so the
 * reader offers no formats, and every other method throws. IIOWriter reuses the same availability
 * check.
 */
package com.torvibex.toolx.image.ext.imageio;

import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.ImageFormat;
import com.torvibex.tool.image.ImageInfo;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MDouble;

public final class IIOReader implements I_ImageReader {

    /**
     * Null when ImageIO is missing or creation failed; it is assigned only in the constructor.
     */
    private I_ImageReader internalReader;
    
    public IIOReader() {
        if ( isImageIoAvailable() ) {
            try {
                // Loading by name means InternalReader is only resolved in this branch, after the
                // ImageIO check has passed.
                String className = "com.torvibex.toolx.image.ext.imageio.InternalReader";
                Class clas = Class.forName(className);
                internalReader = (I_ImageReader) clas.newInstance();
            } catch (Exception e) {
                // A creation failure is printed rather than thrown, so constructing an IIOReader
                // itself does not fail.
                Message.printError("IIOReader", e, "Error while loading internal reader");
            }
        }
    }
    
    /**
     * Catches Throwable, so linkage errors as well as a missing class give false; a message is
     * printed on every failed check.
     */
    static boolean isImageIoAvailable() {
        try {
        	Class.forName("javax.imageio.ImageIO");
        	return true;
        } catch ( Throwable e ) {
        	Message.print("IIOReader", "Unable to access the Image IO classes");
        	return false;
        }
    }
    
    // *******************************
    // Item Methods
    // *******************************
    
    public final String getDescription() {
        return "Orbit ImageIO Read Wrapper";
    }
    
    public final ImageFormat[] getFormats() {
        if ( internalReader==null ) {
            return new ImageFormat[0];
        } else {
            return internalReader.getFormats();
        }
    }
    
    public final void open(String filename) throws Exception {
        if ( internalReader==null ) {
            throw new RuntimeException("IIOReader : The Image IO library is not available to open '"+filename+"'");
        }
        internalReader.open(filename);
    }
    
    public final void open(RandomItemInput input) throws Exception {
        if ( internalReader==null ) {
            // The input's description names the source in the error, because there is no filename
            // here.
            throw new RuntimeException("IIOReader : The Image IO library is not available to open '"+input.getDescription()+"'");
        }
        internalReader.open(input);
    }
    
    public final void close() throws Exception {
        if ( internalReader==null ) {
            throw new RuntimeException("IIOReader : The Image IO library is not available");
        }
        internalReader.close();
    }

    public final int getImageCount() throws Exception {
        if ( internalReader==null ) {
            throw new RuntimeException("IIOReader : The Image IO library is not available");
        }
        return internalReader.getImageCount();
    }

    public final ImageInfo getImageInfo(int imageIndex) throws Exception {
        if ( internalReader==null ) {
            throw new RuntimeException("IIOReader : The Image IO library is not available");
        }
        return internalReader.getImageInfo(imageIndex);
    }

    public final StandardImage getImage(int imageIndex) throws Exception {
        if ( internalReader==null ) {
            throw new RuntimeException("IIOReader : The Image IO library is not available");
        }
        return internalReader.getImage(imageIndex);
    }

    public final StandardImage getImage(int imageIndex, int x, int y, int w, int h, MDouble geoTransform) throws Exception {
        if ( internalReader==null ) {
            throw new RuntimeException("IIOReader : The Image IO library is not available");
        }
        return internalReader.getImage(imageIndex, x, y, w, h, geoTransform);
    }
}
