/*
 * Turns a file extension into a readable format name, ignoring case, so "JPG" and "jpeg" give the
 * same name. Any extension not listed, such as "tif", is returned unchanged, and a null extension
 * throws at the first comparison.
 */
package com.torvibex.toolx.image.ext.imageio;

final class IIOFormatNames {

    public static String describeExtension(String extension) {
        if (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg"))
            return "Joint Photographic Experts Group";
        else if (extension.equalsIgnoreCase("bmp"))
            return "Bitmap";
        else if (extension.equalsIgnoreCase("wbmp"))
            return "Wireless Bitmap";
        else if (extension.equalsIgnoreCase("png"))
            return "Portable Network Graphics";
        else if (extension.equalsIgnoreCase("gif"))
            return "Graphics Interchange Format";
        else
            return extension;
    }
}
