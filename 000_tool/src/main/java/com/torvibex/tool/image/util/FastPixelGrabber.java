package com.torvibex.tool.image.util;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.SinglePixelPackedSampleModel;

/**
 * Reads ARGB pixels from a BufferedImage, straight from the data buffer for images of packed int
 * pixels.
 */
public final class FastPixelGrabber {
    private FastPixelGrabber() {
    }

    /**
     * Read the w x h pixels at (x, y) of image into buffer as ARGB, as
     * {@link BufferedImage#getRGB(int, int, int, int, int[], int, int)} does: pixel (i, j) goes
     * to buffer[offset + j * scanSize + i].
     */
    public static void getRGB(BufferedImage image, int x, int y, int w, int h, int[] buffer,
            int offset, int scanSize) {
        int type = image.getType();
        if ((type == BufferedImage.TYPE_INT_ARGB || type == BufferedImage.TYPE_INT_RGB)
                && image.getRaster().getParent() == null) {
            int stride = ((SinglePixelPackedSampleModel) image.getSampleModel())
                    .getScanlineStride();
            DataBufferInt db = (DataBufferInt) image.getRaster().getDataBuffer();
            int[] data = db.getData();
            int alpha = type == BufferedImage.TYPE_INT_RGB ? 0xFF000000 : 0;
            for (int j = 0; j < h; j++) {
                int src = db.getOffset() + (y + j) * stride + x;
                int dst = offset + j * scanSize;
                if (alpha == 0) {
                    System.arraycopy(data, src, buffer, dst, w);
                } else {
                    for (int i = 0; i < w; i++) {
                        buffer[dst + i] = alpha | data[src + i];
                    }
                }
            }
            return;
        }
        image.getRGB(x, y, w, h, buffer, offset, scanSize);
    }
}
