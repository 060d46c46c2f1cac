/*
 * Places a container's visible components one after another along one line, horizontal or vertical
 * as the subclass chooses, each after the gap in its Place constraint. size() adds gaps and
 * lengths along the line and keeps the largest thickness across it, while layoutContainer() walks
 * the components in the same order using their preferred sizes. Components without a Place get gap
 * 0, alignment 0 and no stretching.
 */
package com.torvibex.tool.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

/**
 * Lays the components out in one line, each after a gap, aligned or stretched across the line.
 */
abstract class LineLayout implements LayoutManager2 {
    /** The placement of one component. */
    static final class Place {
        /**
         * align is the share of the spare space across the line put before the component: 0 puts
         * it at the top or left, 1 at the bottom or right; fill ignores it and uses the whole
         * thickness.
         */
        final int gap;
        final float align;
        final boolean fill;

        Place(int gap, float align, boolean fill) {
            this.gap = gap;
            this.align = align;
            this.fill = fill;
        }
    }

    private final boolean horizontal;
    private final Map<Component, Place> places = new HashMap<>();

    LineLayout(boolean horizontal) {
        this.horizontal = horizontal;
    }

    /**
     * The default is built on each call and never stored, so a later add with a Place still takes
     * effect.
     */
    private Place place(Component c) {
        Place p = places.get(c);
        return p != null ? p : new Place(0, 0f, false);
    }

    public void addLayoutComponent(Component comp, Object constraints) {
        // Any other constraint, null included, is ignored and leaves an earlier Place in the map.
        if (constraints instanceof Place) {
            places.put(comp, (Place) constraints);
        }
    }

    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
        places.remove(comp);
    }

    /**
     * Example, horizontal, no insets, 50x20 with gap 5 then 30x40 with gap 0: along = 5+50+0+30 =
     * 85, across = 40, giving 85x40; hidden components add neither size nor gap.
     */
    private Dimension size(Container parent, boolean preferred) {
        int along = 0;
        int across = 0;
        for (Component c : parent.getComponents()) {
            if (!c.isVisible()) {
                continue;
            }
            Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
            along += place(c).gap + (horizontal ? d.width : d.height);
            across = Math.max(across, horizontal ? d.height : d.width);
        }
        Insets in = parent.getInsets();
        return horizontal ? new Dimension(along + in.left + in.right, across + in.top + in.bottom)
                : new Dimension(across + in.left + in.right, along + in.top + in.bottom);
    }

    public Dimension preferredLayoutSize(Container parent) {
        return size(parent, true);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return size(parent, false);
    }

    public Dimension maximumLayoutSize(Container target) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public float getLayoutAlignmentX(Container target) {
        return 0f;
    }

    public float getLayoutAlignmentY(Container target) {
        return 0f;
    }

    public void invalidateLayout(Container target) {
    }

    public void layoutContainer(Container parent) {
        Insets in = parent.getInsets();
        int space = horizontal ? parent.getHeight() - in.top - in.bottom : parent.getWidth() - in.left - in.right;
        int pos = horizontal ? in.left : in.top;
        for (Component c : parent.getComponents()) {
            if (!c.isVisible()) {
                continue;
            }
            Place p = place(c);
            Dimension d = c.getPreferredSize();
            pos += p.gap;
            int length = horizontal ? d.width : d.height;
            // Example: space 40, a component 20 thick, align 0.5: thick 20, offset round(20*0.5) =
            // 10; with fill, thick 40 and offset 0. Nothing is clipped along the line, so pos can
            // run past the container.
            int thick = p.fill ? space : Math.min(space, horizontal ? d.height : d.width);
            int offset = Math.round((space - thick) * p.align);
            if (horizontal) {
                c.setBounds(pos, in.top + offset, length, thick);
            } else {
                c.setBounds(in.left + offset, pos, thick, length);
            }
            pos += length;
        }
    }
}
