/*
 * Finds reg.exe in the Windows system directory. When that lookup throws, it logs the failure and
 * returns null, so callers see a missing path instead of an exception.
 */
package com.vc.launcher.desktop.windows.bootstrap

import com.vc.launcher.process.windows.WindowsSystem32ExecutablePaths

internal object DefaultWindowsRegExePathResolver : WindowsRegExePathResolver {
    private const val REG_EXE = "reg.exe"

    override fun resolveOrNull(): String? =
        runCatching { WindowsSystem32ExecutablePaths.resolveSystem32Executable(REG_EXE) }
            .onFailure { error ->
                WindowsLauncherBootstrapLog.log("Windows system directory unavailable (reg.exe): ${error.message}")
            }
            .getOrNull()
}
