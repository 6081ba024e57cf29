package com.vc.launcher.desktop

import com.vc.launcher.desktop.windows.bootstrap.configureWindowsLauncherAutostartBeforeUi

/**
 * Runs the Windows bootstrap and reports the launcher executable the UI may start with. The
 * launcher UI itself is not part of this program.
 */
fun main() {
    val launcherExecutable = configureWindowsLauncherAutostartBeforeUi()
    if (launcherExecutable != null) {
        println("launcher executable for the UI: $launcherExecutable")
    } else {
        println("no launcher executable returned; the UI is not started")
    }
}
