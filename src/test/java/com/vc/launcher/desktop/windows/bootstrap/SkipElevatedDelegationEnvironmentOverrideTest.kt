/*
 * With the skip-delegation environment flag set, a non-elevated start from fresh state returns the
 * executable. The UI may then start with no task registered and no elevation requested.
 */
package com.vc.launcher.desktop.windows.bootstrap

import com.vc.launcher.desktop.windows.bootstrap.WindowsStandIn.flow
import com.vc.launcher.desktop.windows.bootstrap.WindowsStandIn.freshLauncher
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

/** Runs in a JVM with VC_LAUNCHER_SKIP_ELEVATED_DELEGATION=1 (see the pom). */
class SkipElevatedDelegationEnvironmentOverrideTest {
    @TempDir
    lateinit var directory: Path

    @Test
    fun `skipping delegation lets the UI start with no verified task`() {
        val executable = freshLauncher(directory)

        // No exit is requested here; an ExitRequested throw would fail the test.
        assertEquals(executable, flow(executable, elevated = false).configureBeforeUi())
    }
}
