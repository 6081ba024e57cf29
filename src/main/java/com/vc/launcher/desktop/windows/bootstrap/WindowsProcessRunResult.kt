package com.vc.launcher.desktop.windows.bootstrap

/**
 * Result of running a subprocess (exit code + merged stdout/stderr text).
 */
data class WindowsProcessRunResult(
    val exitCode: Int,
    val output: String,
) {
    val isSuccess: Boolean
        get() = exitCode == SUCCESS_EXIT_CODE

    companion object {
        const val SUCCESS_EXIT_CODE = 0
        /**
         * Set on timeout; output then holds a message, not process text.
         */
        const val COMMAND_TIMEOUT_EXIT_CODE = -2
    }
}
