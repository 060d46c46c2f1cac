package com.torvibex.tool.layout;

/**
 * Lays the components out from top to bottom.
 */
public final class VerticalLayout extends LineLayout {
    /** Create the layout. */
    public VerticalLayout() {
        super(false);
    }

    /** The constraint: a gap above the component, left aligned. */
    public static Object place(int gap) {
        return new Place(gap, 0f, false);
    }

    /** The constraint: a gap above the component, stretched to the full width when fill is true. */
    public static Object place(int gap, boolean fill) {
        return new Place(gap, 0f, fill);
    }
}
