/*
 * Checks FileUtils.unzipFile on zips built by InstallTest.zip: an entry whose name leads outside
 * the target folder must throw, and a .sh entry must come out executable while other files do not.
 */
package com.prinonex.launcher;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilsTest {

    @TempDir
    File dir;

    @Test
    void unzipRefusesAnEntryThatEscapesTheTarget() throws IOException {
        File zip = InstallTest.zip(new File(dir, "bad.zip"), "../evil.txt", "x");

        assertThrows(IOException.class, () -> FileUtils.unzipFile(zip, new File(dir, "out")));
        // The entry ../evil.txt would resolve to dir/evil.txt, one level above out, so its absence
        // shows the file was not written.
        assertFalse(new File(dir, "evil.txt").exists());
    }

    @Test
    void unzipMarksScriptsExecutable() throws IOException {
        File zip = InstallTest.zip(new File(dir, "good.zip"), "bin/run.sh", "echo", "bin/data.txt", "d");
        File out = new File(dir, "out");

        FileUtils.unzipFile(zip, out);

        assertTrue(new File(out, "bin/run.sh").canExecute());
        assertFalse(new File(out, "bin/data.txt").canExecute());
    }
}
