package com.vc.launcher.desktop.windows.bootstrap

/**
 * Whether this JVM process should show UI.
 */
object WindowsLauncherNonElevatedUiPolicy {
    /**
     * @param hasVerifiedElevatedTask true when the elevated launcher task was verified.
     * @param didForceBootstrapRepairReset true when a forced repair reset persisted bootstrap state.
     */
    fun shouldShowUiInCurrentProcess(
        hasVerifiedElevatedTask: Boolean,
        didForceBootstrapRepairReset: Boolean,
    ): Boolean {
        // The environment override wins over every other input, including a forced repair reset.
        if (isSkipElevatedDelegationRequested()) return true
        // A forced reset hides UI even when the elevated task is verified.
        if (didForceBootstrapRepairReset) return false
        if (!hasVerifiedElevatedTask) return false
        return true
    }

    private fun isSkipElevatedDelegationRequested(): Boolean {
        val raw =
            System
                .getenv("VC_LAUNCHER_SKIP_ELEVATED_DELEGATION")
                ?.trim()
                .orEmpty()
        if (raw.isEmpty()) return false
        // Only "1", "true" or "yes" (case-insensitive) count; any other value, such as "0", means
        // no override.
        return raw == "1" ||
            raw.equals("true", ignoreCase = true) ||
            raw.equals("yes", ignoreCase = true)
    }
}
