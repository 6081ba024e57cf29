/*
 * Stores the launcher executable path under the current user's registry key and reads it back,
 * building reg.exe command lines and running them through the process runner. It also compares a
 * stored path with the installed one by canonical key. Both reading and writing pass the path
 * through normalizeExecutable, so a written value read back gives comparable paths. A missing
 * reg.exe, an unsuccessful command or unparsable output yields null or false instead of an
 * exception.
 */
package com.vc.launcher.desktop.windows.bootstrap

import java.nio.file.Path
import java.nio.file.Paths

object WindowsLauncherBootstrapMarker {
    fun readStoredExePathOrNull(
        processRunner: WindowsProcessRunner,
        regExePathResolver: WindowsRegExePathResolver = DefaultWindowsRegExePathResolver,
    ): Path? {
        val args =
            WindowsLauncherBootstrapSystemPaths.regArgumentsOrNull(
                listOf("query", "HKCU\\Software\\VcLauncher", "/v", "ElevatedBootstrapExePath"),
                regExePathResolver,
            ) ?: return null
        // This read uses the OEM-codepage capturing variant, while the write below uses plain run.
        val queryResult = processRunner.runRegQueryCapturingOemCodepage(args)
        if (!queryResult.isSuccess) return null
        val raw =
            RegQueryOutputParser.parseRegSzValue(queryResult.output, "ElevatedBootstrapExePath")
                ?: return null
        return WindowsLauncherBootstrapPaths.normalizeExecutable(Paths.get(raw))
    }

    fun storedMarkerMatchesInstalled(installedKey: String, markerPathOrNull: Path?): Boolean {
        // A missing marker never matches, so an absent registry value counts as a mismatch.
        val marker = markerPathOrNull ?: return false
        return WindowsLauncherBootstrapPaths.canonicalPathKey(marker) == installedKey
    }

    fun writeExePath(
        processRunner: WindowsProcessRunner,
        normalizedExe: Path,
        regExePathResolver: WindowsRegExePathResolver = DefaultWindowsRegExePathResolver,
    ): Boolean {
        val pathValue = WindowsLauncherBootstrapPaths.normalizeExecutable(normalizedExe).toString()
        val args =
            WindowsLauncherBootstrapSystemPaths.regArgumentsOrNull(
                listOf(
                    "add",
                    "HKCU\\Software\\VcLauncher",
                    "/v",
                    "ElevatedBootstrapExePath",
                    "/t",
                    "REG_SZ",
                    "/d",
                    pathValue,
                    "/f",
                ),
                regExePathResolver,
            ) ?: return false
        return processRunner.run(args).isSuccess
    }
}
