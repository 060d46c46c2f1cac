/*
 * Builds an OIF or OMI file in three stages. writeStream turns the options into OIFWriteOptions
 * and a FileRecord, then loops over levels: writeLevel compresses one level into two temporary
 * files, and with multiresolution the next level is a scaled image read back from those same
 * files. assemble then copies every level's temporary files into the output, moving tile data
 * locations from per-level offsets to file offsets. The FileRecord, the level list and a shared
 * min/max array carry state across these stages, and all temporary files are deleted at the end
 * whether the write succeeds or fails.
 */
package com.torvibex.toolx.image.ext.oif;

import com.torvibex.tool.counter.LongCounter;
import com.torvibex.tool.image.I_ImageWriter;
import com.torvibex.tool.image.ImageFormat;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.StandardModels;
import com.torvibex.tool.image.WriteOptionsEditor;
import com.torvibex.tool.image.WriteProgress;
import com.torvibex.tool.image.WriteStatus;
import com.torvibex.tool.image.images.ImageARGB32;
import com.torvibex.tool.image.images.WrapperBufferedImage;
import com.torvibex.tool.image.util.FloatHistogram;
import com.torvibex.tool.io.FileRange;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.itemio.FileOutput;
import com.torvibex.tool.itemio.RandomAccessFileInput;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.toolx.image.ext.oif.compression.CompressionManager;
import com.torvibex.toolx.image.ext.oif.model.FileBuffer;
import com.torvibex.toolx.image.ext.oif.model.FileRecord;
import com.torvibex.toolx.image.ext.oif.model.ImageRecord;
import com.torvibex.toolx.image.ext.oif.model.TileRecord;
import com.torvibex.toolx.image.ext.oif.model.TileRecordData;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * I_ImageWriter for OIF and OMI files. Each level is cut in tiles of 256x256 pixels, compressed
 * and written to two temporary files (tile data, tile records), by a reader, several compressor
 * and a writer thread when the level has more than one tile; with multiresolution each next level is the previous one at half
 * size, down to one tile. The file is then assembled: header, per level its tile data, tile
 * records and image record, and the file record. OIF files are written as version 3, OMI files
 * as version 4 (compact tile records).
 */
public final class OIFWriter implements I_ImageWriter {

    /**
     * Tile width and height given to every ImageRecord, so a level of 1000x600 pixels has 4x3
     * tiles.
     */
    private static final int TILE_SIZE = 256;

    /** Format name, OIF or OMI. */
    private String format;

    /** Creates a writer of the format OIF or OMI. */
    public OIFWriter(String format) {
        this.format = format;
    }

    /** Creates an OIF writer. */
    public OIFWriter() {
        this("OIF");
    }

    public String getDescription() {
        return "["+format+" Writer]";
    }

    public ImageFormat[] getFormats() {
        // The formats are those the reader of the same format name reports.
        return new OIFReader(format).getFormats();
    }

    public WriteStatus canWrite(String target,int nbImages,int nbLevels) {
        return null;
    }

    public void printPropertyInfo(String property) {
        // Prints only when asked about this writer's own format, in any letter case.
        if (!property.equalsIgnoreCase(format)) return;
        Message.print("OIFWriter", "Writing "+format+" images :");
        Message.print("OIFWriter", "    pixelsize : 1, 8, 24 (default) or 32");
        Message.print("OIFWriter", "    compression : none (default), poor, average or quality (pixelsize 24)");
        Message.print("OIFWriter", "    threshold : 180, 200 (default) or 240 (pixelsize 1)");
        Message.print("OIFWriter", "    multiresolution : true or false");
        Message.print("OIFWriter", "    JPEGQuality : 11 to 100 (lossy compression)");
    }

    public WriteOptionsEditor getWriteOptionsEditor(String format) {
        return new OIFWriteOptionsEditor();
    }

    public WriteStatus write(String target,BufferedImage image,Properties options,ProgressMonitor monitor) throws Exception {
        return write(target, new WrapperBufferedImage(image), options, monitor);
    }

    public WriteStatus write(String target,StandardImage image,Properties options,ProgressMonitor monitor) throws Exception {
        // The 64 KiB buffer sits between the encoder and the file; the stream is closed even when
        // writeStream throws.
        OutputStream out = new BufferedOutputStream(FileSystem.openOutputStream(target), 65536);
        try {
            return writeStream(out, image, options, monitor);
        } finally {
            out.close();
        }
    }

    public boolean canWriteStream(String format) {
        return true;
    }

    public WriteStatus writeStream(OutputStream out,StandardImage image,Properties options,ProgressMonitor monitor) throws Exception {
        // With no options every setting takes its default below.
        if (options == null) options = new Properties();

        // Options
        OIFWriteOptions opts = new OIFWriteOptions();
        String compression = options.getProperty("compression", OIFWriteOptionsEditor.COMPRESSION_NONE);
        // Any compression other than "none" allows lossy coding; a name that is neither poor nor
        // average gets QUALITY, so "average" gives AVERAGE and an unknown word gives QUALITY.
        opts.setLossyAllowed(!compression.equalsIgnoreCase(OIFWriteOptionsEditor.COMPRESSION_NONE));
        if (compression.equalsIgnoreCase(OIFWriteOptionsEditor.COMPRESSION_POOR)) opts.setLossyQuality(OIFWriteOptions.POOR);
        else if (compression.equalsIgnoreCase(OIFWriteOptionsEditor.COMPRESSION_AVERAGE)) opts.setLossyQuality(OIFWriteOptions.AVERAGE);
        else opts.setLossyQuality(OIFWriteOptions.QUALITY);
        // A non-numeric threshold makes parseInt throw.
        opts.setThreshold(Integer.parseInt(options.getProperty("threshold", ""+OIFWriteOptionsEditor.THRESHOLD_MEDIUM)));
        opts.setMultiResolution(options.getProperty("multiresolution", "false").equalsIgnoreCase("true"));

        // File record: rasters of more than 8 bits per sample keep their samples, others are ARGB
        ImageSampleModel sampleModel = image.getSampleModel();
        boolean raster = FileRecord.isTypeRaster(sampleModel);
        // A raster keeps its model's bits per pixel and ignores "pixelsize"; other images default
        // to 24.
        int bpp = raster ? sampleModel.getBitsPerPixel() : Integer.parseInt(options.getProperty("pixelsize", "24"));
        // This check runs before any temporary file exists, so a bad pixel size leaves nothing to
        // clean up.
        if (!raster && (bpp != 1) && (bpp != 8) && (bpp != 24) && (bpp != 32)) return new WriteStatus(3);
        // Only the exact name "OMI" gives version 4; every other format name gives version 3.
        FileRecord fr = new FileRecord(0L, format.equals("OMI") ? FileRecord.VERSION_4 : FileRecord.VERSION_3);
        ImageSampleModel fileModel = raster ? sampleModel : StandardModels.SM_4BAND_8BIT_PACKED;
        fr.setSamplesPerPixel(fileModel.getSamplesPerPixel());
        fr.setSampleDataType(fileModel.getSampleDataType());
        fr.setBitsPerPixel(bpp);
        fr.setFlags(FileRecord.FLAG_COMPRESSION_INFO);
        // A 1-bit file gets a two-entry map, black at index 0 and white at index 1.
        if (bpp == 1) fr.setColorMap(new int[] { 0xFF000000, 0xFFFFFFFF });
        if (raster && image.getColorModel().getMissingValue() != null) fr.setRasterInvalid(image.getColorModel().getMissingValue());

        // Levels
        CompressionManager cm = new CompressionManager();
        ArrayList<ImageRecord> levels = new ArrayList<ImageRecord>();
        ArrayList<File[]> temps = new ArrayList<File[]>();
        // Starts inverted, min +infinity and max -infinity, so the check after the loop can tell
        // that no sample value was recorded.
        double[] minMax = { Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY };
        StandardImage level = image;
        try {
            for (int k = 0;;k++) {
                // Data and directory locations start at 0 here; assemble builds the records with
                // the real file locations.
                ImageRecord ir = new ImageRecord(level.getWidth(), level.getHeight(), TILE_SIZE, TILE_SIZE, 0, 0, 0, 0, 0L, TileRecord.getSize(fr), 0L);
                File[] files = { File.createTempFile("oifdata", ".tmp"), File.createTempFile("oifdir", ".tmp") };
                // The record and its files join the lists before writing, so the finally below
                // deletes them even when writeLevel throws.
                levels.add(ir);
                temps.add(files);
                Message.print("OIFWriter", "Writing level "+k+" size ("+ir.getWidth()+","+ir.getHeight()+")");
                boolean done;
                try {
                    done = writeLevel(k, ir, level, raster, cm, new Object[] { opts, options, fr, ir, bpp, sampleModel }, fr, files, minMax, monitor);
                } finally {
                    // Levels built by this method are closed once written; the caller's image is
                    // never closed here.
                    if (level != image) level.close(true);
                }
                // A stopped write returns status 1 without assembling, and the finally still
                // deletes every temporary file.
                if (!done) return new WriteStatus(1);
                // Without multiresolution one level is written; with it, halving goes on until a
                // level fits in a single tile.
                if (!opts.isMultiResolution() || (ir.getTileCountX() == 1 && ir.getTileCountY() == 1)) break;
                // The next level reads the files that writeLevel has just closed, so each level is
                // built from the previous level's stored tiles.
                RandomAccessFileInput dir = new RandomAccessFileInput(files[1].getPath());
                RandomAccessFileInput data = new RandomAccessFileInput(files[0].getPath());
                if (raster) level = new ScaledNextLevelRaster(dir, data, fr, ir, sampleModel, image.getColorModel());
                else level = new ScaledNextLevelImage(dir, data, fr, ir, opts);
            }
            // Min and max are stored only when some value was recorded, that is when min is not
            // above max.
            if (minMax[0] <= minMax[1]) {
                fr.setRasterMin(minMax[0]);
                fr.setRasterMax(minMax[1]);
            }
            assemble(out, fr, levels, temps);
        } finally {
            for (File[] files : temps) {
                files[0].delete();
                files[1].delete();
            }
        }
        return null;
    }

    public boolean canWriteFileOutput(String format) {
        return true;
    }

    public WriteStatus writeFileOutput(FileOutput fo,StandardImage image,Properties options,ProgressMonitor monitor) throws Exception {
        // The image is appended to the FileOutput; the append stream is closed when writing ends
        // or fails.
        OutputStream target = fo.getAppendStream();
        try {
            return writeStream(target, image, options, monitor);
        } finally {
            target.close();
        }
    }

    /**
     * Writes the tiles of a level: their data to files[0] (locations from 0), their records to
     * files[1]. Returns false when the writing was stopped.
     */
    private static boolean writeLevel(int k, ImageRecord ir, StandardImage level, boolean raster, CompressionManager cm, Object[] params,
            FileRecord fr, File[] files, double[] minMax, ProgressMonitor monitor) throws Exception {
        OutputStream data = new BufferedOutputStream(new FileOutputStream(files[0]), 65536);
        OutputStream dir = new BufferedOutputStream(new FileOutputStream(files[1]), 65536);
        try {
            // The progress task counts tiles, while WriteProgress counts pixels.
            int tileCount = ir.getTileCountX() * ir.getTileCountY();
            WriteProgress progress = new WriteProgress((long) ir.getWidth() * ir.getHeight());
            if (monitor != null) monitor.newTask("Writing level "+k, 0, tileCount);
            // A non-raster level is converted once to a 32-bit ARGB image for the tile buffer; a
            // raster is read directly through si.
            WriteBufferARGB buffer = raster ? null : new WriteBufferARGB(ImageARGB32.create(level));
            StandardImage si = raster ? level : null;
            // A single tile is written on the calling thread with no queues, and its min/max is
            // merged into the shared array.
            if (tileCount == 1) {
                SaveInline inline = new SaveInline(0L);
                boolean done = inline.writeTiles(k, ir, buffer, si, cm, params, fr, data, dir, progress, monitor);
                FloatHistogram.combine(minMax, inline.getMinMaxValues());
                return done;
            }

            // One reader takes the tiles by index (images need not allow concurrent grabs), the
            // compressors hand them to the sequencer, one writer writes them in order
            int threads = Math.max(2, Runtime.getRuntime().availableProcessors());
            // The read queue is bounded at four tiles per compressor, so the reader blocks instead
            // of running far ahead of compression.
            BlockingDeque<TileRecordData> readQueue = new LinkedBlockingDeque<TileRecordData>(4 * threads);
            BlockingDeque<TileRecordData> writeQueue = new LinkedBlockingDeque<TileRecordData>();
            SaveWriteThread writer = new SaveWriteThread(fr, ir, writeQueue, data, 0L, dir, progress, monitor);
            Thread writerThread = start(writer);
            SaveTileSequencer sequencer = new SaveTileSequencer(writeQueue, ir.getTileCountX());
            // Every thread that gathers min/max values writes into the same minMax array.
            Thread reader = start(new SaveReadThread(k, ir, buffer, si, new LongCounter(0L, 1L), readQueue, minMax, writeQueue));
            Thread[] compressors = new Thread[threads];
            for (int i = 0; i < threads; i++) {
                compressors[i] = start(new SaveCompressThread(readQueue, cm, params, sequencer, writeQueue));
            }
            reader.join();
            // One empty record per compressor is queued only after the reader has finished, behind
            // every real tile, so each compressor can end.
            for (int i = 0; i < threads; i++) readQueue.putLast(new TileRecordData());
            for (Thread t : compressors) t.join();
            // The result is the writer thread's completion flag, read after all threads have been
            // joined.
            writerThread.join();
            return writer.isCompleted();
        } finally {
            // Both temporary files are closed even on failure, so the next level or assemble can
            // read them.
            data.close();
            dir.close();
        }
    }

    private static Thread start(Runnable runnable) {
        // Every worker thread gets the name "OIFWriter".
        Thread thread = new Thread(runnable, "OIFWriter");
        thread.start();
        return thread;
    }

    /** Writes the file from the levels' temporary files, with absolute tile data locations. */
    private void assemble(OutputStream out, FileRecord fr, ArrayList<ImageRecord> levels, ArrayList<File[]> temps) throws Exception {
        ImageRecord[] records = new ImageRecord[levels.size()];
        long[] dataLocations = new long[records.length];
        // 16 is the size of the header written below (three format letters, a version digit, the
        // 8-byte file record location and its 4-byte size).
        long location = 16;
        for (int k = 0; k < records.length; k++) {
            ImageRecord ir = levels.get(k);
            long dataSize = temps.get(k)[0].length();
            long dirSize = temps.get(k)[1].length();
            dataLocations[k] = location;
            // The level's tile records follow its data. With 1000 data bytes and 200 directory
            // bytes, level 0 has data at 16, tile records at 1016 and its image record at 1216,
            // and level 1 starts at 1216 plus the image record size.
            records[k] = new ImageRecord(ir.getWidth(), ir.getHeight(), ir.getTileWidth(), ir.getTileHeight(), 0, 0, 0, 0,
                location + dataSize, TileRecord.getSize(fr), location);
            records[k].setFileRange(new FileRange(location + dataSize + dirSize, ImageRecord.getSize(fr)));
            location += dataSize + dirSize + ImageRecord.getSize(fr);
        }
        fr.setImageRecords(records);

        // Header: format, version digit, file record location and size
        out.write(format.charAt(0));
        out.write(format.charAt(1));
        out.write(format.charAt(2));
        // The version becomes one ASCII digit, e.g. 3 gives '3'.
        out.write('0' + fr.getVersion());
        // After the loop, location is the offset of the file record, which is written last.
        FileBuffer.writeLong(out, location);
        FileBuffer.writeInt(out, FileRecord.getSize(fr));

        for (int k = 0; k < records.length; k++) {
            Files.copy(temps.get(k)[0].toPath(), out);
            // The whole tile directory of a level is read into memory.
            FileBuffer directory = new FileBuffer(Files.readAllBytes(temps.get(k)[1].toPath()), 0);
            for (int n = records[k].getTileCountX() * records[k].getTileCountY(); n > 0; n--) {
                TileRecord tile = TileRecord.read1(fr, directory);
                // Tile locations in the temporary file count from 0, so a tile at 512 in a level
                // whose data starts at 16 becomes 528.
                tile.setDataLocation(tile.getDataLocation() + dataLocations[k]);
                TileRecord.write(fr, tile, out);
            }
            // The image record lands exactly at the file range set for it in the first loop.
            ImageRecord.write(fr, records[k], out);
        }
        FileRecord.write(fr, out);
    }
}
