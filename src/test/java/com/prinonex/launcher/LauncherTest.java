/*
 * Checks Launcher.isNewerLauncher against a running 2.0: a higher minor or major counts as newer,
 * a 2.0 patch release and a non-numeric version do not.
 */
package com.prinonex.launcher;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LauncherTest {

    /** The running launcher is the built 2.0. */
    @Test
    void onlyANewerMinorOrMajorIsOffered() {
        assertTrue(Launcher.isNewerLauncher("2.1"));
        assertTrue(Launcher.isNewerLauncher("3.0"));
        assertFalse(Launcher.isNewerLauncher("2.0.5"));
        assertFalse(Launcher.isNewerLauncher("next"));
    }
}
