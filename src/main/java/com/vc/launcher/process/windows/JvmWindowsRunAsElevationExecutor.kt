package com.vc.launcher.process.windows

import com.sun.jna.Native
import com.sun.jna.platform.win32.Shell32
import com.sun.jna.platform.win32.ShellAPI
import com.sun.jna.platform.win32.WinUser

/**
 * ShellExecuteEx with the `runas` verb through JNA. No process handle is requested, so the child
 * is never awaited.
 */
object JvmWindowsRunAsElevationExecutor : WindowsRunAsElevationExecutor {
    private const val ERROR_CANCELLED = 1223

    /** Failed also covers JNA or shell32 not loading. */
    override fun requestElevatedLaunchWithoutAwaitingChildExit(
        executablePath: String,
        argumentsOrNull: String?,
        workingDirectoryOrNull: String?,
    ): WindowsElevatedLaunchOutcome =
        runCatching {
            val info = ShellAPI.SHELLEXECUTEINFO().apply {
                lpVerb = "runas"
                lpFile = executablePath
                lpParameters = argumentsOrNull
                lpDirectory = workingDirectoryOrNull
                nShow = WinUser.SW_SHOWNORMAL
            }
            when {
                Shell32.INSTANCE.ShellExecuteEx(info) -> WindowsElevatedLaunchOutcome.Launched
                Native.getLastError() == ERROR_CANCELLED -> WindowsElevatedLaunchOutcome.UserCancelled
                else -> WindowsElevatedLaunchOutcome.Failed
            }
        }.getOrDefault(WindowsElevatedLaunchOutcome.Failed)
}
