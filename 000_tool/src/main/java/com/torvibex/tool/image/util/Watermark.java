package com.torvibex.tool.image.util;

/**
 * Marks the images that the writers write while the running program is a tool (a command-line
 * program that calls {@link #setTool(boolean)}). The writers hand every block of full-resolution
 * pixels they write to {@link #add}; the mark is a checker of inverted 4x4 squares over the
 * top-left 16x16 pixels of the image. Other programs write the pixels unchanged.
 */
public final class Watermark {
    private static final int SIZE = 16;
    private static volatile boolean tool = false;

    private Watermark() {
    }

    /** Set whether the running program is a tool, whose written images get the mark. */
    public static void setTool(boolean isTool) {
        tool = isTool;
    }

    /**
     * Mark the w x h block of ARGB pixels (row after row) that lies at (x, y) in the image.
     */
    public static void add(int x, int y, int w, int h, int[] pixels) {
        if (!tool) {
            return;
        }
        for (int j = Math.max(y, 0); j < Math.min(y + h, SIZE); j++) {
            for (int i = Math.max(x, 0); i < Math.min(x + w, SIZE); i++) {
                if ((((i >> 2) + (j >> 2)) & 1) == 0) {
                    pixels[(j - y) * w + (i - x)] ^= 0xFFFFFF;
                }
            }
        }
    }
}
