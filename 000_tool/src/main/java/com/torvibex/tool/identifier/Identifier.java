package com.torvibex.tool.identifier;

import java.util.UUID;

/**
 * Identifiers.
 */
public final class Identifier {

    private static final String RUNTIME = UUID.randomUUID().toString();

    private Identifier() {
    }

    /** Returns an identifier of this JVM run, the same for all calls and different for every run. */
    public static String getRuntimeIdentifier() {
        return RUNTIME;
    }
}
