package com.torvibex.tool;

/**
 * File name utilities (both '/' and '\' separate directories).
 */
public final class Files {
    private Files() {
    }

    private static int nameStart(String path) {
        return Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1;
    }

    private static int extensionStart(String path) {
        int dot = path.lastIndexOf('.');
        return dot < nameStart(path) ? -1 : dot;
    }

    /**
     * Split a path into directory (with its separator), name and extension (without the dot).
     */
    public static String[] split3(String path) {
        int start = nameStart(path);
        int dot = extensionStart(path);
        String dir = path.substring(0, start);
        return dot < 0 ? new String[]{dir, path.substring(start), ""}
                : new String[]{dir, path.substring(start, dot), path.substring(dot + 1)};
    }

    /**
     * Tell whether the file name has the extension (case-insensitive); a bare extension also matches.
     */
    public static boolean hasExtension(String path, String extension) {
        int dot = extensionStart(path);
        return (dot < 0 ? path : path.substring(dot + 1)).equalsIgnoreCase(extension);
    }

    /**
     * The path without its extension.
     */
    public static String trimExtension(String path) {
        int dot = extensionStart(path);
        return dot < 0 ? path : path.substring(0, dot);
    }

    /**
     * The file name without directory and extension.
     */
    public static String trimPathAndExtension(String path) {
        return split3(path)[1];
    }

    /**
     * The path with its extension replaced (or added) by the extension (given without dot).
     */
    public static String replaceExtension(String path, String extension) {
        return trimExtension(path) + "." + extension;
    }
}
