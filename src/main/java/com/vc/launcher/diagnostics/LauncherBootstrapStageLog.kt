package com.vc.launcher.diagnostics

/**
 * Wording of the stage lines in the bootstrap log. A non-empty detail is appended after a space.
 */
object LauncherBootstrapStageLog {
    fun enter(stage: LauncherBootstrapStage, detail: String): String = line("enter", stage, detail)

    fun exit(stage: LauncherBootstrapStage, detail: String): String = line("exit", stage, detail)

    private fun line(event: String, stage: LauncherBootstrapStage, detail: String): String =
        if (detail.isEmpty()) "stage=$stage $event" else "stage=$stage $event $detail"
}
