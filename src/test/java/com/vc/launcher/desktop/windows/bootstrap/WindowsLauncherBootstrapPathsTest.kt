/*
 * Checks that canonicalPathKeyFromString maps several spellings of one path to a single key,
 * ignoring letter case, backslash versus slash, and a trailing separator.
 */
package com.vc.launcher.desktop.windows.bootstrap

import kotlin.test.Test
import kotlin.test.assertEquals

class WindowsLauncherBootstrapPathsTest {
    @Test
    fun `canonical path keys ignore case, separator kind and a trailing separator`() {
        val key = WindowsLauncherBootstrapPaths.canonicalPathKeyFromString("/opt/vc/vclauncher.exe")
        // Each variant differs from the base path in one way: case, separator kind, or a trailing
        // backslash.
        for (variant in listOf("/OPT/Vc/VcLauncher.EXE", "/opt\\vc\\VcLauncher.exe", "/opt/vc/VcLauncher.exe\\")) {
            assertEquals(key, WindowsLauncherBootstrapPaths.canonicalPathKeyFromString(variant), variant)
        }
    }
}
