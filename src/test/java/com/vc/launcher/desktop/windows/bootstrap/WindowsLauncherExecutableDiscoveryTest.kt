/*
 * Tests how WindowsLauncherExecutableDiscovery picks the launcher. From ranked candidates it keeps
 * existing files named VcLauncher.exe in any letter case and takes the one whose source ranks
 * highest. resolveOrNull finds the launcher from an Add/Remove Programs registry entry, or from
 * jpackage.app-path when the start command is no usable path.
 */
package com.vc.launcher.desktop.windows.bootstrap

import com.vc.launcher.desktop.windows.bootstrap.WindowsLauncherExecutableDiscovery.DiscoverySource
import com.vc.launcher.desktop.windows.bootstrap.WindowsLauncherExecutableDiscovery.RankedCandidate
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.io.TempDir

class WindowsLauncherExecutableDiscoveryTest {
    @TempDir
    lateinit var directory: Path

    private fun file(relative: String): Path =
        directory.resolve(relative).also { Files.createDirectories(it.parent); Files.createFile(it) }

    @Test
    fun `the most trusted existing VcLauncher exe wins over wrong names and missing files`() {
        val missing = RankedCandidate(directory.resolve("gone/VcLauncher.exe"), DiscoverySource.PROCESS_INVOCATION)
        val wrongName = RankedCandidate(file("a/Other.exe"), DiscoverySource.JPACKAGE_APP_PATH)
        // USER_DIR_WALK outranks ADD_REMOVE_PROGRAMS, and the candidate list puts the less trusted
        // file first, so source rank and not list order decides.
        val trusted = RankedCandidate(file("b/VcLauncher.exe"), DiscoverySource.USER_DIR_WALK)
        val lessTrusted = RankedCandidate(file("c/vclauncher.EXE"), DiscoverySource.ADD_REMOVE_PROGRAMS)

        val candidates = listOf(lessTrusted, missing, wrongName, trusted)
        // The pick is returned as a real path, so it is compared with the real path of the file.
        assertEquals(trusted.path.toRealPath(), WindowsLauncherExecutableDiscovery.pickBestMatchingLauncherPathForTest(candidates))
        // With no existing, correctly named file among the candidates, nothing is picked.
        assertNull(WindowsLauncherExecutableDiscovery.pickBestMatchingLauncherPathForTest(listOf(missing, wrongName)))
    }

    @Test
    fun `an Add Remove Programs entry of the stand-in registry locates the launcher`() {
        // The install directory's name contains a space, so InstallLocation must be treated as a
        // single path.
        val executable = WindowsStandIn.freshLauncher(Files.createDirectories(directory.resolve("Vc Install")))
        // reg.exe resolves under the stub SystemRoot, so these additions go to the stubbed
        // registry that discovery then reads.
        val reg = WindowsLauncherBootstrapSystemPaths.resolveRegExePathOrNull()!!
        val key = "HKCU\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\VcLauncher"
        // InstallLocation ends with a separator, and the launcher must still be found inside it.
        for ((name, data) in listOf("DisplayName" to "VcLauncher", "InstallLocation" to "${executable.parent}/")) {
            DefaultWindowsProcessRunner.run(listOf(reg, "add", key, "/v", name, "/t", "REG_SZ", "/d", data, "/f"))
        }

        assertEquals(executable, WindowsLauncherExecutableDiscovery.resolveOrNull(DefaultWindowsProcessRunner))
    }

    @Test
    fun `a start command that is no valid path leaves the other sources to find the launcher`() {
        val executable = WindowsStandIn.freshLauncher(directory)
        val command = System.getProperty("sun.java.command")
        // NUL is the character this host's paths reject, as Windows rejects the colon of a URL argument.
        System.setProperty("sun.java.command", "com.vc.launcher.desktop.MainKt vc-launcher://open\u0000")
        // Once the start command is rejected, jpackage.app-path is the source left to name the
        // launcher.
        System.setProperty("jpackage.app-path", executable.toString())
        // The finally block restores both properties, so later tests see the real start command
        // and no app path.
        try {
            assertEquals(executable, WindowsLauncherExecutableDiscovery.resolveOrNull(DefaultWindowsProcessRunner))
        } finally {
            System.setProperty("sun.java.command", command)
            System.clearProperty("jpackage.app-path")
        }
    }
}
