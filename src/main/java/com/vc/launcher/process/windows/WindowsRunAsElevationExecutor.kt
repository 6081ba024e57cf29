package com.vc.launcher.process.windows

/**
 * Starts a program through the UAC `runas` verb without waiting for it to exit.
 */
fun interface WindowsRunAsElevationExecutor {
    fun requestElevatedLaunchWithoutAwaitingChildExit(
        executablePath: String,
        argumentsOrNull: String?,
        workingDirectoryOrNull: String?,
    ): WindowsElevatedLaunchOutcome
}
