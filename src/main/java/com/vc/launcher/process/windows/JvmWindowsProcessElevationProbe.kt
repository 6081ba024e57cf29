package com.vc.launcher.process.windows

/**
 * Reads the process's mandatory integrity label from `whoami.exe /groups`. High or System counts
 * as elevated; any failure counts as not elevated.
 */
class JvmWindowsProcessElevationProbe : WindowsProcessElevationProbe {
    override fun isCurrentProcessElevated(): Boolean =
        runCatching {
            val whoami = WindowsSystem32ExecutablePaths.resolveSystem32Executable("whoami.exe")
            val process = ProcessBuilder(whoami, "/groups").redirectErrorStream(true).start()
            val groups = process.inputStream.bufferedReader().use { it.readText() }
            process.waitFor() == 0 && ELEVATED_MANDATORY_LABEL_SIDS.any { groups.contains(it) }
        }.getOrDefault(false)

    private companion object {
        // High and System mandatory levels.
        val ELEVATED_MANDATORY_LABEL_SIDS = listOf("S-1-16-12288", "S-1-16-16384")
    }
}
