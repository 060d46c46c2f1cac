/*
 * Writes an image as an Idrisi raster: a binary data file at the requested path plus a separate
 * text header whose path gets an "RDC" extension. The public write method runs writeData first.
 * writeData streams the pixels one row at a time and records the chosen data type in a shared
 * Properties object. writeHeader then adds geometry, value ranges and flag settings to that same
 * object and passes it to IdrisiInfo for output. Only one-band images and images with three or
 * more bands are accepted, and any other band count is rejected before any bytes are written.
 */
package com.torvibex.toolx.image.ext.idrisi;

import com.torvibex.tool.Files;
import com.torvibex.tool.image.I_ImageWriter;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageFormat;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.WriteOptionsEditor;
import com.torvibex.tool.image.WriteStatus;
import com.torvibex.tool.image.images.WrapperBufferedImage;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.sample.SampleValue;
import com.torvibex.tool.image.sample.SpecialSamples;
import com.torvibex.tool.image.util.FloatHistogram;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.itemio.FileOutput;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Holds no fields; all work is done by static helpers that write drives, so each call is
 * independent.
 */
public final class IdrisiWriter implements I_ImageWriter {

    /**
     * Fills the header properties and writes them, so it must run after writeData, which is the
     * only place the data type entry is set. Geometry comes from the transform in writeInfo if
     * there is one, else from the image's geo transform, else from a default transform.
     */
    private static void writeHeader(String file, StandardImage image,
            Properties writeInfo, Properties outProperties) throws Exception {

        ImageSampleModel sm = image.getSampleModel();
        ImageColorModel cm = image.getColorModel();

        int bandCount = sm.getSamplesPerPixel();

        outProperties.setProperty(IdrisiInfo.fileFormat, "IDRISI Raster A.1");
        outProperties.setProperty(IdrisiInfo.fileTitle,
                Files.split3(file)[1]);
        outProperties.setProperty(IdrisiInfo.fileType, "binary");
        outProperties.setProperty(IdrisiInfo.columns, "" + image.getWidth());
        outProperties.setProperty(IdrisiInfo.rows, "" + image.getHeight());

        AffineTransform tr = null;
        if ((tr = ImageWriteManager.getTransform(writeInfo)) == null) {
            tr = image.getGeoTransform();
        }
        // The fallback scales x by 1 and y by -1 and shifts y by the height, so with height 200
        // pixel row 0 sits at y=200 and the bottom edge at y=0.
        if (tr == null) {
            tr = new AffineTransform(1.0, 0.0, 0.0, -1.0, 0.0,
                    image.getHeight());
        }

        outProperties.setProperty(IdrisiInfo.refSystem, "plane");
        outProperties.setProperty(IdrisiInfo.refUnits, "m");
        outProperties.setProperty(IdrisiInfo.unitDist, "1");
        // Edges follow from translation plus scale times size: with the default transform and a
        // 300x200 image, minX=0, maxX=0+1*300=300, minY=200+(-1*200)=0 and maxY=200. Resolution
        // uses the x scale only.
        outProperties.setProperty(IdrisiInfo.minX, "" + tr.getTranslateX());
        outProperties.setProperty(IdrisiInfo.maxX, ""
                + (tr.getTranslateX() + (tr.getScaleX() * image.getWidth())));
        outProperties
                .setProperty(IdrisiInfo.minY, ""
                        + (tr.getTranslateY() + (tr.getScaleY() * image
                                .getHeight())));
        outProperties.setProperty(IdrisiInfo.maxY, "" + tr.getTranslateY());
        outProperties.setProperty(IdrisiInfo.posnError, "unknown");
        outProperties.setProperty(IdrisiInfo.resolution, ""
                + tr.getScaleX());

        double[] minMax;
        double min = 0.0;
        double max = 0.0;

        String minValueString = "";
        String maxValueString = "";

        // Each band's min and max are appended to space-separated lists in band order, while min
        // and max keep the extremes over all bands for the display range; band ranges [3,9] and
        // [1,5] give "3.0 1.0", "9.0 5.0" and a display range of 1.0 to 9.0.
        for (int band = 0; band < bandCount; band++) {
            // A null result from the histogram helper is recorded as a 0..0 range for that band.
            if ((minMax = FloatHistogram.getMinMaxSampleValue(image, band,
                    null)) == null) {
                minMax = new double[] { 0.0, 0.0 };
            }

            if (band > 0)
                minValueString += " ";
            if (band > 0)
                maxValueString += " ";

            minValueString += minMax[0];
            maxValueString += minMax[1];

            // The band==0 test seeds the running extremes from the first band instead of relying
            // on the 0.0 initial values, which would otherwise win for all-positive or
            // all-negative data.
            if ((band == 0) || (minMax[0] < min))
                min = minMax[0];
            if ((band == 0) || (minMax[1] > max))
                max = minMax[1];
        }

        outProperties.setProperty(IdrisiInfo.minValue, minValueString);
        outProperties.setProperty(IdrisiInfo.maxValue, maxValueString);

        String dummy = "" + min;
        outProperties.setProperty(IdrisiInfo.displayMin, dummy);

        dummy = "" + max;
        outProperties.setProperty(IdrisiInfo.displayMax, dummy);
        outProperties.setProperty(IdrisiInfo.valueUnits, "m");
        outProperties.setProperty(IdrisiInfo.valueError, "unknown");

        // A missing value takes precedence over a background value as the flag; if neither is set,
        // the flag and its definition are both written as "none".
        if (cm.getMissingValue() != null) {
            outProperties.setProperty(IdrisiInfo.flagValue,
                    "" + cm.getMissingValue());
            outProperties.setProperty(IdrisiInfo.flagDefn,
                    "missing data");
        } else if (cm.getBackground() != null) {
            outProperties.setProperty(IdrisiInfo.flagValue,
                    "" + cm.getBackground());
            outProperties.setProperty(IdrisiInfo.flagDefn,
                    "background");
        } else {
            outProperties.setProperty(IdrisiInfo.flagValue, "none");
            outProperties.setProperty(IdrisiInfo.flagDefn, "none");
        }

        outProperties.setProperty(IdrisiInfo.legendCats, "0");
        outProperties.setProperty(IdrisiInfo.lineage,
                "This file was created by TorviBex");

        IdrisiInfo.writeHeader(file, new IdrisiInfo(outProperties));
    }

    /**
     * Converts each source row into the output layout inside a one-row raster and writes that
     * raster's bytes, top row first and with no gap between rows. As a side effect it stores the
     * data type in outProperties.
     */
    private static WriteStatus writeData(String file, StandardImage image,
            ProgressMonitor progrMonitor, Properties outProperties)
            throws Exception {

        int w = image.getWidth();
        int h = image.getHeight();

        ImageSampleModel sm = image.getSampleModel();
        
        int bandCount = sm.getSamplesPerPixel();
        ImageColorModel cm = image.getColorModel();

        int dataType;
        int[] bandMap;
        // A single band is copied directly, and its source sample type picks the output type:
        // source types 101 to 103 become 102 ("byte"), 104 and 105 become 105 ("integer"), and any
        // other type becomes 108 ("real").
        if(bandCount==1) {
            bandMap = new int[] { 0};
            // map the source sample type onto the Idrisi data type
            if (sm.getSampleDataType() == 101 ||
                sm.getSampleDataType() == 102 ||
                sm.getSampleDataType() == 103) {
                dataType = 102;
                outProperties.setProperty(IdrisiInfo.dataType, "byte");
            } else if (sm.getSampleDataType() == 104
                    || sm.getSampleDataType() == 105) {
                dataType = 105;
                outProperties.setProperty(IdrisiInfo.dataType, "integer");
            } else {
                dataType = 108;
                outProperties.setProperty(IdrisiInfo.dataType, "real");
            }
        } else if (bandCount >= 3) {
            bandMap = new int[] {
                    cm.getBandIndex("Red", 0),
                    cm.getBandIndex("Green", 1),
                    cm.getBandIndex("Blue", 2) };
            outProperties.setProperty(IdrisiInfo.dataType, "RGB24");
            bandCount = 3;
            dataType = 102;
        } else {
            throw new RuntimeException(
                    "IdrisiWriter : Idrisi rasters only support 1-band or 3-band images, not "
                            + image.getSampleModel());
        }

        // The output raster holds one row and is reused for every row. scanline is its backing
        // array, so filling outCopy through outCursor is what fills the bytes written below.
        ImageSampleModel outSM = new ImageSampleModel(bandCount, 1,
                dataType, 0, false);
        ImageSampleRaster outCopy = outSM.createRaster(w, 1, cm);
        RasterCursor outCursor = outCopy.createCursor();
        byte[] scanline = (byte[]) outCopy.getBuffer();
        // Byte length of one packed row: if the output model reports 8 bits per sample, a
        // 100-pixel RGB row is 100*3*1 = 300 bytes.
        int bytesToWrite = w * bandCount * (outSM.getBitsPerSample()/8);

        if (progrMonitor != null)
            progrMonitor.newTask("Idrisi Writing ...", 0, h - 1);

        BufferedOutputStream dataOut = new BufferedOutputStream(FileSystem
                .openOutputStream(file), 4096);
        try {

        // One SampleValue is reused for every pixel and band; reads pass the source color model's
        // special samples, and writes pass a new, separate SpecialSamples instance.
        SampleValue sample = SampleValue.create(0.0);
        SpecialSamples mySS = image.getColorModel().getSpecialSamples();
        SpecialSamples writeSS = new SpecialSamples();

        for (int y = 0; y < h; y++) {

            // Rows are grabbed one at a time, so only one row of source samples is held, and each
            // grabbed raster is closed in finally even if copying fails.
            ImageSampleRaster ras = image.grab(0, y, w, 1);
            try {
            RasterCursor rasCursor = ras.createCursor();

            // Both cursors go back to the row start on each pass, because the output raster is
            // reused and each source raster is new.
            rasCursor.setPosition(0, 0);
            outCursor.setPosition(0, 0);
            for (int x = 0; x < w; x++) {

                // bandMap[band] reorders source bands into output order: a source whose Red band
                // is at index 2 has it written as output band 0.
                for (int band = 0; band < bandCount; band++) {
                    ras.getSample(rasCursor, bandMap[band], sample, mySS);
                    outCopy.setSample(outCursor, band, sample, writeSS);
                }

                rasCursor.next();
                outCursor.next();
            }

            } finally {
            ras.close();
            }

            dataOut.write(scanline, 0, bytesToWrite);

            if (progrMonitor != null)
                progrMonitor.position(y);
        }
        } finally {
        // Closing in finally flushes the 4096-byte buffer and releases the file even when a row
        // fails.
        dataOut.close();
        }
        return null;
    }

    // *******************************
    // Item Methods
    // *******************************

    public final String getDescription() {
        return "Orbit Idrisi Writer";
    }

    public final ImageFormat[] getFormats() {
        // Uses the same format object that IdrisiReader declares, so reader and writer are matched
        // to one format.
        return new ImageFormat[] { IdrisiReader.FORMAT };
    }

    public final WriteStatus canWrite(String format, int bandCount,
            int dataType) {
        return null;
    }

    public final void printPropertyInfo(String format) {
        System.out.println("Writing Idrisi options not yet available");
    }

    public final WriteOptionsEditor getWriteOptionsEditor(
            String format) {
        return null;
    }

    /**
     * Wraps the BufferedImage so that both overloads share the StandardImage path.
     */
    public final WriteStatus write(String outFile, BufferedImage image,
            Properties writeInfo, ProgressMonitor taskMonitor)
            throws Exception {
        return write(outFile, new WrapperBufferedImage(image), writeInfo,
                taskMonitor);
    }

    public final WriteStatus write(String outFile, StandardImage image,
            Properties writeInfo, ProgressMonitor taskMonitor)
            throws Exception {

        // The header path is made from outFile by Files.replaceExtension with "RDC"; the pixel
        // data goes to outFile itself.
        String iFileRDC = Files.replaceExtension(outFile, "RDC");
        String oFileROT = outFile;

        Message.print("IdrisiWriter", "Writing data file '" + oFileROT + "' ("
                + image.getWidth() + "," + image.getHeight() + ")");
        Properties outProperties = new Properties();
        // Data is written before the header because writeData stores the data type in
        // outProperties; if writeData throws, no header is written by this call.
        writeData(oFileROT, image, taskMonitor, outProperties);

        Message.print("IdrisiWriter", "Writing header file '" + iFileRDC + "'");
        writeHeader(iFileRDC, image, writeInfo, outProperties);

        return null;
    }

    public final boolean canWriteStream(String format) {
        return false;
    }

    public final WriteStatus writeStream(OutputStream outputStream,
            StandardImage image, Properties writeInfo, ProgressMonitor taskMonitor)
            throws Exception {
        // Streaming is refused with a status object rather than an exception, which matches
        // canWriteStream returning false.
        return new WriteStatus(6, 0,
                "Cannot stream Idrisi output");
    }

    // *******************************
    // FileOutput Methods
    // *******************************

    public final boolean canWriteFileOutput(String format) {
        return false;
    }

    public final WriteStatus writeFileOutput(FileOutput fileOutput,
            StandardImage image, Properties writeInfo, ProgressMonitor taskMonitor)
            throws Exception {
        throw new RuntimeException(
                "IdrisiWriter : File output is not implemented");
    }

}
