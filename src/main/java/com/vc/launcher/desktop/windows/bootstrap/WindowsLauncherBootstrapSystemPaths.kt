/*
 * Locates the Windows tools the bootstrap runs: reg.exe through a pluggable resolver, and
 * schtasks.exe and Windows PowerShell through the System32 path helper. Each lookup yields null
 * instead of throwing, logging the cause for the latter two, so callers can skip the command.
 */
package com.vc.launcher.desktop.windows.bootstrap

import com.vc.launcher.process.windows.WindowsSystem32ExecutablePaths

internal object WindowsLauncherBootstrapSystemPaths {
    private const val SCHTASKS_EXE = "schtasks.exe"

    fun resolveRegExePathOrNull(resolver: WindowsRegExePathResolver = DefaultWindowsRegExePathResolver): String? =
        resolver.resolveOrNull()

    internal fun regArgumentsOrNull(
        subcommand: List<String>,
        resolver: WindowsRegExePathResolver = DefaultWindowsRegExePathResolver,
    ): List<String>? {
        val regPath = resolveRegExePathOrNull(resolver) ?: return null
        // The executable is prepended, so ["query", key] becomes [regPath, "query", key], ready to
        // run as one command line.
        return listOf(regPath) + subcommand
    }

    fun resolveSchTasksExecutablePathOrNull(): String? =
        try {
            WindowsSystem32ExecutablePaths.resolveSystem32Executable(SCHTASKS_EXE)
        } catch (e: Throwable) {
            WindowsLauncherBootstrapLog.log("Windows system directory unavailable (schtasks): ${e.message}")
            null
        }

    fun resolveWindowsPowerShellExecutablePathOrNull(): String? =
        try {
            WindowsSystem32ExecutablePaths.resolveWindowsPowerShellExecutablePath()
        } catch (e: Throwable) {
            WindowsLauncherBootstrapLog.log("Windows system directory unavailable (powershell): ${e.message}")
            null
        }
}
