/*
 * Writes an image as a little-endian TIFF or BigTIFF file, as strips or 256x256 tiles, optionally
 * with halved resolution levels and GeoTIFF tags. The write method converts the source to ARGB
 * once, then for each level encodes every block into memory, appends it to the file and records
 * its offset and byte count. Those offsets and counts become the tags of one directory per level,
 * which createRaster and addGeoTags help fill. After all pixel data, the directories are written
 * as a linked chain. The header, which was reserved as zeros, is patched in place last with the
 * first directory's offset.
 */
package com.torvibex.toolx.image.ext.tiff;

import com.torvibex.tool.image.I_ImageWriter;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageFormat;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.StandardModels;
import com.torvibex.tool.image.WriteOptionsEditor;
import com.torvibex.tool.image.WriteStatus;
import com.torvibex.tool.image.images.ImageARGB32;
import com.torvibex.tool.image.images.RawIntARGBImage;
import com.torvibex.tool.image.images.WrapperBufferedImage;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.itemio.FileOutput;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.toolx.image.ext.tiff.coder.EncoderCCITTG4;
import com.torvibex.toolx.image.ext.tiff.coder.EncoderJPEG7;
import com.torvibex.toolx.image.ext.tiff.coder.EncoderLZW;
import com.torvibex.toolx.image.ext.tiff.coder.EncoderPackBits;
import com.torvibex.toolx.image.ext.tiff.coder.EncoderUncompressed;
import com.torvibex.toolx.image.ext.tiff.coder.I_Encoder;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;

/**
 * Image writer for the TIFF format: 1, 8 or 24 bit pixels, in strips or 256x256 tiles,
 * uncompressed or compressed, with halved levels on request and the GeoTIFF transform.
 */
public final class TIFFWriter implements I_ImageWriter {

    /** Tile size of the tiled layout and smallest size of a level. */
    private static final int TILE = 256;

    /** Creates a new TIFF writer. */
    public TIFFWriter() {
    }

    @Override
    public final String getDescription() {
        return "TIFF Writer";
    }

    @Override
    public final ImageFormat[] getFormats() {
        return TIFFReader.FORMATS;
    }

    @Override
    public final WriteStatus canWrite(String target, int bands, int dataType) {
        return null;
    }

    @Override
    public final void printPropertyInfo(String property) {
        if (!property.equalsIgnoreCase("TIF"))
            return;
        System.out.println("Writing TIFF images :");
        System.out.println("    type : tif");
        System.out.println("    pixelsize : 1 | 8 | 24 (default 24)");
        System.out.println("    compression : none | g4 | lzw | packbits (1 bit), none | lzw | packbits (8 bit), none | jpg (24 bit)");
        System.out.println("    tiled : true | false");
        System.out.println("    multiresolution : true | false");
        System.out.println("    JPEGQuality : 2..100 (default 80)");
    }

    @Override
    public final WriteOptionsEditor getWriteOptionsEditor(String format) {
        return new TIFFWriteOptionsEditor();
    }

    @Override
    public final WriteStatus write(String target, BufferedImage image, Properties options, ProgressMonitor monitor) throws Exception {
        return write(target, new WrapperBufferedImage(image), options, monitor);
    }

    /**
     * Writes the image: the pixel data of every level first, then the directories, whose offset
     * is patched into the header at the end.
     */
    @Override
    public final WriteStatus write(String target, StandardImage image, Properties options, ProgressMonitor monitor) throws Exception {
        // A pixelsize that is not a number throws here rather than returning a status.
        int pixelSize = Integer.parseInt(options.getProperty("pixelsize", "24"));
        String compression = options.getProperty("compression", "none").toLowerCase();
        // Invalid pairs map to -1 and are rejected just below; for example "lzw" with pixelsize 24
        // gives -1, while "lzw" with 8 gives 5.
        int code = compression.equals("none") ? 1 : compression.equals("g4") && pixelSize == 1 ? 4
            : compression.equals("lzw") && pixelSize < 24 ? 5 : compression.equals("packbits") && pixelSize < 24 ? 32773
            : compression.equals("jpg") && pixelSize == 24 ? 7 : -1;
        if (code < 0 || (pixelSize != 1 && pixelSize != 8 && pixelSize != 24))
            return new WriteStatus(3);
        boolean tiled = options.getProperty("tiled", "false").equalsIgnoreCase("true");
        boolean multi = options.getProperty("multiresolution", "false").equalsIgnoreCase("true");
        int width = image.getWidth(), height = image.getHeight();
        // Estimates the file size, adding a third for the levels, and switches to BigTIFF past
        // 0xF0000000 bytes; a 65536x65536 image at 24 bits gives 12884901888 bytes and so becomes
        // BigTIFF.
        boolean big = (long)width * height * pixelSize / 8 * (multi ? 4 : 3) / 3 > 0xF0000000L;
        boolean le = true;
        RawIntARGBImage source = ImageARGB32.create(image);
        // A transform given in the options takes precedence over the image's own.
        AffineTransform transform = ImageWriteManager.getTransform(options);
        if (transform == null)
            transform = image.getGeoTransform();
        ArrayList<ArrayList<Tag>> directories = new ArrayList<ArrayList<Tag>>();
        // pos tracks the file offset of the next byte written, starting after the header reserved
        // below.
        long pos = big ? 16 : 8;
        int levels = 1, rows = 0, done = 0;
        // Counts levels until both sides fit in one tile; 1000x600 gives 1000x600, 500x300 and
        // 250x150, so 3 levels.
        for (int w = width, h = height; multi && (w > TILE || h > TILE); w = (w + 1) / 2, h = (h + 1) / 2)
            levels++;
        for (int level = 0; level < levels; level++)
            rows += (height + (1 << level) - 1) >> level;
        if (monitor != null)
            monitor.newTask("TIFF Writing ...", 0, rows);
        OutputStream out = new BufferedOutputStream(FileSystem.openOutputStream(target), 65536);
        try {
            // Zero placeholder for the header, overwritten once the first directory offset is
            // known.
            out.write(new byte[(int)pos]);
            for (int level = 0; level < levels; level++) {
                // Ceiling division by 2^level, the same sizes the halving loop above produced.
                int w = (width + (1 << level) - 1) >> level, h = (height + (1 << level) - 1) >> level;
                int rowBytes = (w * pixelSize + 7) / 8;
                int bw = tiled ? TILE : w;
                // Strips hold about 64 KiB, rounded down to a multiple of 16 rows with a minimum
                // of 16; w=1000 at 24 bits gives 3000 bytes a row, 65536/3000=21, rounded down to
                // 16 rows.
                int bh = tiled ? TILE : Math.min(h, Math.max(16, (65536 / rowBytes) & ~15));
                // A new encoder is made for each level; the G4 encoder is given the block width.
                I_Encoder encoder = code == 1 ? new EncoderUncompressed() : code == 4 ? new EncoderCCITTG4(bw)
                    : code == 5 ? new EncoderLZW() : code == 7 ? new EncoderJPEG7(options) : new EncoderPackBits();
                // Blocks are counted with ceiling division, so edge blocks may extend past the
                // level.
                int across = (w + bw - 1) / bw, down = (h + bh - 1) / bh;
                long[] offsets = new long[across * down], counts = new long[offsets.length];
                for (int by = 0; by < down; by++) {
                    for (int bx = 0; bx < across; bx++) {
                        // Tiles keep their full height at the bottom edge; strips are cut to the
                        // rows left.
                        int rh = tiled ? bh : Math.min(bh, h - by * bh);
                        ImageSampleRaster raster = createRaster(source, level, bx * bw, by * bh, bw, rh, w, h, pixelSize);
                        // Each block is encoded into memory first so its byte count is known
                        // before it is written.
                        ByteArrayOutputStream block = new ByteArrayOutputStream();
                        encoder.encode(block, raster);
                        block.writeTo(out);
                        // Offsets and counts are stored row by row, block x then block y.
                        offsets[by * across + bx] = pos;
                        counts[by * across + bx] = block.size();
                        pos += block.size();
                    }
                    done += Math.min(bh, h - by * bh);
                    // When the monitor returns true, writing stops before any directory or header
                    // is written.
                    if (monitor != null && monitor.position(done))
                        return new WriteStatus(1);
                }
                ArrayList<Tag> tags = new ArrayList<Tag>();
                // Offsets and counts use 8-byte LONG8 values in BigTIFF and 4-byte LONG values
                // otherwise.
                int offsetType = big ? 16 : 4;
                // Levels after the first are marked as reduced-resolution images.
                tags.add(Tag.create(le, 254, 4, new long[] {level == 0 ? 0 : 1}, big));
                tags.add(Tag.create(le, 256, 4, new long[] {w}, big));
                tags.add(Tag.create(le, 257, 4, new long[] {h}, big));
                tags.add(Tag.create(le, 258, 3, pixelSize == 24 ? new long[] {8, 8, 8} : new long[] {pixelSize}, big));
                tags.add(Tag.create(le, 259, 3, new long[] {code}, big));
                tags.add(Tag.create(le, 262, 3, new long[] {code == 4 ? 0 : code == 7 ? 6 : pixelSize == 24 ? 2 : 1}, big));
                tags.add(Tag.create(le, tiled ? 324 : 273, offsetType, offsets, big));
                tags.add(Tag.create(le, 277, 3, new long[] {pixelSize == 24 ? 3 : 1}, big));
                if (tiled) {
                    tags.add(Tag.create(le, 322, 4, new long[] {bw}, big));
                    tags.add(Tag.create(le, 323, 4, new long[] {bh}, big));
                } else {
                    tags.add(Tag.create(le, 278, 4, new long[] {bh}, big));
                }
                tags.add(Tag.create(le, tiled ? 325 : 279, offsetType, counts, big));
                tags.add(Tag.create(le, 284, 3, new long[] {1}, big));
                if (level == 0 && transform != null)
                    addGeoTags(tags, transform, le, big);
                // The encoder sees the level's tags only after all of its blocks have been
                // encoded.
                encoder.endEncoding(tags, le, big);
                // A TIFF directory requires entries in ascending tag id, which Tag.compareTo
                // provides.
                Collections.sort(tags);
                directories.add(tags);
            }
            // The directories follow the data, each one linked to the next.
            long first = pos;
            for (int i = 0; i < directories.size(); i++) {
                ArrayList<Tag> tags = directories.get(i);
                // Classic entries are 12 bytes with a 2-byte count and a 4-byte next link; BigTIFF
                // uses 20, 8 and 8.
                int entrySize = big ? 20 : 12, head = big ? 8 : 2, tail = big ? 8 : 4;
                byte[] dir = new byte[head + tags.size() * entrySize + tail];
                Tag.put(dir, 0, head, tags.size(), le);
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                for (int t = 0; t < tags.size(); t++)
                    tags.get(t).write(dir, head + t * entrySize, data, pos + dir.length);
                // The last directory keeps the zero next link from the fresh array, which ends the
                // chain.
                if (i + 1 < directories.size())
                    Tag.put(dir, dir.length - tail, tail, pos + dir.length + data.size(), le);
                out.write(dir);
                data.writeTo(out);
                pos += dir.length + data.size();
            }
            // The stream is closed before the header patch so buffered bytes are on disk; nulling
            // it keeps the finally block from closing it again.
            out.close();
            out = null;
            byte[] header = new byte[big ? 16 : 8];
            // "II" marks little-endian byte order, matching le.
            header[0] = header[1] = (byte)'I';
            Tag.put(header, 2, 2, big ? 43 : 42, le);
            if (big) {
                // BigTIFF stores an offset size of 8, two reserved zero bytes, then the 8-byte
                // first directory offset.
                Tag.put(header, 4, 2, 8, le);
                Tag.put(header, 8, 8, first, le);
            } else {
                Tag.put(header, 4, 4, first, le);
            }
            FileSystem.modifyFile(target, 0L, header, 0, header.length);
        } finally {
            if (out != null)
                out.close();
        }
        return null;
    }

    /**
     * Builds the raster of one block of a level: the pixels of the source (every 2^level-th one)
     * converted to 1 bit (white is 1), 8 bit gray or RGB; parts outside the level stay 0.
     */
    private static ImageSampleRaster createRaster(RawIntARGBImage source, int level, int x, int y, int w, int h,
        int levelWidth, int levelHeight, int pixelSize) throws Exception {
        ImageSampleModel sm = pixelSize == 1 ? StandardModels.SM_BIT : pixelSize == 8 ? StandardModels.SM_1BAND_8BIT : StandardModels.SM_3BAND_8BIT;
        // 1-bit rasters use a two-entry table, black then white, so a set bit means white.
        ImageColorModel cm = pixelSize == 24 ? StandardModels.CM_RGB : pixelSize == 8 ? StandardModels.CM_GRAY
            : StandardModels.CM_INDEXED.setColorTable(new int[] {0xFF000000, 0xFFFFFFFF});
        ImageSampleRaster raster = sm.createRaster(w, h, cm);
        byte[] buffer = (byte[])raster.getBuffer();
        // cw and ch clip the block to the level, so edge tiles only fill their inner part.
        int cw = Math.min(w, levelWidth - x), ch = Math.min(h, levelHeight - y), step = 1 << level;
        // sw is the source span holding cw samples spaced step apart, cut at the source edge;
        // level 1, x=0, cw=500 gives 999.
        int sw = Math.min((cw - 1) * step + 1, source.getWidth() - x * step), rowBytes = (w * pixelSize + 7) / 8;
        int[] row = new int[sw];
        for (int j = 0; j < ch; j++) {
            source.grabIntARGB(x * step, (y + j) * step, sw, 1, row);
            for (int i = 0; i < cw; i++) {
                // Each level pixel is the source pixel at step spacing, without averaging.
                int v = row[i * step], r = v >> 16 & 0xFF, g = v >> 8 & 0xFF, b = v & 0xFF;
                if (pixelSize == 24) {
                    int o = j * rowBytes + i * 3;
                    buffer[o] = (byte)r;
                    buffer[o + 1] = (byte)g;
                    buffer[o + 2] = (byte)b;
                } else {
                    // Gray uses the 299/587/114 luma weights in integers; white gives 255.
                    int gray = (r * 299 + g * 587 + b * 114) / 1000;
                    if (pixelSize == 8)
                        buffer[j * rowBytes + i] = (byte)gray;
                    else if (gray >= 128)
                        buffer[j * rowBytes + (i >> 3)] |= 0x80 >> (i & 7);
                }
            }
        }
        return raster;
    }

    /** Adds the GeoTIFF tags of an image-to-world transform (pixel is area). */
    private static void addGeoTags(ArrayList<Tag> tags, AffineTransform t, boolean le, boolean big) {
        // Without shear, a pixel scale and a single tiepoint suffice; otherwise the full 4x4 model
        // transformation is written.
        if (t.getShearX() == 0 && t.getShearY() == 0) {
            // Pixel scale is stored with Y negated, so the usual negative Y scale of a north-up
            // transform is written as positive.
            tags.add(Tag.create(le, 33550, new double[] {t.getScaleX(), -t.getScaleY(), 0}, big));
            tags.add(Tag.create(le, 33922, new double[] {0, 0, 0, t.getTranslateX(), t.getTranslateY(), 0}, big));
        } else {
            tags.add(Tag.create(le, 34264, new double[] {t.getScaleX(), t.getShearX(), 0, t.getTranslateX(),
                t.getShearY(), t.getScaleY(), 0, t.getTranslateY(), 0, 0, 0, 0, 0, 0, 0, 1}, big));
        }
        // Key directory header (version 1, revision 1.0, one key), then one key stored inline with
        // location 0.
        tags.add(Tag.create(le, 34735, 3, new long[] {1, 1, 0, 1, GeoTag.GT_RASTER_TYPE, 0, 1, GeoTag.RASTER_PIXEL_IS_AREA}, big));
    }

    /** A TIFF is finished by patching its header, so it is written to files only. */
    @Override
    public final boolean canWriteStream(String format) {
        return false;
    }

    @Override
    public final WriteStatus writeStream(OutputStream target, StandardImage image, Properties options, ProgressMonitor monitor) throws Exception {
        return new WriteStatus(6, 0, "TIFFWriter : Writing to a stream is not supported");
    }

    @Override
    public final boolean canWriteFileOutput(String format) {
        return false;
    }

    @Override
    public final WriteStatus writeFileOutput(FileOutput fo, StandardImage image, Properties options, ProgressMonitor monitor) throws Exception {
        return new WriteStatus(6, 0, "TIFFWriter : Writing to a file output is not supported");
    }
}
