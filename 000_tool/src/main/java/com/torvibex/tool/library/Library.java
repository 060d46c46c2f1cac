package com.torvibex.tool.library;

import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds and loads native libraries by the names that settings give (such as {@code NCSEcw.dll}
 * or a full path), mapped to this platform's file names (such as {@code libNCSEcw.so}).
 */
public final class Library {
    private Library() {
    }

    /**
     * The library file for the name: the name itself when it is an existing file, else the
     * first platform file name found in the name's directory, {@code jna.library.path},
     * {@code java.library.path} or {@code <LIBPATH>}; null when none exists.
     */
    public static File findLibrary(String name) {
        File given = new File(name);
        if (given.isFile()) {
            return given;
        }
        String base = given.getName();
        for (String suffix : new String[]{".dll", ".so", ".dylib", ".jnilib", ".a"}) {
            if (base.toLowerCase().endsWith(suffix)) {
                base = base.substring(0, base.length() - suffix.length());
                break;
            }
        }
        Set<String> fileNames = new LinkedHashSet<>();
        fileNames.add(System.mapLibraryName(base));
        if (base.startsWith("lib")) {
            fileNames.add(System.mapLibraryName(base.substring(3)));
        }
        fileNames.add(given.getName());
        List<String> dirs = new ArrayList<>();
        if (given.getParent() != null) {
            dirs.add(given.getParent());
        }
        for (String property : new String[]{"jna.library.path", "java.library.path"}) {
            String path = System.getProperty(property);
            if (path != null) {
                for (String dir : path.split(File.pathSeparator)) {
                    if (!dir.isEmpty()) {
                        dirs.add(dir);
                    }
                }
            }
        }
        dirs.add(Settings.getMetaMapping("<LIBPATH>"));
        for (String dir : dirs) {
            for (String fileName : fileNames) {
                File file = new File(dir, fileName);
                if (file.isFile()) {
                    return file;
                }
            }
        }
        return null;
    }

    /**
     * Load the (JNI) library for the name; UnsatisfiedLinkError when it is not found or fails to load.
     */
    public static void loadLibrary(String name) {
        File file = findLibrary(name);
        if (file == null) {
            throw new UnsatisfiedLinkError("Library : native library '" + name + "' not found");
        }
        System.load(file.getAbsolutePath());
    }
}
