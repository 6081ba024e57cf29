/*
 * With the forced-repair environment flag set, a start still asks for elevation even when the task
 * is already verified and both stored values exist. Before asking, it deletes the task, the stored
 * exe path and the schema version.
 */
package com.vc.launcher.desktop.windows.bootstrap

import com.vc.launcher.desktop.windows.bootstrap.WindowsStandIn.exitCodeOf
import com.vc.launcher.desktop.windows.bootstrap.WindowsStandIn.flow
import com.vc.launcher.desktop.windows.bootstrap.WindowsStandIn.freshLauncher
import com.vc.launcher.desktop.windows.bootstrap.WindowsStandIn.storedExePath
import com.vc.launcher.desktop.windows.bootstrap.WindowsStandIn.storedSchema
import com.vc.launcher.desktop.windows.bootstrap.WindowsStandIn.taskVerifiedFor
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** Runs in a JVM with VC_LAUNCHER_FORCE_BOOTSTRAP_REPAIR=1 (see the pom). */
class ForceBootstrapRepairEnvironmentOverrideTest {
    @TempDir
    lateinit var directory: Path

    @Test
    fun `a forced repair deletes the task and both values and asks for elevation`() {
        val executable = freshLauncher(directory)
        // The elevated run first provisions everything, so the deletions asserted below can only
        // come from the forced repair.
        flow(executable, elevated = true).configureBeforeUi()
        assertTrue(taskVerifiedFor(executable))

        // The non-elevated run ends through exitProcessAction, which WindowsStandIn turns into
        // ExitRequested carrying code 0.
        assertEquals(0, exitCodeOf(flow(executable, elevated = false)))

        // Querying the task XML fails because the task no longer exists.
        assertFalse(WindowsStandIn.gateway.queryElevatedAutostartTaskXml().isSuccess)
        assertNull(storedExePath())
        assertNull(storedSchema())
    }
}
