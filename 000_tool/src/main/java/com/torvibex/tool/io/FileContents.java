package com.torvibex.tool.io;

/**
 * A source of file parts that may have to be fetched first (a cache of a remote or slow file): the reader asks
 * isAvailable, requests the part it needs when it is not, and reads it once it is.
 */
public interface FileContents {

    /** Returns true if the last requested part can be read now. */
    boolean isAvailable();

    /** Requests a part of a file of the given length. */
    void requestFilePart(String path, long fileLength, long offset, int size) throws Exception;

    /** Reads a part of a file. */
    byte[] readFilePart(String path, long offset, int size) throws Exception;
}
