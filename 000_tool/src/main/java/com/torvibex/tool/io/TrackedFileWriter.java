package com.torvibex.tool.io;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * A file writer whose path is resolved through the meta mappings (see FileSystem).
 */
public class TrackedFileWriter extends FileWriter {

    /** Creates (or truncates) a file. */
    public TrackedFileWriter(String path) throws IOException {
        super(FileSystem.resolve(path));
    }

    /** Creates (or truncates) a file. */
    public TrackedFileWriter(File file) throws IOException {
        super(FileSystem.resolve(file.getPath()));
    }

    /** Opens a file, appending to it or not. */
    public TrackedFileWriter(File file, boolean append) throws IOException {
        super(FileSystem.resolve(file.getPath()), append);
    }
}
