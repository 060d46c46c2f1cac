package com.torvibex.tool.file;

import java.io.File;

/**
 * Additional file system capabilities, implemented per platform API.
 */
public abstract class ADFS {
    /**
     * Make the file (or directory) writable for everyone.
     */
    public abstract void setGlobalWritable(File file) throws Exception;

    /**
     * Hide or show the file.
     */
    public abstract void setHidden(File file, boolean hidden) throws Exception;
}
