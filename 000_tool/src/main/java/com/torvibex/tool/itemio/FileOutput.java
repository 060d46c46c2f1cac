package com.torvibex.tool.itemio;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import com.torvibex.tool.io.FileSystem;

/**
 * An output file that writers append to (several images or parts written one after the other).
 */
public class FileOutput {

    private final String path;

    /** Creates an output to a file (path resolved through the meta mappings). */
    public FileOutput(String path) {
        this.path = FileSystem.resolve(path);
    }

    /** Opens a stream that appends to the file (the caller closes it). */
    public OutputStream getAppendStream() throws IOException {
        return new FileOutputStream(path, true);
    }
}
