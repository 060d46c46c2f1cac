package com.torvibex.tool.image.util;

import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.images.ImageARGB32;
import com.torvibex.tool.image.images.RawIntARGBImage;
import com.torvibex.tool.progress.ProgressMonitor;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Colour palettes (colour maps) of images. An image of at most n colours gets exactly its
 * colours; a richer image gets n colours by median cut of its 5-bit-per-channel histogram.
 * Colours compare by red, green and blue; alpha is left out.
 */
public final class ColorMap {
    private ColorMap() {
    }

    /** Build a palette of at most n colours for the whole image into map; returns its size. */
    public static int makeColorMap(StandardImage image, int[] map, int n, ProgressMonitor monitor)
            throws Exception {
        return makeColorMap(image, 0, 0, image.getWidth(), image.getHeight(), map, n, false,
                monitor);
    }

    /**
     * Build a palette of at most n colours for the w x h part at (x, y) of the image into map;
     * returns its size. With opaque, the entries get alpha 0xFF, otherwise the alpha of the first
     * pixel of each colour (0xFF for merged colours).
     */
    public static int makeColorMap(StandardImage image, int x, int y, int w, int h, int[] map,
            int n, boolean opaque, ProgressMonitor monitor) throws Exception {
        RawIntARGBImage argb = ImageARGB32.create(image);
        int[] row = new int[w];
        LinkedHashMap<Integer, Integer> exact = new LinkedHashMap<Integer, Integer>();
        int[] count = new int[32768];
        long[] sum = new long[32768 * 3];
        if (monitor != null) {
            monitor.newTask("Building colour map ...", 0, h);
        }
        for (int j = 0; j < h; j++) {
            argb.grabIntARGB(x, y + j, w, 1, row);
            for (int v : row) {
                if (exact != null && exact.size() <= n) {
                    exact.putIfAbsent(v & 0xFFFFFF, opaque ? 0xFF000000 | v : v);
                }
                int bin = (v >> 9 & 0x7C00) | (v >> 6 & 0x3E0) | (v >> 3 & 0x1F);
                count[bin]++;
                sum[bin * 3] += v >> 16 & 255;
                sum[bin * 3 + 1] += v >> 8 & 255;
                sum[bin * 3 + 2] += v & 255;
            }
            if (exact != null && exact.size() > n) {
                exact = null;
            }
            if (monitor != null) {
                monitor.position(j + 1);
            }
        }
        if (exact != null) {
            int k = 0;
            for (int v : exact.values()) {
                map[k++] = v;
            }
            return k;
        }
        return medianCut(count, sum, map, n);
    }

    /** Split the histogram into at most n boxes, most pixels first; map gets their means. */
    private static int medianCut(int[] count, long[] sum, int[] map, int n) {
        ArrayList<int[]> boxes = new ArrayList<int[]>();
        boxes.add(shrink(count, new int[] {0, 31, 0, 31, 0, 31, 0}));
        while (boxes.size() < n) {
            int[] best = null;
            for (int[] b : boxes) {
                boolean single = b[0] == b[1] && b[2] == b[3] && b[4] == b[5];
                if (!single && (best == null || b[6] > best[6])) {
                    best = b;
                }
            }
            if (best == null) {
                break;
            }
            int axis = 0;
            for (int a = 2; a <= 4; a += 2) {
                if (best[a + 1] - best[a] > best[axis + 1] - best[axis]) {
                    axis = a;
                }
            }
            int half = best[6] / 2;
            int acc = 0;
            int cut = best[axis];
            for (int c = best[axis]; c < best[axis + 1]; c++) {
                int[] slice = best.clone();
                slice[axis] = c;
                slice[axis + 1] = c;
                acc += population(count, slice);
                cut = c;
                if (acc >= half) {
                    break;
                }
            }
            int[] low = best.clone();
            int[] high = best.clone();
            low[axis + 1] = cut;
            high[axis] = cut + 1;
            boxes.remove(best);
            boxes.add(shrink(count, low));
            boxes.add(shrink(count, high));
        }
        int k = 0;
        for (int[] b : boxes) {
            long r = 0;
            long g = 0;
            long bl = 0;
            for (int i = b[0]; i <= b[1]; i++) {
                for (int j = b[2]; j <= b[3]; j++) {
                    for (int l = b[4]; l <= b[5]; l++) {
                        int bin = i << 10 | j << 5 | l;
                        r += sum[bin * 3];
                        g += sum[bin * 3 + 1];
                        bl += sum[bin * 3 + 2];
                    }
                }
            }
            map[k++] = 0xFF000000 | (int) (r / b[6]) << 16 | (int) (g / b[6]) << 8
                    | (int) (bl / b[6]);
        }
        return k;
    }

    /** Number of pixels in box {r0, r1, g0, g1, b0, b1, ...}. */
    private static int population(int[] count, int[] b) {
        int p = 0;
        for (int i = b[0]; i <= b[1]; i++) {
            for (int j = b[2]; j <= b[3]; j++) {
                for (int l = b[4]; l <= b[5]; l++) {
                    p += count[i << 10 | j << 5 | l];
                }
            }
        }
        return p;
    }

    /** The smallest box holding the non-empty bins of box b, with its population in [6]. */
    private static int[] shrink(int[] count, int[] b) {
        int[] s = {31, 0, 31, 0, 31, 0, 0};
        for (int i = b[0]; i <= b[1]; i++) {
            for (int j = b[2]; j <= b[3]; j++) {
                for (int l = b[4]; l <= b[5]; l++) {
                    int c = count[i << 10 | j << 5 | l];
                    if (c > 0) {
                        s[0] = Math.min(s[0], i);
                        s[1] = Math.max(s[1], i);
                        s[2] = Math.min(s[2], j);
                        s[3] = Math.max(s[3], j);
                        s[4] = Math.min(s[4], l);
                        s[5] = Math.max(s[5], l);
                        s[6] += c;
                    }
                }
            }
        }
        return s;
    }

    /**
     * Index of colour in the first n entries of map: the entry of the same red, green and blue,
     * else the nearest one.
     */
    public static int indexOf(int color, int[] map, int n) {
        int best = 0;
        int bestDist = Integer.MAX_VALUE;
        int r = color >> 16 & 255;
        int g = color >> 8 & 255;
        int b = color & 255;
        for (int i = 0; i < n; i++) {
            int c = map[i];
            int dr = (c >> 16 & 255) - r;
            int dg = (c >> 8 & 255) - g;
            int db = (c & 255) - b;
            int d = dr * dr + dg * dg + db * db;
            if (d < bestDist) {
                if (d == 0) {
                    return i;
                }
                best = i;
                bestDist = d;
            }
        }
        return best;
    }

    /**
     * Make the pixels of the w x h ARGB block that have the red, green and blue of
     * transparentColor fully transparent; a transparentColor whose alpha byte is 0 (such as 0)
     * names no colour and changes nothing.
     */
    public static void setTransparentPixel(int[] pixels, int w, int h, int transparentColor) {
        if ((transparentColor >>> 24) == 0) {
            return;
        }
        int rgb = transparentColor & 0xFFFFFF;
        for (int i = 0; i < w * h; i++) {
            if ((pixels[i] & 0xFFFFFF) == rgb) {
                pixels[i] = rgb;
            }
        }
    }
}
