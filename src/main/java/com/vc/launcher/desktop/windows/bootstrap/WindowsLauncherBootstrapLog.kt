/*
 * Routes Windows bootstrap diagnostics into the launcher's user diagnostic bootstrap log, tagging
 * every line with a [WindowsBootstrap] prefix. Stage enter and exit entries are formatted by
 * LauncherBootstrapStageLog and then pass through log, so they carry the same prefix.
 */
package com.vc.launcher.desktop.windows.bootstrap

import com.vc.launcher.diagnostics.JvmLauncherUserDiagnosticLog
import com.vc.launcher.diagnostics.LauncherBootstrapStage
import com.vc.launcher.diagnostics.LauncherBootstrapStageLog

/**
 * Launcher-side diagnostics for Windows bootstrap.
 */
internal object WindowsLauncherBootstrapLog {
    fun log(message: String) {
        JvmLauncherUserDiagnosticLog.appendBootstrap("[WindowsBootstrap] $message")
    }

    fun logStageEnter(stage: LauncherBootstrapStage, detail: String = "") {
        log(LauncherBootstrapStageLog.enter(stage, detail))
    }

    fun logStageExit(stage: LauncherBootstrapStage, detail: String = "") {
        log(LauncherBootstrapStageLog.exit(stage, detail))
    }
}
