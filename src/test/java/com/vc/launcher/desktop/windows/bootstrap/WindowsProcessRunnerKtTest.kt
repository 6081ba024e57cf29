/*
 * Pins what the process runners report on failure: -2 with a timeout message when a child outlives
 * its limit, and -1 when the command cannot start at all.
 */
package com.vc.launcher.desktop.windows.bootstrap

import kotlin.test.Test
import kotlin.test.assertEquals

class WindowsProcessRunnerKtTest {
    /**
     * The expected result for a 1-second limit, identical for both capture variants.
     */
    private val timedOut = WindowsProcessRunResult(-2, "Process timed out after 1s")

    @Test
    fun `a subprocess past its timeout is killed and reported as -2`() {
        val sleeping = listOf("sleep", "30")
        assertEquals(timedOut, runSubprocessWithTimeoutAndCapturedOutput(sleeping, emptyMap(), timeoutSeconds = 1))
        // The raw-stdout variant kills the child and reports the timeout the same way.
        assertEquals(timedOut, runSubprocessWithTimeoutAndCapturedRawStdout(sleeping, emptyMap(), timeoutSeconds = 1))
    }

    @Test
    fun `a command that cannot start gives -1 from every runner`() {
        val missing = listOf("/nonexistent/VcLauncher.exe")
        assertEquals(-1, DefaultWindowsProcessRunner.run(missing).exitCode)
        assertEquals(-1, DefaultWindowsProcessRunner.runSchTasksQueryCapturingUnicodeXml(missing, emptyMap()).exitCode)
        // DiscardStreamWindowsProcessRunner captures no output but also reports -1.
        assertEquals(-1, DiscardStreamWindowsProcessRunner.run(missing).exitCode)
    }
}
