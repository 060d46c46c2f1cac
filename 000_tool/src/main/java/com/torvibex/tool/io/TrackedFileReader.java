package com.torvibex.tool.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;

/**
 * A file reader whose path is resolved through the meta mappings (see FileSystem).
 */
public class TrackedFileReader extends FileReader {

    /** Opens a file. */
    public TrackedFileReader(String path) throws FileNotFoundException {
        super(FileSystem.resolve(path));
    }

    /** Opens a file. */
    public TrackedFileReader(File file) throws FileNotFoundException {
        super(FileSystem.resolve(file.getPath()));
    }
}
