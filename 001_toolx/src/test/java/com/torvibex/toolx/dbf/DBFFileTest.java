/*
 * Exercises DBFFile end to end. writeFile creates a file with one field of each type the header
 * accepts (C, N, F, D, L and B) and two records. The tests read the header and values back,
 * compare the charset with the .cpg file written beside it, and check the errors for a broken file
 * and a field name that is too long. DBFDump is run as a separate JVM, and its text output and
 * exit codes are checked.
 */
package com.torvibex.toolx.dbf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.tool.start.Start;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The low-level DBF file API and the DBFDump program. */
class DBFFileTest {
    @TempDir
    Path dir;

    @BeforeAll
    static void init() {
        Start.init(new String[0]);
    }

    /** Writes one record of every field type the header accepts and returns the file path. */
    private String writeFile(String name) throws Exception {
        String path = dir.resolve(name).toString();
        // The four arrays run in parallel (names, type letters, widths, decimals), so RATE is 8
        // wide with 2 decimals. BIN is never set and dumps as ten blanks.
        DBFFile f = new DBFFile(path, DBFFile.VERSION_4, new String[] {"NAME", "COUNT", "RATE", "DAY", "OK", "BIN"},
            new byte[] {'C', 'N', 'F', 'D', 'L', 'B'}, new int[] {10, 5, 8, 8, 1, 10}, new int[] {0, 0, 2, 0, 0, 0});
        // "Zürich" makes the charset matter, and 20240229 is a leap day that must read back as day
        // 29.
        for (String[] v : new String[][] {{"Zürich", "42", "3.25", "20240229", "T"}, {"Bern", "-7", "0.5", "19991231", "F"}}) {
            DBFRecord r = f.createEmptyRecord();
            ((DBFFieldCharacter) r.getField(0)).setValue(v[0]);
            ((DBFFieldNumeric) r.getField(1)).setValue(v[1]);
            ((DBFFieldFloating) r.getField(2)).setValue(v[2]);
            ((DBFFieldDate) r.getField(3)).setValue(v[3]);
            ((DBFFieldLogical) r.getField(4)).setValue(v[4].charAt(0));
            // Each record is appended in turn, so "Zürich" is record 0 and "Bern" is record 1.
            f.appendRecord(r);
        }
        // Closed before the path is returned, so every test reopens the file from disk.
        f.close();
        return path;
    }

    @Test
    void writesAndReadsEveryFieldType() throws Exception {
        String path = writeFile("types.dbf");
        DBFFile f = new DBFFile(path);
        assertEquals(DBFFile.VERSION_4, f.getVersion());
        DBFHeader h = f.getHeader();
        assertEquals(2, h.getRecordCount());
        // One byte per record beyond the field widths, the leading flag byte of the DBF record
        // layout: 1 + 42 = 43.
        assertEquals(1 + 10 + 5 + 8 + 8 + 1 + 10, h.getRecordSize());
        assertEquals('F', h.getFieldDescriptor("RATE").getType());
        DBFRecord r = f.readRecord(0);
        // Character values come back padded to the 10-character width, hence the trim.
        assertEquals("Zürich", ((DBFFieldCharacter) r.getField(0)).getValue().trim());
        assertEquals(42, r.getField(1).getFieldValue().getInt());
        assertEquals(3.25, r.getField(2).getFieldValue().getDouble(), 1e-9);
        assertEquals(2024, r.getField(3).getFieldValue().getYear());
        assertEquals(29, r.getField(3).getFieldValue().getDay());
        assertTrue(((DBFFieldLogical) r.getField(4)).isTrue());
        assertTrue(((DBFFieldLogical) f.readRecord(1).getField(4)).isFalse());
        assertEquals(-7, f.readRecord(1).getField(1).getFieldValue().getInt());
        // Index 2 lies past the two records written and must throw.
        assertThrows(RuntimeException.class, () -> f.readRecord(2));
        // The code page file names the charset the strings were written in.
        String cpg = Files.readString(dir.resolve("types.cpg")).trim();
        // The .cpg file holds a charset name, and the header must report the same Charset.
        assertEquals(java.nio.charset.Charset.forName(cpg), h.getCharset());
    }

    @Test
    void newFileHasTheGivenVersion() throws Exception {
        DBFFile f = new DBFFile(dir.resolve("new.dbf").toString(), DBFFile.VERSION_4, new String[] {"NAME"},
            new byte[] {'C'}, new int[] {10}, new int[] {0});
        assertEquals(DBFFile.VERSION_4, f.getVersion());
        f.close();
    }

    @Test
    void rejectsFilesThatAreNoDBF() throws Exception {
        Path p = dir.resolve("bad.dbf");
        // Four bytes are far shorter than any DBF header, so opening must fail.
        Files.write(p, new byte[] {0x30, 0, 0, 0});
        assertThrows(Exception.class, () -> new DBFFile(p.toString()));
        // The 15-character name is rejected at construction, before any record is written.
        assertThrows(IllegalArgumentException.class, () -> new DBFFile(dir.resolve("x.dbf").toString(), 3,
            new String[] {"A_NAME_TOO_LONG"}, new byte[] {'C'}, new int[] {5}, new int[] {0}));
    }

    /**
     * Launches DBFDump in a new JVM that uses this test's java binary and class path, with stderr
     * merged into stdout. Reading the output to its end before waiting keeps the child from
     * blocking on a full pipe. The test fails if the child doesn't finish within 60 seconds, and
     * callers read exitValue.
     */
    private Process dump(String... args) throws Exception {
        String[] cmd = new String[4 + args.length];
        cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = DBFDump.class.getName();
        System.arraycopy(args, 0, cmd, 4, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        p.getInputStream().transferTo(System.out);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return p;
    }

    @Test
    void dumpWritesHeaderFieldsAndRecords() throws Exception {
        String path = writeFile("dump.dbf");
        Path out = dir.resolve("dump.txt");
        assertEquals(0, dump("-dbf:" + path, "-targetfile:" + out).exitValue());
        List<String> lines = Files.readAllLines(out, StandardCharsets.UTF_8);
        // The expected lines sit at fixed indices of the dump's layout.
        assertEquals("DBF Version  : 4", lines.get(1));
        assertEquals("Record count : 2", lines.get(4));
        assertEquals("Field count  : 6", lines.get(6));
        assertEquals("2: 'RATE', type 'F', length 8, decimals 2", lines.get(9));
        assertEquals("The records :", lines.get(13));
        // Record 1 (Bern): each value is padded to its field width, e.g. 'Bern' to 10 and -7 to 5,
        // and the unset BIN field shows ten blanks.
        assertEquals("1:'Bern'      ,-7   ,0.5     ,19991231,F,'          '", lines.get(15));
        assertEquals(16, lines.size());
        // Without -targetfile the dump exits with 2, and with a missing input file it exits with
        // 1.
        assertEquals(2, dump("-dbf:" + path).exitValue());
        assertEquals(1, dump("-dbf:" + dir.resolve("missing.dbf"), "-targetfile:" + out).exitValue());
    }
}
