package com.vc.launcher.process.windows

/**
 * Tells whether the current process runs with an elevated (administrator) token.
 */
fun interface WindowsProcessElevationProbe {
    fun isCurrentProcessElevated(): Boolean
}
