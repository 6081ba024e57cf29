package com.vc.launcher.desktop.windows.bootstrap

/**
 * Spawns external processes used by Windows bootstrap (PowerShell, UAC elevation).
 */
interface WindowsProcessRunner {
    /**
     * The helpers below add these entries on top of the inherited environment.
     */
    fun run(
        arguments: List<String>,
        environment: Map<String, String>,
    ): WindowsProcessRunResult
}
