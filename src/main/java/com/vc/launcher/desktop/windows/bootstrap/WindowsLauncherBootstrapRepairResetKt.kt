/*
 * Reads VC_LAUNCHER_FORCE_BOOTSTRAP_REPAIR: after trimming, 1, true or yes in any case force a
 * repair, while unset or any other value doesn't.
 */
@file:JvmName("WindowsLauncherBootstrapRepairResetKt")

package com.vc.launcher.desktop.windows.bootstrap

fun isForceWindowsBootstrapRepairRequested(): Boolean {
    val raw = System.getenv("VC_LAUNCHER_FORCE_BOOTSTRAP_REPAIR")?.trim().orEmpty()
    return raw.equals("1", ignoreCase = true) ||
        raw.equals("true", ignoreCase = true) ||
        raw.equals("yes", ignoreCase = true)
}
