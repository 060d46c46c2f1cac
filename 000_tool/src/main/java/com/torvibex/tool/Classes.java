package com.torvibex.tool;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Class utilities: old package names and the presence of JNA.
 */
public final class Classes {
    private static final Map<String, String> oldPackageNames = new LinkedHashMap<>();
    private static Boolean jna;

    private Classes() {
    }

    /**
     * Map class names in the old package (prefix ending with '.') to the new package.
     */
    public static void addOldPackageName(String oldPackage, String newPackage) {
        synchronized (oldPackageNames) {
            oldPackageNames.put(oldPackage, newPackage);
        }
    }

    /**
     * The current name of a class that may be given by its old package name.
     */
    public static String checkClassName(String className) {
        synchronized (oldPackageNames) {
            for (Map.Entry<String, String> entry : oldPackageNames.entrySet()) {
                if (className.startsWith(entry.getKey())) {
                    return entry.getValue() + className.substring(entry.getKey().length());
                }
            }
        }
        return className;
    }

    /**
     * Tell whether the JNA library (com.sun.jna.Native) can be loaded.
     */
    public static synchronized boolean hasJNA() {
        if (jna == null) {
            try {
                Class.forName("com.sun.jna.Native");
                jna = Boolean.TRUE;
            } catch (Throwable e) {
                jna = Boolean.FALSE;
            }
        }
        return jna;
    }
}
