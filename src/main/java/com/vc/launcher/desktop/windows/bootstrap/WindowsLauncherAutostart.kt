/*
 * Builds the Windows autostart flow from its collaborators and runs its configureBeforeUi step,
 * returning the Path it yields or null. Every collaborator is a parameter with a default, so any
 * of them can be replaced. The default scheduled-task gateway is built on the same processRunner
 * passed in, so overriding processRunner alone also changes the gateway's process calls.
 */
package com.vc.launcher.desktop.windows.bootstrap

import com.vc.launcher.process.windows.JvmWindowsProcessElevationProbe
import com.vc.launcher.process.windows.JvmWindowsRunAsElevationExecutor
import com.vc.launcher.process.windows.WindowsProcessElevationProbe
import com.vc.launcher.process.windows.WindowsRunAsElevationExecutor

import java.nio.file.Path

fun configureWindowsLauncherAutostartBeforeUi(
    processRunner: WindowsProcessRunner = DefaultWindowsProcessRunner,
    scheduledTaskGateway: WindowsLauncherScheduledTaskGateway =
        DefaultWindowsLauncherScheduledTaskGateway(processRunner = processRunner),
    runAsElevationExecutor: WindowsRunAsElevationExecutor = JvmWindowsRunAsElevationExecutor,
    processElevationProbe: WindowsProcessElevationProbe = JvmWindowsProcessElevationProbe(),
    onBeforeUacElevationExit: () -> Unit = {},
): Path? =
    WindowsLauncherAutostartFlow(
        processRunner = processRunner,
        scheduledTaskGateway = scheduledTaskGateway,
        runAsElevationExecutor = runAsElevationExecutor,
        processElevationProbe = processElevationProbe,
        onBeforeUacElevationExit = onBeforeUacElevationExit,
    ).configureBeforeUi()
