package com.torvibex.tool;

import java.util.Locale;

/**
 * The operating system the program runs on.
 */
public final class Platform {
    private Platform() {
    }

    private static String osName() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    }

    /** Tell whether this is macOS. */
    public static boolean isOSX() {
        return osName().startsWith("mac");
    }

    private static boolean isWindows() {
        return osName().startsWith("windows");
    }

    /**
     * The platform name: {@code windows}, {@code osx}, {@code linux} or the OS name, followed by
     * the bitness, such as {@code linux64}.
     */
    public static String getPlatformName() {
        String os = isWindows() ? "windows" : isOSX() ? "osx" : osName().replace(" ", "");
        String arch = System.getProperty("os.arch", "");
        return os + (arch.contains("64") ? "64" : "32");
    }
}
