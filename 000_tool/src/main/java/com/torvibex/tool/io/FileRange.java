package com.torvibex.tool.io;

/**
 * A part of a file: an offset and a size in bytes.
 */
public final class FileRange {

    private final long offset;
    private final int size;

    /** Creates a range. */
    public FileRange(long offset, int size) {
        this.offset = offset;
        this.size = size;
    }

    /** Returns the offset. */
    public long getOffset() {
        return offset;
    }

    /** Returns the size. */
    public int getSize() {
        return size;
    }
}
