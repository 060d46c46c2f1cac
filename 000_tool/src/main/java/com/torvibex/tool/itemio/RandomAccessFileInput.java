package com.torvibex.tool.itemio;

import java.io.IOException;
import java.io.RandomAccessFile;

import com.torvibex.tool.io.FileSystem;

/**
 * A random item input over a local file (the path is resolved through the meta mappings).
 */
public class RandomAccessFileInput extends RandomItemInput {

    private final String path;
    private RandomAccessFile file;

    /** Creates an input over a file; open() opens it. */
    public RandomAccessFileInput(String path) {
        super(path);
        this.path = FileSystem.resolve(path);
    }

    /** {@inheritDoc} */
    public synchronized void open() throws IOException {
        if (file == null) file = new RandomAccessFile(path, "r");
    }

    /** {@inheritDoc} */
    public synchronized void close() throws IOException {
        if (file != null) file.close();
        file = null;
    }

    /** Returns the path of the file. */
    public String hasFile() {
        return path;
    }

    private RandomAccessFile file() throws IOException {
        if (file == null) throw new IOException("File '" + path + "' is not open");
        return file;
    }

    /** {@inheritDoc} */
    public long getLength() throws IOException {
        return file().length();
    }

    /** {@inheritDoc} */
    public void seek(long position) throws IOException {
        file().seek(position);
    }

    @Override
    protected int readSome(byte[] buffer, int offset, int len) throws IOException {
        return file().read(buffer, offset, len);
    }
}
