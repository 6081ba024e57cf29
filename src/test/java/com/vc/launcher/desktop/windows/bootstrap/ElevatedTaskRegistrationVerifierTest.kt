/*
 * Checks that ElevatedTaskRegistrationVerifier accepts scheduled-task XML only when the command,
 * the enabled flag, the run level and a trigger all qualify. It also checks that
 * parseScheduledTaskCommandPath yields null for truncated or blank-command XML. Each case changes
 * one element of the valid document that taskXml builds.
 */
package com.vc.launcher.desktop.windows.bootstrap

import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ElevatedTaskRegistrationVerifierTest {
    private val installed = "/opt/Vc/VcLauncher.exe"
    /**
     * The verifier compares against this canonical key, not the raw string, so a command that
     * differs only in spelling can still match.
     */
    private val key = WindowsLauncherBootstrapPaths.canonicalPathKeyFromString(installed)

    private fun taskXml(
        command: String = installed,
        enabled: String = "true",
        runLevel: String = "HighestAvailable",
        trigger: String = "<LogonTrigger><Enabled>true</Enabled></LogonTrigger>",
    ) = "<Task><Triggers>$trigger</Triggers><Principals><Principal><RunLevel>$runLevel</RunLevel></Principal>" +
        "</Principals><Settings><Enabled>$enabled</Enabled></Settings><Actions><Exec><Command>$command</Command>" +
        "</Exec></Actions></Task>"

    private fun verified(xml: String) = ElevatedTaskRegistrationVerifier.isProvisionedElevatedAutostartTask(xml, key)

    @Test
    fun `a task verifies only for the installed path, enabled, at the highest run level, with a trigger`() {
        assertTrue(verified(taskXml()))
        // Both changes still verify: the command differs only in case, and "Highest" is accepted
        // as the top run level just as "HighestAvailable" is.
        assertTrue(verified(taskXml(command = "/OPT/Vc/vclauncher.exe", runLevel = "Highest")))
        assertFalse(verified(taskXml(command = "/opt/Other/VcLauncher.exe")))
        assertFalse(verified(taskXml(enabled = "false")))
        assertFalse(verified(taskXml(runLevel = "LeastPrivilege")))
        // An empty Triggers element means the task never starts on its own, so it fails
        // verification.
        assertFalse(verified(taskXml(trigger = "")))
    }

    @Test
    fun `unparsable or command-less XML yields no command and does not verify`() {
        assertNull(ElevatedTaskRegistrationVerifier.parseScheduledTaskCommandPath("<Task><Command>$installed"))
        assertNull(ElevatedTaskRegistrationVerifier.parseScheduledTaskCommandPath(taskXml(command = " ")))
        // This wrapped document, with a DOCTYPE and a nested Task, does not verify even though a
        // valid task sits inside it.
        assertFalse(verified("<!DOCTYPE t><Task>${taskXml()}</Task>"))
    }
}
