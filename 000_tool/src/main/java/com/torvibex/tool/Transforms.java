package com.torvibex.tool;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;

/**
 * Affine transform utilities.
 */
public final class Transforms {
    private Transforms() {
    }

    /** A copy of the transform (null stays null). */
    public static AffineTransform copy(AffineTransform transform) {
        return transform == null ? null : new AffineTransform(transform);
    }

    /**
     * The inverse of the transform.
     * @throws IllegalArgumentException when the transform cannot be inverted.
     */
    public static AffineTransform createInverse(AffineTransform transform) {
        try {
            return transform.createInverse();
        } catch(NoninvertibleTransformException e) {
            throw new IllegalArgumentException("The transform cannot be inverted: " + transform, e);
        }
    }
}
