package com.torvibex.tool.layout;

/**
 * Lays the components out from left to right.
 */
public final class HorizontalLayout extends LineLayout {
    /** Create the layout. */
    public HorizontalLayout() {
        super(true);
    }

    /** The constraint: a gap before the component and its vertical alignment (0 top, 1 bottom). */
    public static Object place(int gap, float alignY) {
        return new Place(gap, alignY, false);
    }

    /** The constraint: a gap before the component, stretched to the full height when fill is true. */
    public static Object place(int gap, boolean fill) {
        return new Place(gap, 0f, fill);
    }
}
