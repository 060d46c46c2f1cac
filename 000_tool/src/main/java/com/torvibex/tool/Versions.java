package com.torvibex.tool;

/**
 * The version of the tool libraries.
 */
public final class Versions {
    /** The current version (the project version). */
    public static final String CURRENT_VERSION = "1.0.0";
    /** The date of the current version. */
    public static final String CURRENT_VERSION_DATE = "2026-12-17";

    private Versions() {
    }
}
