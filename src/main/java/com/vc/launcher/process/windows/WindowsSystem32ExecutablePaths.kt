package com.vc.launcher.process.windows

import java.nio.file.Path
import java.nio.file.Paths

/**
 * Absolute paths of Windows system tools under `%SystemRoot%\System32`. `windir` is used when
 * SystemRoot is unset; with neither set, every lookup throws.
 */
object WindowsSystem32ExecutablePaths {
    fun resolveSystem32Executable(name: String): String = system32Directory().resolve(name).toString()

    fun resolveWindowsPowerShellExecutablePath(): String =
        system32Directory().resolve("WindowsPowerShell").resolve("v1.0").resolve("powershell.exe").toString()

    private fun system32Directory(): Path {
        val systemRoot =
            listOf("SystemRoot", "windir")
                .firstNotNullOfOrNull { name -> System.getenv(name)?.takeIf { it.isNotBlank() } }
                ?: throw IllegalStateException("neither SystemRoot nor windir is set")
        return Paths.get(systemRoot, "System32")
    }
}
