package com.torvibex.tool.resource.ext;

import com.torvibex.tool.resource.Resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * A resource that is a file.
 */
public final class FileResource implements Resource {
    private final String path;

    /**
     * Create the resource of the file at the path.
     */
    public FileResource(String path) {
        this.path = path;
    }

    /** {@inheritDoc} */
    public boolean canInput() {
        File file = new File(path);
        return file.isFile() && file.canRead();
    }

    /** {@inheritDoc} */
    public InputStream getInputStream() throws Exception {
        return new FileInputStream(path);
    }

    /** {@inheritDoc} */
    public String getLocation() {
        return path;
    }
}
