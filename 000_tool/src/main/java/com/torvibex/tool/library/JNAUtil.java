package com.torvibex.tool.library;

import com.sun.jna.Memory;

/**
 * JNA helpers; only to be called when JNA is present.
 */
public final class JNAUtil {
    private JNAUtil() {
    }

    /**
     * Free the native memory now (null is ignored).
     */
    public static void free(Memory memory) {
        if (memory != null) {
            memory.close();
        }
    }

    /**
     * Free every native memory block of the array (null array and entries are ignored).
     */
    public static void free(Memory[] memories) {
        if (memories != null) {
            for (Memory memory : memories) {
                free(memory);
            }
        }
    }
}
