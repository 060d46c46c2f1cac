package com.torvibex.toolx.image.ext.oif;

import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageFormat;
import com.torvibex.tool.image.ImageInfo;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.StandardModels;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.itemio.RandomAccessFileInput;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.tool.license.Resources;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MDouble;
import com.torvibex.toolx.image.ext.oif.model.FileRecord;
import com.torvibex.toolx.image.ext.oif.model.ImageRecord;

import java.io.FileNotFoundException;

/**
 * I_ImageReader for OIF and OMI files.
 */
public final class OIFReader implements I_ImageReader {

    /**
     * Lock object.
     */
    private Object lock;

    /**
     * Image reading uses main input.
     */
    private RandomItemInput input;

    /**
     * PluginFormat name OMI or OIF.
     */
    private String format;

    /**
     * File version.
     */
    private int version;

    /**
     * FileRecord for versions > 1.
     */
    private FileRecord fileRecord;

    /**
     * Parsed version 1 header.
     */
    private OIF1Info oif1Info;

    /**
     * Input sample model.
     */
    private ImageSampleModel sampleModel;

    /**
     * Input color model.
     */
    private ImageColorModel colorModel;

    /**
     * Creates an OIFReader.
     * @param format Format name, OMI or OIF.
     */
    public OIFReader(String format) {
        super();

        // The signature check compares bytes 0 to 2 with the three format characters and reads
        // byte 3 as the version digit, so any other length is rejected here. A null format throws
        // NullPointerException.
        if (format.length() != 3) {
            throw new IllegalArgumentException("OIFReader : Format name '"+format+"' should be 3 characters");
        }

        this.lock = new Object();
        this.format = format;
    }

    /**
     * Creates an OIFReader.
     */
    public OIFReader() {
        this("OIF");
    }

    public String getDescription() {
        return "["+format+" Reader to '"+input.getDescription()+"']";
    }

    @Override
    public ImageFormat[] getFormats() {
        return new ImageFormat[] {
            new ImageFormat("Orbit Image File", ""+format, false, false, false, true)
        };
    }

    /**
     * Reads and returns the version of a file, checks bytes 0..3 for the OMI or OIF signature.
     * @param input RandomItemInput
     * @param format Format
     * @return Version
     * @throws Exception If format mismatch
     */
    private static int readVersion(RandomItemInput input, String format) throws Exception {
        int c0,c1,c2,c3;

        byte[] b = input.readPart(0L, 4, "ImageRecord").toByteArray();
        // Masking with 0xFF turns signed bytes into 0..255, so they compare correctly with
        // character codes.
        c0 = (int)b[0] & 0xFF; c1 = (int)b[1] & 0xFF; c2 = (int)b[2] & 0xFF; c3 = (int)b[3] & 0xFF;
        // This signature marks a version 1 file whatever format name was given.
        if ((c0=='L') && (c1=='E') && (c2=='O') && (c3=='I')) {
            return 1;
        } else if ((c0==format.charAt(0)) && (c1==format.charAt(1)) && (c2==format.charAt(2))) {
            // Byte 3 is an ASCII digit: '2' (0x32) gives 2. Any value other than 1 is treated by
            // open as a FileRecord file.
            return c3 - 0x30;
        } else {
            throw new RuntimeException("OIFReader : Invalid input '"+input.getDescription()+"', length "+input.getLength()+", signature is "+c0+","+c1+","+c2+","+c3);
        }
    }

    @Override
    public void open(String pathName) throws Exception {
        if (!FileSystem.exists(pathName)) throw new FileNotFoundException("OIFReader : Unable to find file '"+pathName+"'");
        open(new RandomAccessFileInput(pathName));
    }

    @Override
    public void open(RandomItemInput input) throws Exception {
        // The input is stored before it is opened, so close() still reaches it if header parsing
        // throws.
        this.input = input;
        this.input.open();

        // Header state is parsed under the same lock that getLock() hands out.
        synchronized(lock) {
            version = readVersion(this.input, format);
            Message.print("OIFReader", format+" file '"+this.input.getDescription()+"' is version "+version);

            if (version==0x01) {
                oif1Info = OIF1Image.readInfo(this.input);

                // Version 1 sets fixed ARGB models here, while getImageInfo reports the models
                // held in oif1Info.
                sampleModel = StandardModels.SM_4BAND_8BIT_PACKED;
                colorModel = StandardModels.CM_ARGB;

            } else {
                // Opens the file record.
                fileRecord = FileRecord.openFile(this.input.hasFile(), format);

                sampleModel = fileRecord.getSampleModel();
                colorModel = fileRecord.createColorModel(sampleModel);

                int type = fileRecord.getLicenseType();
                // Called with true here; hasValidLicenseType passes false and returns the result.
                Resources.isOpenAllowed(this.input.getDescription(),type, true);
            }
        }
    }

    /**
     * Reads the license type from the file.
     * Returns true if the file can be used.
     * @param pathName Path name
     * @return True if the file can be opened.
     * @throws Exception If issue.
     */
    public static boolean hasValidLicenseType(String pathName) throws Exception {
        // The format is taken from the file extension, as Behead does.
        String format = pathName.substring(pathName.length() - 3).toUpperCase();

        RandomAccessFileInput input = new RandomAccessFileInput(pathName);
        input.open();

        int version, type; FileRecord record;
        // Version 1 files carry no license type and are always accepted.
        if ((version = OIFReader.readVersion(input, format)) == 0x01) {
            input.close();
            return true;
        }

        // Opens the file record.
        record = FileRecord.openFile(input.hasFile(), format);
        // The input is closed before the license check, which needs only the record's license
        // type.
        input.close();

        type = record.getLicenseType();
        return Resources.isOpenAllowed(pathName, type, false);
    }

    /**
     * Reads the license type from the file.
     * @param pathName Path name
     * @return The license type read from the file, 105 for version 1 files.
     * @throws Exception If issue.
     */
    public static int getLicenseType(String pathName) throws Exception {
        String format = pathName.substring(pathName.length() - 3).toUpperCase();

        RandomAccessFileInput input = new RandomAccessFileInput(pathName);
        input.open();

        int version; FileRecord record;
        if ((version = OIFReader.readVersion(input, format)) == 0x01) {
            input.close();
            return 105;
        }

        // Opens the file record.
        record = FileRecord.openFile(input.hasFile(), format);
        input.close();

        return record.getLicenseType();
    }

    @Override
    public void close() {
        // A second call returns here because input is cleared below.
        if (input==null) return;
        try {
            input.close();
        } catch(Exception exc) {
            Message.printError("OIFReader", exc, "Error while closing input");
        }
        // Cleared even when closing failed, so later calls do nothing.
        input = null;
    }

    @Override
    public int getImageCount() throws Exception {
        // Each file holds one image; the index is not checked anywhere in this class.
        return 1;
    }

    @Override
    public ImageInfo getImageInfo(int index) throws Exception {
        double[] zoom;
        if (version==0x01) {
            int bitSize = OIF1Image.getPixelBitSize( oif1Info.type );
            return new ImageInfo(index, oif1Info.width, oif1Info.height, new double[] { 1 }, oif1Info.sampleModel, oif1Info.colorModel, null, null, null, null, null, null);

        } else {
            // One zoom per image record, halving each time: 3 records give {1, 0.5, 0.25}.
            zoom = new double[ fileRecord.getImageRecordCount() ];
            double currZoom = 1;
            for (int n=0;n<zoom.length;n++) {
                zoom[n] = currZoom;
                currZoom *= 0.5;
            }

            ImageSampleModel sm = StandardModels.SM_4BAND_8BIT_PACKED;
            ImageColorModel cm = StandardModels.CM_ARGB;

            int bpp = fileRecord.getBitsPerPixel();
            // Raster sample models are reported as opened; all others are reported as 8-bit packed
            // ARGB.
            if (FileRecord.isTypeRaster(this.sampleModel)) {
                sm = sampleModel;
                cm = colorModel;
            }

            // Record 0 is the zoom 1 level, so its size is the image size.
            ImageRecord imageRecord = fileRecord.getImageRecord(0);
            return new ImageInfo(index, imageRecord.getWidth(), imageRecord.getHeight(), zoom, sm, cm, null, null, null, null, null, null);
        }
    }

    @Override
    public StandardImage getImage(int index) throws Exception {
        if (version==0x01) {
            return new OIF1Image(this, oif1Info, 0, 0, oif1Info.width, oif1Info.height);
        }
        else {
            ImageRecord imageRecord = fileRecord.getImageRecord(0);
            return new OIFImage(this, 0, 0, 0, imageRecord.getWidth(), imageRecord.getHeight());
        }
    }

    /**
     * Computes the image level based on the zoom.
     * @param zoom Zoom
     * @param n number of levels.
     * @return The integer level
     */
    private static int levelForZoom(double zoom, int n) {
        // Zero or negative zoom is rejected; NaN passes and yields level 0.
        if (zoom<=0) {
            throw new IllegalArgumentException("OIFReader : Invalid zoom factor "+zoom);
        }
        double currZoom = 1;
        int level = 0;
        // Descends while the next half still meets the request, capped at n-1. Zoom 0.3 with 4
        // levels stops at level 1 (0.5); a zoom above 1, or n of 1 or less, gives 0.
        while(((currZoom * 0.5) >= zoom) && ((level+1) < n)) {
            currZoom *= 0.5;
            level++;
        }
        return level;
    }

    @Override
    public StandardImage getImage(int index, int x, int y, int width, int height, MDouble zoom) throws Exception {
        if (version==0x01) {
            // Version 1 has only full resolution, so the caller's zoom is overwritten with 1.
            if (zoom!=null) zoom.set(1);
            return new OIF1Image(this, oif1Info, x, y, width, height);
        }
        else {
            // A null zoom asks for full resolution; the MDouble created here is not seen by the
            // caller.
            if (zoom==null) zoom=new MDouble(1);
            int level = levelForZoom(zoom.get(), fileRecord.getImageRecordCount());
            // Scale of the chosen level, e.g. level 2 gives 0.25. It is written back so the caller
            // sees a zoom at or above the request, except for requests above 1.
            double realZoom = 1.0d / (1<<level);
            zoom.set(realZoom);
            return new OIFImage(this, level, x, y, width, height);
        }
    }

    /**
     * Returns the input lock object.
     */
    final Object getLock() {
        return lock;
    }

    /**
     * Returns the main file input.
     */
    final RandomItemInput getInput() {
        return input;
    }

    /**
     * Returns the main file record.
     */
    final FileRecord getFileRecord() {
        return fileRecord;
    }

    /**
     * Returns the sample model.
     */
    final ImageSampleModel getSampleModel() {
        return sampleModel;
    }

    /**
     * Returns the color model.
     */
    final ImageColorModel getColorModel() {
        return colorModel;
    }
}
