/*
 * Creates a file that only its owner can read and write, then uses ADFS7 on it. The test checks
 * that ADFS7 prints its permissions, widens a file and a directory to rwxrwxrwx, takes a missing
 * path without throwing and sets the DOS hidden attribute. Both the POSIX and the dos attribute
 * views must be offered by the file system.
 */
package com.torvibex.toolx.file7;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torvibex.tool.start.Start;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** File permissions printed and made global writable on files made here. */
class ADFS7Test {
    @TempDir
    Path dir;

    @BeforeAll
    static void init() {
        Start.init(new String[0]);
    }

    @Test
    void makesFilesGlobalWritable() throws Exception {
        ADFS7 fs = new ADFS7();
        // Starting from rw------- makes every added permission visible in the later check.
        Path file = Files.createFile(dir.resolve("a.txt"), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        fs.printPermissions(file.toFile());
        fs.setGlobalWritable(file.toFile());
        assertEquals("rwxrwxrwx", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
        fs.setGlobalWritable(dir.toFile());
        assertEquals("rwxrwxrwx", PosixFilePermissions.toString(Files.getPosixFilePermissions(dir)));
        // A path that doesn't exist must not throw.
        fs.setGlobalWritable(new File(dir.toFile(), "missing"));
        fs.setHidden(file.toFile(), true);
        assertEquals(true, Files.getAttribute(file, "dos:hidden"));
    }
}
