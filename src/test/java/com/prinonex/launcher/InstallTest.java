/*
 * Exercises Install on a temporary folder by installing packs built as zips, then reading the
 * record, files and games back through fresh Install objects. The tests expect a refused pack to
 * leave the record and files as they were, a reinstall to remove a pack's old files but keep
 * saves, games to be sorted and to need the engine, and a damaged record to be treated as absent.
 * The zip helper is shared with FileUtilsTest and UpdateWorkerTest.
 */
package com.prinonex.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallTest {

    @TempDir
    File dir;

    /** Writes a zip of entry names each followed by its text. */
    static File zip(File file, String... namesAndTexts) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // namesAndTexts alternates entry name and text, so it needs an even length; an odd
            // count fails at i + 1 with ArrayIndexOutOfBoundsException. An empty text gives an
            // empty entry, which the folder entries in the reinstall test use.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    private void installPack(Install install, String id, String... namesAndTexts) throws IOException {
        File zip = zip(new File(dir, id + ".zip"), namesAndTexts);
        // Every pack but the engine declares the engine as its dependency; the hash string is
        // "sha-" plus the id, which is why aDamagedRecordIsIgnored expects sha-engine back.
        List<String> depends = id.equals(Install.ENGINE) ? List.of() : List.of(Install.ENGINE);
        install.installPack(id, zip, "sha-" + id, id + ".zip", depends, "r1");
    }

    private void installWorld(Install install, String id, String launcherJson) throws IOException {
        // The launcher.json text carries the title, order and bonus fields that the sorting test
        // relies on.
        installPack(install, id, "worlds/" + id + "/world.config", "w",
            "worlds/" + id + "/launcher/launcher.json", launcherJson);
    }

    @Test
    void refusedEntriesLeaveTheInstallAsItWas() throws IOException {
        File folder = new File(dir, "install");
        Install install = new Install(folder);
        installPack(install, Install.ENGINE, "assets/a.txt", "a");
        installPack(install, "alpha", "worlds/alpha/world.config", "old");
        File save = new File(folder, "worlds/alpha/saves/one.sav");
        save.getParentFile().mkdirs();
        Files.write(save.toPath(), new byte[] { 1 });
        // The record is kept as text so the end of the test can check that no refused install
        // changed it.
        String record = FileUtils.readString(new File(folder, Install.RECORD_FILE));

        // Each bad entry rides along in an otherwise valid alpha reinstall: a file under another
        // world, an entry named like alpha's own folder, a path onto the existing save, and a path
        // climbing out through ..; the third argument labels which one failed.
        for (String bad : new String[] { "worlds/beta/world.config", "worlds/alpha",
            "worlds/alpha/saves/one.sav", "worlds/alpha/../../evil.txt" }) {
            assertThrows(IOException.class,
                () -> installPack(install, "alpha", "worlds/alpha/world.config", "new", bad, "x"), bad);
        }
        // The test expects an engine pack carrying a docs/ entry to be refused too, so
        // assets/a.txt must still read a rather than b.
        assertThrows(IOException.class,
            () -> installPack(install, Install.ENGINE, "assets/a.txt", "b", "docs/readme.txt", "x"));

        assertEquals(record, FileUtils.readString(new File(folder, Install.RECORD_FILE)));
        assertEquals("old", FileUtils.readString(new File(folder, "worlds/alpha/world.config")));
        assertEquals("a", FileUtils.readString(new File(folder, "assets/a.txt")));
        assertTrue(save.isFile());
        assertFalse(new File(dir, "evil.txt").exists());
    }

    @Test
    void reinstallingAPackRemovesItsOldPartsButKeepsSaves() throws IOException {
        File folder = new File(dir, "install");
        Install install = new Install(folder);
        installPack(install, "alpha", "worlds/alpha/world.config", "w", "worlds/alpha/music/old.ogg", "o");
        // The save is written by hand, so it belongs to no pack and must survive the reinstall.
        File save = new File(folder, "worlds/alpha/saves/one.sav");
        save.getParentFile().mkdirs();
        Files.write(save.toPath(), new byte[] { 1 });

        // The folder entries that zip tools usually add for the parent folders own no part.
        installPack(install, "alpha", "worlds/", "", "worlds/alpha/", "",
            "worlds/alpha/world.config", "w2", "worlds/alpha/music/new.ogg", "n");

        assertFalse(new File(folder, "worlds/alpha/music/old.ogg").exists());
        assertTrue(new File(folder, "worlds/alpha/music/new.ogg").isFile());
        assertEquals("w2", FileUtils.readString(new File(folder, "worlds/alpha/world.config")));
        assertTrue(save.isFile());
    }

    @Test
    void gamesPutBonusLastThenOrderThenTitleAndNeedTheEngine() throws IOException {
        File folder = new File(dir, "install");
        Install install = new Install(folder);
        installPack(install, Install.ENGINE, "assets/a.txt", "a");
        installWorld(install, "zed", "{\"title\":\"Zed\",\"bonus\":true,\"order\":0}");
        installWorld(install, "bravo", "{\"title\":\"Bravo\"}");
        installWorld(install, "alpha", "{\"title\":\"alpha\"}");
        installWorld(install, "charlie", "{\"title\":\"Charlie\",\"order\":1}");

        List<String> titles = new ArrayList<>();
        // A fresh Install reads the record from disk instead of reusing the object that did the
        // installing.
        for (Game game : new Install(folder).getGames()) {
            titles.add(game.getTitle());
        }
        // Charlie has order 1 and comes first; alpha and Bravo have no order and follow by title,
        // with alpha ahead of Bravo, which a case-sensitive comparison would reverse since
        // uppercase letters sort first; Zed is last as a bonus despite its order 0.
        assertEquals(List.of("Charlie", "alpha", "Bravo", "Zed"), titles);

        // Without the engine's files its record is dropped, and no game is listed.
        FileUtils.recursiveDelete(new File(folder, "assets"));
        assertTrue(new Install(folder).getGames().isEmpty());
    }

    @Test
    void aDamagedRecordIsIgnored() throws IOException {
        File folder = new File(dir, "install");
        folder.mkdirs();
        // The record is cut off inside the object, so it cannot be parsed; the test expects
        // Install to start as if there were no record.
        Files.write(new File(folder, Install.RECORD_FILE).toPath(),
            "{\"revision\":\"r1\",\"packs\":".getBytes(StandardCharsets.UTF_8));

        Install install = new Install(folder);

        assertNull(install.getRevision());
        // Installing over the damaged record must still work and write a record that a new Install
        // can read.
        installPack(install, Install.ENGINE, "assets/a.txt", "a");
        assertEquals("sha-engine", new Install(folder).getSha256(Install.ENGINE));
    }
}
