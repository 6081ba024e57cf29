/*
 * Drives WindowsLauncherAutostartFlow through WindowsStandIn, choosing elevation and the
 * ShellExecute outcome per test, then reads back the scheduled task, the stored exe path and the
 * schema version. configureBeforeUi returns the executable when the UI may start. A path that
 * needs elevation instead ends in exitProcessAction, whose code exitCodeOf reads. Every test
 * begins with freshLauncher, which clears the stub state.
 */
package com.vc.launcher.desktop.windows.bootstrap

import com.vc.launcher.desktop.windows.bootstrap.WindowsStandIn.exitCodeOf
import com.vc.launcher.desktop.windows.bootstrap.WindowsStandIn.flow
import com.vc.launcher.desktop.windows.bootstrap.WindowsStandIn.freshLauncher
import com.vc.launcher.desktop.windows.bootstrap.WindowsStandIn.storedExePath
import com.vc.launcher.desktop.windows.bootstrap.WindowsStandIn.storedSchema
import com.vc.launcher.desktop.windows.bootstrap.WindowsStandIn.taskVerifiedFor
import com.vc.launcher.process.windows.WindowsElevatedLaunchOutcome
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class WindowsLauncherAutostartFlowTest {
    @TempDir
    lateinit var directory: Path

    @Test
    fun `off Windows the bootstrap returns null and logs that it skipped`() {
        freshLauncher(directory)
        // LocalAppData must be set in the test environment; counting the existing lines lets the
        // test look only at the lines this run appends.
        val log = Paths.get(System.getenv("LocalAppData"), "VcLauncher", "bootstrap.log")
        val linesBefore = if (Files.exists(log)) Files.readAllLines(log).size else 0

        // The real entry point runs here, so the host's own platform decides, and off Windows it
        // returns null.
        assertNull(configureWindowsLauncherAutostartBeforeUi())

        // The stub state directory that freshLauncher cleared stays absent, so no stubbed tool
        // wrote anything.
        assertFalse(Files.exists(WindowsStandIn.stateDirectory))
        val newLines = Files.readAllLines(log).drop(linesBefore)
        // Every appended line carries the [WindowsBootstrap] prefix, and at least one was written.
        assertTrue(newLines.isNotEmpty() && newLines.all { "[WindowsBootstrap]" in it })
    }

    @Test
    fun `an elevated start registers the task and writes the marker and schema`() {
        val executable = freshLauncher(directory)

        assertEquals(executable, flow(executable, elevated = true).configureBeforeUi())

        assertTrue(taskVerifiedFor(executable))
        assertEquals(executable, storedExePath())
        // 10032 is the schema version the flow stores after a successful registration.
        assertEquals(10032, storedSchema())
    }

    @Test
    fun `a failed registration writes neither marker nor schema and still returns the executable`() {
        val executable = freshLauncher(directory)
        // A file where the stand-in keeps its tasks makes Register-ScheduledTask fail.
        Files.createDirectories(WindowsStandIn.stateDirectory)
        Files.createFile(WindowsStandIn.stateDirectory.resolve("tasks"))

        assertEquals(executable, flow(executable, elevated = true).configureBeforeUi())

        // The marker and the schema are written only after the task registers, so both stay unset
        // while the UI still starts.
        assertNull(storedExePath())
        assertNull(storedSchema())
    }

    @Test
    fun `a verified task lets the UI start without elevation and rewrites the marker`() {
        val executable = freshLauncher(directory)
        flow(executable, elevated = true).configureBeforeUi()
        // The marker is overwritten with another path so the next start can be seen rewriting it.
        WindowsLauncherBootstrapMarker.writeExePath(DefaultWindowsProcessRunner, directory.resolve("Old.exe"))

        assertEquals(executable, flow(executable, elevated = false).configureBeforeUi())

        // Starting through a verified task puts the current executable back into the marker.
        assertEquals(executable, storedExePath())
    }

    @Test
    fun `without a verified task only a failed ShellExecute falls back to PowerShell runas`() {
        val executable = freshLauncher(directory)
        val started = directory.resolve("started")

        // Launched and UserCancelled both end the process with code 0 and trigger no PowerShell
        // fallback.
        for (outcome in listOf(WindowsElevatedLaunchOutcome.Launched, WindowsElevatedLaunchOutcome.UserCancelled)) {
            assertEquals(0, exitCodeOf(flow(executable, elevated = false, shellExecuteOutcome = outcome)))
        }
        // Only Failed falls back to PowerShell runas, which starts the launcher elevated; the exit
        // code is still 0.
        assertEquals(0, exitCodeOf(flow(executable, elevated = false, WindowsElevatedLaunchOutcome.Failed)))

        // The stand-in starts the launcher elevated without being awaited; only that one start may appear.
        val deadline = System.nanoTime() + 10_000_000_000
        // Polls up to 10 seconds for the detached start, then waits another 300 ms so that any
        // extra start would also have been recorded.
        while (!Files.exists(started) && System.nanoTime() < deadline) Thread.sleep(50)
        Thread.sleep(300)
        // Each start appends one line from VC_WINDOWS_STUB_ELEVATED, so this single line shows
        // that exactly one start ran and that it ran elevated.
        assertEquals(listOf("elevated=1"), Files.readAllLines(started))
    }

    @Test
    fun `the probe trusts verified XML first, then a mismatching task, then a marker of the current schema`() {
        val executable = freshLauncher(directory)
        val gateway = WindowsStandIn.gateway
        // A task registered for this executable verifies, so a non-elevated start proceeds without
        // exiting.
        gateway.registerElevatedLogonLauncherTask(executable.toString(), directory.toString())
        assertEquals(executable, flow(executable, elevated = false).configureBeforeUi())

        // Re-registering replaces the task with one for another path; a present but mismatching
        // task forces elevation even though the marker names this executable.
        gateway.registerElevatedLogonLauncherTask(directory.resolve("Other.exe").toString(), directory.toString())
        assertEquals(0, exitCodeOf(flow(executable, elevated = false)))

        gateway.deleteElevatedAutostartTask()
        // With no task, the marker that the first start rewrote is trusted only when the stored
        // schema is the current 10032; 10031 still leads to elevation.
        WindowsLauncherBootstrapSchema.writeVersion(DefaultWindowsProcessRunner, 10031)
        assertEquals(0, exitCodeOf(flow(executable, elevated = false)))
        WindowsLauncherBootstrapSchema.writeVersion(DefaultWindowsProcessRunner, 10032)
        assertEquals(executable, flow(executable, elevated = false).configureBeforeUi())
    }
}
