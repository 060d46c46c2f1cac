package com.torvibex.tool.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * A file input stream whose path is resolved through the meta mappings (see FileSystem).
 */
public class TrackedFileInputStream extends FileInputStream {

    /** Opens a file. */
    public TrackedFileInputStream(File file) throws FileNotFoundException {
        super(new File(FileSystem.resolve(file.getPath())));
    }
}
