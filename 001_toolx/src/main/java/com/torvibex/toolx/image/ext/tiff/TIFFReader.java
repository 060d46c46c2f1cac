/*
 * Reads TIFF and BigTIFF headers and walks the chain of image file directories, grouping them into
 * images. A directory whose NewSubfileType bit 0 is clear starts a new image, and one with the bit
 * set joins the current image as a lower-resolution level. open must run before the other methods,
 * which work on these grouped TIFFInfo lists. getImageInfo derives level scales and the
 * georeferencing transform from them, and getImage picks a level and builds a TIFFImage that
 * receives the reader's input and lock for its later reads.
 */
package com.torvibex.toolx.image.ext.tiff;

import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.ImageFormat;
import com.torvibex.tool.image.ImageInfo;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.itemio.RandomAccessFileInput;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MDouble;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Image reader for the TIFF and BigTIFF formats. Each full-resolution directory is an image; the
 * reduced-resolution directories after it are its levels.
 */
public final class TIFFReader implements I_ImageReader {

    /** The TIFF formats. */
    static final ImageFormat[] FORMATS = {
        new ImageFormat("Tagged Image File Format", "tif", true, true, false),
        new ImageFormat("Tagged Image File Format", "tiff", true, true, false)};

    /** The input. */
    private RandomItemInput input;

    /** Lock guarding reads from the input. */
    private Object lock = new Object();

    /** For each image, its directories: full resolution first, then its reduced levels. */
    private ArrayList<ArrayList<TIFFInfo>> images = new ArrayList<ArrayList<TIFFInfo>>();

    /** Creates a new TIFF reader. */
    public TIFFReader() {
    }

    @Override
    public final String getDescription() {
        return "[TIFF Reader to '" + (input == null ? "" : input.getDescription()) + "']";
    }

    @Override
    public final ImageFormat[] getFormats() {
        return FORMATS;
    }

    @Override
    public final void open(String filename) throws Exception {
        // A missing file is reported here, before any input object is created.
        if (!FileSystem.exists(filename))
            throw new RuntimeException("TIFFReader : Unable to find file '" + filename + "'");
        open(new RandomAccessFileInput(filename));
    }

    @Override
    public final void open(RandomItemInput input) throws Exception {
        // The input is kept even if parsing below throws, so close can still release it.
        this.input = input;
        input.open();
        // The same lock object is handed to each TIFFImage, so seek-then-read sequences here and
        // in those images can be serialized on one monitor.
        synchronized (lock) {
            byte[] h = new byte[16];
            input.seek(0);
            input.readBytes(h, 0, 8);
            // "II" marks little endian and "MM" big endian; any other mark is rejected.
            boolean le = h[0] == 'I' && h[1] == 'I';
            if (!le && !(h[0] == 'M' && h[1] == 'M'))
                throw new RuntimeException("TIFFReader : Invalid byte order mark in '" + input.getDescription() + "'");
            int magic = (int)Tag.get(h, 2, 2, le);
            // 42 is classic TIFF with 4-byte offsets; 43 is BigTIFF, whose first directory offset
            // is the 8-byte value that follows at byte 8.
            boolean big = magic == 43;
            if (!big && magic != 42)
                throw new RuntimeException("TIFFReader : Invalid magic number " + magic + " in '" + input.getDescription() + "'");
            long next = Tag.get(h, 4, 4, le);
            if (big) {
                input.readBytes(h, 8, 8);
                next = Tag.get(h, 8, 8, le);
            }
            HashSet<Long> seen = new HashSet<Long>();
            // An offset of 0 ends the chain normally, and the seen set stops the walk when an
            // offset repeats, so a chain that loops still ends.
            while (next != 0 && seen.add(next)) {
                long at = next;
                byte[] b = new byte[8];
                input.seek(next);
                input.readBytes(b, 0, big ? 8 : 2);
                // A directory starts with its entry count (2 bytes, or 8 in BigTIFF), followed by
                // entries of 12 bytes each (20 in BigTIFF); a classic directory at 100 with 3
                // entries has them at 102, 114 and 126.
                long n = Tag.get(b, 0, big ? 8 : 2, le), entry = next + (big ? 8 : 2);
                ArrayList<Tag> tags = new ArrayList<Tag>();
                for (int i = 0; i < n; i++)
                    tags.add(Tag.read(input, entry + i * (big ? 20 : 12), le, big));
                // The next-directory offset follows the last entry (138 in that example). It is
                // read before TIFFInfo is built, so a rejected directory is skipped without losing
                // the chain.
                input.seek(entry + n * (big ? 20 : 12));
                input.readBytes(b, 0, big ? 8 : 4);
                next = Tag.get(b, 0, big ? 8 : 4, le);
                try {
                    TIFFInfo info = new TIFFInfo(tags, le);
                    // Bit 0 of NewSubfileType marks a reduced-resolution version of the image before.
                    if ((info.getValue(254, 0) & 1) == 0 || images.isEmpty())
                        images.add(new ArrayList<TIFFInfo>());
                    // Each directory joins the most recent group; a reduced level found before any
                    // full image still gets a group through the isEmpty test above.
                    images.get(images.size() - 1).add(info);
                } catch (Exception e) {
                    // Directories that TIFFInfo rejects, such as those without size or offset
                    // tags, are logged and skipped instead of failing the whole open.
                    Message.printWarning("TIFFReader", "Skipping directory at " + at + " of '" + input.getDescription() + "' : " + e.getMessage());
                }
            }
            if (images.isEmpty())
                throw new RuntimeException("TIFFReader : No image in '" + input.getDescription() + "'");
        }
    }

    @Override
    public final void close() {
        if (input == null)
            return;
        try {
            input.close();
        } catch (Exception ex) {
            Message.printError("TIFFReader", ex, "Error while closing input");
        }
        // Clearing the input makes a second close do nothing, while the parsed directories stay in
        // images.
        input = null;
    }

    @Override
    public final int getImageCount() throws Exception {
        return images.size();
    }

    @Override
    public final ImageInfo getImageInfo(int index) throws Exception {
        ArrayList<TIFFInfo> levels = images.get(index);
        TIFFInfo info = levels.get(0);
        // Each level's scale is its width divided by the full width, e.g. 1024 / 4096 = 0.25;
        // level 0 is always 1.
        double[] scales = new double[levels.size()];
        for (int i = 0; i < scales.length; i++)
            scales[i] = (double)levels.get(i).getWidth() / info.getWidth();
        AffineTransform t = info.getTransform();
        // The inverse is computed only when a transform exists; createInverse throws for a
        // non-invertible transform.
        return new ImageInfo(index, info.getWidth(), info.getHeight(), scales, info.getSampleModel(), info.getColorModel(),
            null, null, null, t, t == null ? null : t.createInverse(), null);
    }

    @Override
    public final StandardImage getImage(int index) throws Exception {
        TIFFInfo info = images.get(index).get(0);
        // The whole image at full resolution, taken from the group's first directory.
        return new TIFFImage(info, 0, 0, info.getWidth(), info.getHeight(), input, lock);
    }

    /**
     * Returns a window of an image; with a scale below 1 the smallest level that still has at
     * least that scale is used, the window is mapped to it and the scale used is set.
     */
    @Override
    public final StandardImage getImage(int index, int x, int y, int w, int h, MDouble scale) throws Exception {
        ArrayList<TIFFInfo> levels = images.get(index);
        TIFFInfo info = levels.get(0);
        double used = 1.0;
        // With level widths 4096, 2048, 1024 and 512 and a requested scale of 0.3, only 0.5 passes
        // s >= 0.3, so the 2048-wide level is used.
        for (int i = 1; scale != null && i < levels.size(); i++) {
            double s = (double)levels.get(i).getWidth() / levels.get(0).getWidth();
            if (s >= scale.get() && s < used) {
                used = s;
                info = levels.get(i);
            }
        }
        // The caller learns the scale actually used, which is 1.0 when no level qualifies.
        if (scale != null)
            scale.set(used);
        if (used < 1.0) {
            // The far edge is rounded up and the near edge down, so the mapped window covers the
            // whole request; for x = 100 and w = 50 at 0.5 this gives x = 50, x1 = 75 and w = 25.
            int x1 = (int)Math.ceil((x + w) * used), y1 = (int)Math.ceil((y + h) * used);
            x = (int)(x * used);
            y = (int)(y * used);
            // The far edge is clipped to the level size, and the window is kept at least 1 pixel
            // wide and tall.
            w = Math.max(1, Math.min(x1, info.getWidth()) - x);
            h = Math.max(1, Math.min(y1, info.getHeight()) - y);
        }
        return new TIFFImage(info, x, y, w, h, input, lock);
    }
}
