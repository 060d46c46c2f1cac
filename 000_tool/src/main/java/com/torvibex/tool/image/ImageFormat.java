package com.torvibex.tool.image;

import java.util.Locale;

/**
 * A file format that a reader or writer handles, known by its file extension.
 */
public final class ImageFormat {
    private final String description;
    private final String extension;

    /**
     * Creates a format (the flags tell multi-resolution, compressed, georeferenced).
     */
    public ImageFormat(String description, String extension, boolean multiResolution,
            boolean compressed, boolean georeferenced) {
        this(description, extension, multiResolution, compressed, georeferenced, false);
    }

    /**
     * Creates a format (the flags tell multi-resolution, compressed, georeferenced, raster data).
     */
    public ImageFormat(String description, String extension, boolean multiResolution,
            boolean compressed, boolean georeferenced, boolean raster) {
        this.description = description;
        this.extension = extension.toLowerCase(Locale.ROOT);
    }

    /** True when the file name ends with this extension (case-insensitive), or is it. */
    public boolean acceptsFile(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        return n.endsWith("." + this.extension) || n.equals(this.extension);
    }

    @Override
    public String toString() {
        return this.description + " (." + this.extension + ")";
    }
}
