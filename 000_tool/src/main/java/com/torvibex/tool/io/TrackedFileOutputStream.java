package com.torvibex.tool.io;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * A file output stream whose path is resolved through the meta mappings (see FileSystem).
 */
public class TrackedFileOutputStream extends FileOutputStream {

    /** Creates (or truncates) a file. */
    public TrackedFileOutputStream(String path) throws FileNotFoundException {
        super(FileSystem.resolve(path));
    }

    /** Opens a file, appending to it or not. */
    public TrackedFileOutputStream(String path, boolean append) throws FileNotFoundException {
        super(FileSystem.resolve(path), append);
    }
}
