package com.vc.launcher.process.windows

import com.sun.jna.platform.win32.Shell32
import com.vc.launcher.jvm.JvmOsPlatform
import com.vc.launcher.jvm.isWindows

/**
 * Loads shell32 through JNA ahead of the elevation call, so the UAC request does not wait on it.
 */
object WindowsJnaWarmUp {
    /** Does nothing off Windows; a load failure is ignored and surfaces later as a failed elevation. */
    fun warmUpIfWindows() {
        if (!JvmOsPlatform.current().isWindows()) return
        runCatching { Shell32.INSTANCE }
    }
}
