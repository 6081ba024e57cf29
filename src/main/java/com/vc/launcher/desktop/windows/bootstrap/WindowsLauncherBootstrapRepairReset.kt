/*
 * Undoes the autostart bootstrap setup. It deletes the elevated scheduled task and the Run entry
 * through the gateway, then removes both registry values the bootstrap keeps under the launcher's
 * user key.
 */
package com.vc.launcher.desktop.windows.bootstrap

internal object WindowsLauncherBootstrapRepairReset {
    fun execute(
        scheduledTaskGateway: WindowsLauncherScheduledTaskGateway,
        processRunner: WindowsProcessRunner,
        regExePathResolver: WindowsRegExePathResolver = DefaultWindowsRegExePathResolver,
    ) {
        scheduledTaskGateway.deleteElevatedAutostartTask()
        scheduledTaskGateway.deleteHkcuRunEntry()
        deleteRegValueIfPresent(processRunner, "AutostartBootstrapSchemaVersion", regExePathResolver)
        deleteRegValueIfPresent(processRunner, "ElevatedBootstrapExePath", regExePathResolver)
    }

    private fun deleteRegValueIfPresent(
        processRunner: WindowsProcessRunner,
        valueName: String,
        regExePathResolver: WindowsRegExePathResolver,
    ) {
        val delArgs =
            WindowsLauncherBootstrapSystemPaths.regArgumentsOrNull(
                listOf("delete", "HKCU\\Software\\VcLauncher", "/v", valueName, "/f"),
                regExePathResolver,
            ) ?: return
        // The result is ignored, so a value that is already absent or a failed delete doesn't stop
        // the reset; without reg.exe the delete is skipped.
        processRunner.run(delArgs)
    }
}
