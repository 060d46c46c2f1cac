package com.torvibex.tool.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.torvibex.tool.promise.APromise;
import com.torvibex.tool.setting.Settings;

/**
 * File access by path. Every path is first resolved through Settings.replaceMetaMappings (so "&lt;TEMPDIR&gt;/x"
 * works); a path with a URL scheme (such as "http://") is not a local file and can only be opened for input.
 */
public final class FileSystem {

    private static final ExecutorService readers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "FileSystem.readFilePartAsync");
        t.setDaemon(true);
        return t;
    });

    private FileSystem() {
    }

    /** Returns the path with its meta mappings replaced. */
    public static String resolve(String path) {
        return Settings.replaceMetaMappings(path);
    }

    private static File file(String path) {
        return new File(resolve(path));
    }

    /** Returns true if the path is a local file path rather than a URL (a scheme of two letters or more). */
    public static boolean isLocalFile(String path) {
        String p = resolve(path);
        int i = p.indexOf(':');
        if (i < 2) return true;
        for (int j = 0; j < i; j++) {
            char c = p.charAt(j);
            if (!Character.isLetterOrDigit(c) && c != '+' && c != '-' && c != '.') return true;
        }
        return false;
    }

    /** Returns true if the file or directory exists. */
    public static boolean exists(String path) {
        return path != null && isLocalFile(path) && file(path).exists();
    }

    /** Returns true if the path is an existing regular file. */
    public static boolean fileExists(String path) {
        return isLocalFile(path) && file(path).isFile();
    }

    /** Returns the length of a file (0 when it does not exist). */
    public static long getFileLength(String path) {
        return file(path).length();
    }

    /** Returns the last modification time of a file in ms (0 when it does not exist). */
    public static long getFileLastModified(String path) {
        return file(path).lastModified();
    }

    /** Sets the length of a file (truncates or extends it). */
    public static void setFileLength(String path, long length) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(file(path), "rw")) {
            f.setLength(length);
        }
    }

    /** Returns the extension (text after the last '.' of the last path element, query removed), or null. */
    public static String getExtension(String path) {
        String name = getName(path, true);
        int q = name.indexOf('?');
        if (q >= 0) name = name.substring(0, q);
        int i = name.lastIndexOf('.');
        return (i < 0) ? null : name.substring(i + 1);
    }

    /** Returns the last element of a path, with or without its extension. */
    public static String getName(String path, boolean withExtension) {
        String p = resolve(path);
        String name = p.substring(Math.max(p.lastIndexOf('/'), p.lastIndexOf('\\')) + 1);
        int i = name.lastIndexOf('.');
        return (withExtension || i < 0) ? name : name.substring(0, i);
    }

    /** Returns the parent directory of a path, or null when it has none. */
    public static String getParentFile(String path) {
        return file(path).getParent();
    }

    /** Replaces the extension of a path (extension given without the dot); appends it if there is none. */
    public static String replaceExtension(String path, String extension) {
        return com.torvibex.tool.Files.replaceExtension(resolve(path), extension);
    }

    /** Returns the paths of the files and directories in a directory, sorted (empty if it is no directory). */
    public static String[] listFiles(String dir) {
        File[] files = file(dir).listFiles();
        if (files == null) return new String[0];
        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++) paths[i] = files[i].getPath();
        Arrays.sort(paths);
        return paths;
    }

    /** Opens a file (or a URL) for reading. */
    public static InputStream openInputStream(String path) throws IOException {
        if (!isLocalFile(path)) return new URL(resolve(path)).openStream();
        return new FileInputStream(file(path));
    }

    /** Creates (or truncates) a file for writing. */
    public static OutputStream openOutputStream(String path) throws IOException {
        return new FileOutputStream(file(path));
    }

    /** Writes a whole file. */
    public static void writeFile(String path, byte[] data) throws IOException {
        try (OutputStream out = openOutputStream(path)) {
            out.write(data);
        }
    }

    /** Overwrites part of an existing file at an offset. */
    public static void modifyFile(String path, long offset, byte[] data, int dataOffset, int size)
            throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(file(path), "rw")) {
            f.seek(offset);
            f.write(data, dataOffset, size);
        }
    }

    /** Reads part of a file into an array; fails if the file is too short. */
    public static void readFilePartInto(String path, long offset, int size, byte[] target, int targetOffset)
            throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(file(path), "r")) {
            f.seek(offset);
            f.readFully(target, targetOffset, size);
        }
    }

    /** Reads part of a file; fails if the file is too short. */
    public static byte[] readFilePart(String path, long offset, int size) throws IOException {
        byte[] data = new byte[size];
        readFilePartInto(path, offset, size, data, 0);
        return data;
    }

    /** Reads part of a file in a background thread; the promise is resolved with the bytes or rejected. */
    public static APromise<byte[]> readFilePartAsync(String path, long offset, int size) {
        APromise<byte[]> promise = new APromise<>();
        readers.execute(() -> {
            try {
                promise.resolve(readFilePart(path, offset, size));
            } catch (Exception e) {
                promise.reject("Cannot read " + size + " bytes at " + offset + " of '" + path + "': " + e);
            }
        });
        return promise;
    }

    /** Reads the lines of a UTF-8 text file. */
    public static ArrayList<String> readWholeTextFile(String path) throws IOException {
        return new ArrayList<>(Files.readAllLines(file(path).toPath(), StandardCharsets.UTF_8));
    }

    /** Writes lines to a UTF-8 text file. */
    public static void writeWholeTextFile(String path, ArrayList<String> lines) throws IOException {
        Files.write(file(path).toPath(), lines, StandardCharsets.UTF_8);
    }
}
