/*
 * Writes a StandardImage as a raw sample file plus a matching ".hdr" header described by FLTInfo.
 * write builds the header from the image size, the optional "dx", "x0" and "y0" properties and the
 * color model's missing value, and saves it. It then streams the pixels through writeDataFile.
 * Each row is converted into a single-line raster of FLTImage.SAMPLE_MODEL whose byte buffer is
 * written straight to the file, so only one row is held at a time. Stream and FileOutput targets
 * are not supported, and canWriteStream and canWriteFileOutput report false.
 */
package com.torvibex.toolx.image.ext.esri;

import com.torvibex.tool.Files;
import com.torvibex.tool.image.I_ImageWriter;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageFormat;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.WriteOptionsEditor;
import com.torvibex.tool.image.WriteStatus;
import com.torvibex.tool.image.images.WrapperBufferedImage;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.sample.SampleValue;
import com.torvibex.tool.image.sample.SpecialSamples;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.itemio.FileOutput;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.util.Properties;

public final class FLTWriter implements I_ImageWriter {

    /**
     * Converts the image one row at a time. Each row is grabbed from the source, copied sample by
     * sample into a reusable one-row raster in the FLT sample model, and that raster's bytes are
     * appended to the file, so rows land in top-to-bottom order.
     */
    private static WriteStatus writeDataFile(String pathName, StandardImage img,
            ProgressMonitor pMonitor) throws Exception {
        // Write file data
        img.getSampleModel();
        ImageSampleModel iSMF = FLTImage.SAMPLE_MODEL;
        int xSize = img.getWidth(), ySize = img.getHeight();
        ImageColorModel iCM = img.getColorModel();

        String[] sCategories = new String[] { "Gray" };
        // A single "Gray" category carries over the source background and missing value, so
        // special samples keep their meaning in the converted raster.
        ImageColorModel iCMFloat = new ImageColorModel(sCategories, null, iCM.getBackground(), iCM.getMissingValue(), false);
        ImageSampleRaster rasterF = iSMF.createRaster(xSize, 1, iCMFloat);
        RasterCursor cursorF = rasterF.createCursor();

        // This byte array backs rasterF, so values written through setSample show up here without
        // copying; the same array is rewritten for every row.
        byte[] bImage = (byte[]) rasterF.getBuffer();
        int samplesPerPixelF = iSMF.getSamplesPerPixel();
        int bytesPerSamplesF = iSMF.getBitsPerSample() / 8;
        // Bytes per written row: one 32-bit sample per pixel on a 100-pixel-wide image gives 100 *
        // 1 * 4 = 400.
        int bytesPerImageF = xSize * samplesPerPixelF * bytesPerSamplesF;

        if (pMonitor != null)
            pMonitor.newTask("FLT Writing ...", 0.0, ySize - 1);
        BufferedOutputStream bStream = new BufferedOutputStream(FileSystem.openOutputStream(pathName), 4096);
        SampleValue sampleV = SampleValue.create(0.0);
        // spSamples comes from the source color model and is used for reading; spSamplesF is a
        // fresh set used when writing into the FLT raster.
        SpecialSamples spSamples = img.getColorModel().getSpecialSamples(), spSamplesF = new SpecialSamples();

        try {
        for (int y = 0; y < ySize; y++) {
            // Copy all sample buffers into the FLT sample buffer
            ImageSampleRaster raster1Line = img.grab(0, y, xSize, 1);
            try {
            RasterCursor cursor1Line = raster1Line.createCursor();
            // Both cursors restart at the first pixel of the row because rasterF is reused across
            // rows.
            cursor1Line.setPosition(0, 0);
            cursorF.setPosition(0, 0);
            for (int x = 0; x < xSize; x++) {
                // Only the FLT model's samplesPerPixelF bands are read; any source band beyond
                // that count is not copied.
                for (int b = 0; b < samplesPerPixelF; b++) {
                    raster1Line.getSample(cursor1Line, b, sampleV, spSamples);
                    rasterF.setSample(cursorF, b, sampleV, spSamplesF);
                }
                cursor1Line.next();
                cursorF.next();
            }
            } finally {
                // Closing the grabbed line in finally releases it even if a sample conversion
                // throws.
                raster1Line.close();
            }

            bStream.write(bImage, 0, bytesPerImageF);
            if (pMonitor != null)
                pMonitor.position(y);
        }
        } finally {
            // Closing in finally releases the file handle even when grabbing or converting a row
            // throws.
            bStream.close();
        }

        return null;
    }

    @Override
    public final String getDescription() {
        return "Orbit FLT Writer";
    }

    @Override
    public final ImageFormat[] getFormats() {
        return new ImageFormat[] { FLTImage.FORMAT };
    }

    @Override
    public final WriteStatus canWrite(String pathName, int xSize, int ySize) {
        return null;
    }

    @Override
    public final void printPropertyInfo(String format) {
        System.out.println("Writing FLT options not yet available");
    }

    @Override
    public final WriteOptionsEditor getWriteOptionsEditor(String format) {
        return null;
    }

    @Override
    public final WriteStatus write(String pathName, BufferedImage bImg,
            Properties prop, ProgressMonitor pMonitor) throws Exception {
        // Wraps the AWT image so it goes through the same StandardImage path.
        return write(pathName, new WrapperBufferedImage(bImg), prop, pMonitor);
    }

    @Override
    public final WriteStatus write(String pathName, StandardImage img,
            Properties prop, ProgressMonitor pMonitor) throws Exception {
        // Write file header
        String sFltPath = pathName,
                sHdrPath = Files.replaceExtension(sFltPath, "hdr");
        Message.print("FLTWriter", "Writing header file '" + sHdrPath + "'");
        Properties hdrProperties = new Properties();
        hdrProperties.setProperty(FLTInfo.NCOLS_KEY, "" + img.getWidth());
        hdrProperties.setProperty(FLTInfo.NROWS_KEY, "" + img.getHeight());
        // Cell size defaults to 1.0 and the origin to (0,0) when the properties are absent; a
        // non-numeric value makes parseDouble throw before any file is written.
        double dCellSize = Double.parseDouble(prop.getProperty("dx", "1.0"));
        double x0 = Double.parseDouble(prop.getProperty("x0", "0.0")), y0 = Double.parseDouble(prop.getProperty("y0", "0.0"));
        // y0 is taken as the top edge, so the lower-left y is found by stepping down the full
        // height: y0 = 50, height 100 and dx 0.5 give 50 - 100 * 0.5 = 0.
        double yLLCorner = y0 - img.getHeight() * dCellSize;
        hdrProperties.setProperty(FLTInfo.XLL_CORNER_KEY, "" + x0);
        hdrProperties.setProperty(FLTInfo.YLL_CORNER_KEY, "" + yLLCorner);
        hdrProperties.setProperty(FLTInfo.CELL_SIZE_KEY, "" + dCellSize);
        // The nodata key is written only when the color model has a missing value.
        if (img.getColorModel().getMissingValue() != null)
            hdrProperties.setProperty(FLTInfo.NODATA_VALUE_KEY, "" + img.getColorModel().getMissingValue());
        // The header is saved before the data file, so a failure while writing pixels still leaves
        // the header on disk.
        FLTInfo.save(sHdrPath, new FLTInfo(hdrProperties));

        // Write file data
        Message.print("FLTWriter", "Writing data file '" + sFltPath + "' (" + img.getWidth() + "," + img.getHeight() + ")");
        writeDataFile(sFltPath, img, pMonitor);

        return null;
    }

    @Override
    public final boolean canWriteStream(String format) {
        return false;
    }

    @Override
    public final WriteStatus writeStream(OutputStream stream, StandardImage img,
            Properties prop, ProgressMonitor pMonitor) throws Exception {
        // Returns a fixed failure status; canWriteStream returns false, so callers that check it
        // first never reach this.
        return new WriteStatus(6, 0, "Cannot stream FLT output");
    }

    @Override
    public final boolean canWriteFileOutput(String format) {
        return false;
    }

    @Override
    public final WriteStatus writeFileOutput(FileOutput out, StandardImage img,
            Properties prop, ProgressMonitor pMonitor) throws Exception {
        throw new RuntimeException("FLTWriter : File output is not implemented");
    }
}
