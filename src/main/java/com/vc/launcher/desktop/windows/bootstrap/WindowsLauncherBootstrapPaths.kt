/*
 * Turns executable paths into comparable forms: the resolved real path where possible, and a
 * lowercase, forward-slash key without a trailing slash for equality checks.
 */
package com.vc.launcher.desktop.windows.bootstrap

import java.nio.file.Path
import java.nio.file.Paths
import java.util.Locale

internal object WindowsLauncherBootstrapPaths {
    fun normalizeExecutable(path: Path): Path =
        try {
            // If the file is missing or can't be resolved, this falls back to the absolute
            // normalized path, and to the input path if even that throws.
            path.toAbsolutePath().normalize().toRealPath()
        } catch (e: Exception) {
            WindowsLauncherBootstrapLog.log("normalizeExecutable toRealPath failed for $path: ${e.message}")
            try {
                path.toAbsolutePath().normalize()
            } catch (e2: Exception) {
                path
            }
        }

    fun canonicalPathKey(path: Path): String = canonicalPathKeyFromNormalizedPath(normalizeExecutable(path))

    fun canonicalPathKeyFromString(pathString: String): String =
        try {
            canonicalPathKey(Paths.get(pathString))
        } catch (e: Throwable) {
            // Surrounding whitespace and double quotes are stripped only on this fallback path.
            val trimmed = pathString.trim().trim('"')
            canonicalPathKeyFromNormalizedPath(Paths.get(trimmed).toAbsolutePath().normalize())
        }

    private fun canonicalPathKeyFromNormalizedPath(path: Path): String =
        path.toString().replace('\\', '/').trimEnd('/').lowercase(Locale.ROOT)
}
