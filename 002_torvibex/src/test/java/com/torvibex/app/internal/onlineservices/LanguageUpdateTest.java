/*
 * Runs LanguageUpdate as a child process in the temporary directory and checks the files it writes
 * for each language. It covers the Java layout, which uses one language directory per module, and
 * the flash layout of -platform:flash, which writes one properties file per culture folder. It
 * also covers a module unknown to the server and a working directory that has no language
 * directory.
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

/** LanguageUpdate against the gateway stand-in. */
class LanguageUpdateTest extends GatewayTestSupport {
    @TempDir
    Path dir;

    @Test
    void updatesTheJavaLayoutPerLanguage() throws Exception {
        File lang = dir.resolve("resource/resources_map/language").toFile();
        assertTrue(lang.mkdirs());
        String out = run(dir.toFile(), LanguageUpdate.class, "-username:alice", "-password:secret", "-gateway:" + url);
        // The module name is taken from the directory name resources_map.
        assertTrue(out.contains("Module name : 'map'") && out.contains("Skip french : No translations found."), out);
        String en = Files.readString(new File(lang, "english.ini").toPath());
        // The file is named .ini but holds XML text codes, and only those of the map module.
        assertTrue(en.contains("<text code=\"MAP_ZOOM\">Zoom</text>") && !en.contains("ATLAS"), en);
        // Each language file gets its own time from the gateway, so english and german differ.
        assertEquals(1700000100000L, new File(lang, "english.ini").lastModified());
        assertEquals(1700000200000L, new File(lang, "german.ini").lastModified());
        assertFalse(new File(lang, "french.ini").exists());
    }

    @Test
    void updatesTheFlashLayout() throws Exception {
        assertTrue(dir.resolve("locale").toFile().mkdir());
        run(dir.toFile(), LanguageUpdate.class, "-username:alice", "-password:secret", "-gateway:" + url,
            "-platform:flash", "-module:map", "-resourcebundle:texts");
        // The flash layout writes plain code=text lines with no section header, and "&" stays
        // unescaped.
        assertEquals("MAP_TITLE=Map & legend\nMAP_ZOOM=Zoom\n", Files.readString(dir.resolve("locale/en_GB/texts.properties")));
        assertEquals("MAP_TITLE=Karte\n", Files.readString(dir.resolve("locale/de_DE/texts.properties")));
        assertFalse(dir.resolve("locale/fr_FR").toFile().exists());
    }

    @Test
    void skipsAModuleMissingOnTheServerAndFailsWithoutLanguageDirectory() throws Exception {
        // This directory has no resources_<module> suffix, so the module comes only from
        // -onlinemodule.
        File lang = dir.resolve("resource/language").toFile();
        assertTrue(lang.mkdirs());
        String out = run(dir.toFile(), LanguageUpdate.class, "-username:alice", "-password:secret", "-gateway:" + url,
            "-onlinemodule:nosuch");
        // Splitting with limit -1 gives one more part than there are matches, so the message must
        // appear exactly three times.
        assertEquals(3, out.split("Module 'nosuch' not found.", -1).length - 1, out);
        assertEquals(0, lang.list().length);
        // The run starts inside the language directory itself, where no resource/language path
        // exists below it.
        out = run(lang, LanguageUpdate.class, "-username:alice", "-password:secret", "-gateway:" + url);
        assertTrue(out.contains("Module language directory not found."), out);
    }
}
