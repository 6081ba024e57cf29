package com.vc.launcher.diagnostics

/**
 * Steps of the launcher bootstrap that are logged on entry and exit.
 */
enum class LauncherBootstrapStage {
    ElevationProbe,
    SchTasksValidate,
    HkcuRepair,
    JnaWarmUp,
    UacElevation,
}
