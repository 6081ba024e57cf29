/*
 * Declares the scheduled task and HKCU Run entry autostart operations. Each returns a
 * WindowsProcessRunResult, so callers check the exit code and output of one result type.
 */
package com.vc.launcher.desktop.windows.bootstrap

/**
 * Scheduled Task + Registry autostart operations.
 */
interface WindowsLauncherScheduledTaskGateway {
    fun queryElevatedAutostartTaskXml(): WindowsProcessRunResult

    fun runElevatedAutostartTask(): WindowsProcessRunResult

    fun registerElevatedLogonLauncherTask(
        executableAbsolutePath: String,
        workingDirectory: String,
    ): WindowsProcessRunResult

    fun deleteElevatedAutostartTask(): WindowsProcessRunResult

    fun deleteHkcuRunEntry(): WindowsProcessRunResult
}
