/*
 * Writes a 300x200 image as OIF and as OMI and checks that each opens while its licence type is 0.
 * After setLicenseType patches the type to 7, every read is refused with a SecurityException.
 * setLicenseType appends a new file record and points the file header at it, so the image data
 * stays where it was. For OMI the test also expects Behead to carry the type into its output.
 */
package com.torvibex.toolx.image.ext.oif;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.start.Start;
import com.torvibex.toolx.image.ext.oif.model.FileBuffer;
import com.torvibex.toolx.image.ext.oif.model.FileRecord;
import com.torvibex.toolx.image.ext.oif.util.Behead;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A file opens only when its licence type needs no licence (type 0). */
public class OIFLicenseTest {

    @TempDir
    Path dir;

    /** Rewrites the file record of the file with another licence type, as a licensed file carries it. */
    static void setLicenseType(String path, String format, int type) throws Exception {
        // Reads the current record, so the copy written below differs only in its licence type.
        FileRecord record = FileRecord.openFile(path, format);
        record.setLicenseType(type);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size = FileRecord.write(record, out);
        try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
            // The new record goes after everything already in the file, so no existing bytes are
            // overwritten, and its offset is the old file length.
            long end = file.length();
            file.seek(end);
            file.write(out.toByteArray());
            // The buffer is reused for the new record's offset and size, which the code writes at
            // byte 4 of the file, where the reader picks up the patched record.
            out.reset();
            FileBuffer.writeLong(out, end);
            FileBuffer.writeInt(out, size);
            file.seek(4);
            file.write(out.toByteArray());
        }
    }

    @Test
    void opensLicenceTypeZeroOnlyAndRefusesOthers() throws Exception {
        Start.init(new String[0]);
        for (String format : new String[] { "OIF", "OMI" }) {
            String path = dir.resolve("lic." + format.toLowerCase()).toString();
            ImageWriteManager.write(path, new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), new Properties(), null);
            assertEquals(0, OIFReader.getLicenseType(path));
            assertTrue(OIFReader.hasValidLicenseType(path));
            ImageReadManager.read(path).close();

            // Any type other than 0 is expected to block opening; 7 is one such value.
            setLicenseType(path, format, 7);
            assertEquals(7, OIFReader.getLicenseType(path));
            assertFalse(OIFReader.hasValidLicenseType(path));
            assertThrows(SecurityException.class, () -> ImageReadManager.read(path));
            assertThrows(SecurityException.class, () -> new OIFReader(format).open(path));
            if (format.equals("OMI")) {
                // Beheading keeps the licence type
                String target = dir.resolve("beheaded.omi").toString();
                Behead.behead(path, 1, target);
                assertEquals(7, OIFReader.getLicenseType(target));
            }
        }
    }
}
