package com.vc.launcher.diagnostics

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.time.OffsetDateTime

/**
 * The user's bootstrap log: `%LocalAppData%\VcLauncher\bootstrap.log`, or the same layout under
 * `user.home` when LocalAppData is unset.
 */
object JvmLauncherUserDiagnosticLog {
    private fun bootstrapLogFile(): Path {
        val base = System.getenv("LocalAppData")?.takeIf { it.isNotBlank() } ?: System.getProperty("user.home")
        return Paths.get(base, "VcLauncher", "bootstrap.log")
    }

    /**
     * Appends one timestamped line. A failed write is swallowed, so logging never breaks the
     * bootstrap.
     */
    @Synchronized
    fun appendBootstrap(line: String) {
        runCatching {
            val file = bootstrapLogFile()
            Files.createDirectories(file.parent)
            Files.writeString(
                file,
                "${OffsetDateTime.now()} $line${System.lineSeparator()}",
                StandardOpenOption.CREATE,
                StandardOpenOption.APPEND,
            )
        }
    }
}
