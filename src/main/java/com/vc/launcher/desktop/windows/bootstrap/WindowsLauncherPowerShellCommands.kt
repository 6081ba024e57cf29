/*
 * Builds PowerShell argument lists: a hidden, non-interactive form for background commands and a
 * visible STA form for the UAC fallback. Both skip the profile, bypass execution policy and put
 * the command text last, after -Command.
 */
package com.vc.launcher.desktop.windows.bootstrap

/**
 * PowerShell argv layout for Windows autostart / elevation helpers.
 */
internal object WindowsLauncherPowerShellCommands {
    private const val SET_UTF8_OUTPUT_ENCODING_PREFIX =
        "[Console]::OutputEncoding = [Text.Encoding]::UTF8; "

    fun buildCommandArguments(
        powershellExecutablePath: String,
        powerShellCommand: String,
        forRead: Boolean = false,
    ): List<String> =
        buildList {
            add(powershellExecutablePath)
            add("-NoProfile")
            add("-NonInteractive")
            add("-WindowStyle")
            add("Hidden")
            add("-ExecutionPolicy")
            add("Bypass")
            add("-Command")
            add(
                if (forRead) {
                    // For reads, an assignment setting the console output encoding to UTF-8 runs
                    // before the command, which follows unchanged after the semicolon.
                    SET_UTF8_OUTPUT_ENCODING_PREFIX + powerShellCommand
                } else {
                    powerShellCommand
                },
            )
        }

    /** Interactive UAC consent elevation (no window suppression flags). */
    fun buildUacElevationFallbackCommandArguments(
        powershellExecutablePath: String,
        powerShellCommand: String,
    ): List<String> =
        listOf(
            powershellExecutablePath,
            "-NoProfile",
            "-Sta",
            "-ExecutionPolicy",
            "Bypass",
            "-Command",
            powerShellCommand,
        )
}
