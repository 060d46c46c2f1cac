package com.torvibex.tool.image.util;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;

/**
 * Waits for the AWT toolkit to finish loading an image.
 */
public final class Tracker {
    private Tracker() {
    }

    /**
     * Load image fully before returning; throws when the image cannot be decoded.
     */
    public static void trackImage(Image image) {
        if (!waitFor(image)) {
            throw new RuntimeException("Tracker : Failed to load image");
        }
    }

    /** Load image fully; false when loading fails or is aborted. */
    static boolean waitFor(Image image) {
        final Object lock = new Object();
        final int done = ImageObserver.ALLBITS | ImageObserver.FRAMEBITS;
        final int failed = ImageObserver.ERROR | ImageObserver.ABORT;
        ImageObserver observer = (img, flags, x, y, w, h) -> {
            synchronized (lock) {
                lock.notifyAll();
            }
            return (flags & (done | failed)) == 0;
        };
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        synchronized (lock) {
            toolkit.prepareImage(image, -1, -1, observer);
            while (true) {
                int flags = toolkit.checkImage(image, -1, -1, null);
                if ((flags & failed) != 0) {
                    return false;
                }
                if ((flags & done) != 0) {
                    return true;
                }
                try {
                    lock.wait(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
    }
}
