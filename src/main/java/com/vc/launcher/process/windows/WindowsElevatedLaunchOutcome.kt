package com.vc.launcher.process.windows

/**
 * Result of asking Windows to start a process elevated.
 */
sealed interface WindowsElevatedLaunchOutcome {
    data object Launched : WindowsElevatedLaunchOutcome

    /** The user declined the UAC prompt. */
    data object UserCancelled : WindowsElevatedLaunchOutcome

    data object Failed : WindowsElevatedLaunchOutcome
}
