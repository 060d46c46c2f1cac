/*
 * Runs LanguageSnapshot as a child process against the gateway that GatewayTestSupport starts,
 * with the temporary directory as working directory. One test follows a single file through a
 * first write, a skip, a refusal and a forced overwrite. The others read all values from a
 * settings file and check the error output.
 */
package com.torvibex.app.internal.onlineservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** LanguageSnapshot against the gateway stand-in. */
class LanguageSnapshotTest extends GatewayTestSupport {
    @TempDir
    Path dir;

    /**
     * The fixed arguments come first and the extra flags are appended after them, so snapshot(f,
     * "-force", "-format:ini") passes seven arguments.
     */
    private String snapshot(File target, String... more) throws Exception {
        String[] args = {"-username:alice", "-password:secret", "-language:english", "-targetfile:" + target, "-gateway:" + url};
        String[] all = java.util.Arrays.copyOf(args, args.length + more.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        return run(dir.toFile(), LanguageSnapshot.class, all);
    }

    @Test
    void writesSkipsAndForces() throws Exception {
        File f = dir.resolve("english.xml").toFile();
        assertTrue(snapshot(f).contains("Updating english"));
        String xml = Files.readString(f.toPath());
        // The whole-language export holds both modules, and the "&" in the text is escaped as
        // &amp; in the XML.
        assertTrue(xml.contains("<text code=\"MAP_TITLE\">Map &amp; legend</text>") && xml.contains("ATLAS_TITLE"), xml);
        // Stamped with the latest translation time, so the next run is in sync.
        assertEquals(1700000300000L, f.lastModified());
        assertTrue(snapshot(f).contains("Skip english : In sync."));
        // A file time later than the gateway's latest time makes the tool refuse to overwrite the
        // file.
        assertTrue(f.setLastModified(1800000000000L));
        assertTrue(snapshot(f).contains("Local file newer"));
        assertTrue(snapshot(f, "-force", "-format:ini").contains("Updating english"));
        // The ini export has one [module] section per module in sorted order, so atlas comes
        // before map, and "&" stays unescaped.
        assertEquals("[atlas]\nATLAS_TITLE=Atlas\n[map]\nMAP_TITLE=Map & legend\nMAP_ZOOM=Zoom\n", Files.readString(f.toPath()));
        // A forced write still resets the file time to the gateway time and replaces the later
        // time set above.
        assertEquals(1700000300000L, f.lastModified());
    }

    @Test
    void takesItsValuesFromTheSettingsFile() throws Exception {
        File f = dir.resolve("german.xml").toFile();
        Path ini = Files.writeString(dir.resolve("settings.ini"), "service.gateway=" + url + "\nservice.username=alice\n"
            + "service.password=secret\nsnapshot.language=german\nsnapshot.targetfile=<SYSTEMPATH>/german.xml\n");
        // The <SYSTEMPATH> placeholder in snapshot.targetfile is filled from the -SYSTEMPATH
        // argument.
        String out = run(dir.toFile(), LanguageSnapshot.class, "-settings:" + ini, "-SYSTEMPATH:" + dir);
        assertTrue(Files.readString(f.toPath()).contains("Karte"), out);
    }

    @Test
    void refusesAWrongPasswordAndAnUnknownLanguage() throws Exception {
        File f = dir.resolve("x.xml").toFile();
        String out = run(dir.toFile(), LanguageSnapshot.class, "-username:alice", "-password:wrong", "-language:english",
            "-targetfile:" + f, "-gateway:" + url);
        assertTrue(out.contains("[LanguageSnapshot] : Error: Error occurred.") && out.contains("wrong username or password"), out);
        out = run(dir.toFile(), LanguageSnapshot.class, "-username:alice", "-password:secret", "-language:klingon",
            "-targetfile:" + f, "-gateway:" + url);
        // The language error still ends with "Logged out.", so the tool logs out after a failed
        // call.
        assertTrue(out.contains("Error occurred.") && out.contains("Unknown language 'klingon'") && out.contains("Logged out."), out);
        assertFalse(f.exists());
    }
}
