package com.vc.launcher.desktop.windows.bootstrap

import com.vc.launcher.process.windows.WindowsElevatedLaunchOutcome
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.test.assertFailsWith

/**
 * The bootstrap flow on the real process runner and gateway, against the stubs/windows stand-in
 * that the pom sets as SystemRoot for the test JVM. Only the host's answers (platform, elevation,
 * ShellExecute) and the process exit are replaced.
 */
internal object WindowsStandIn {
    val stateDirectory: Path = Paths.get(System.getenv("VC_WINDOWS_STUB_STATE"))
    val gateway = DefaultWindowsLauncherScheduledTaskGateway(DefaultWindowsProcessRunner)

    class ExitRequested(val exitCode: Int) : RuntimeException()

    /** Clears the stand-in's state and writes a launcher that records each start in `started` beside it. */
    fun freshLauncher(directory: Path): Path {
        stateDirectory.toFile().deleteRecursively()
        val executable = directory.resolve("VcLauncher.exe")
        Files.writeString(executable, "#!/bin/sh\necho \"elevated=\$VC_WINDOWS_STUB_ELEVATED\" >> started\n")
        executable.toFile().setExecutable(true)
        return executable.toRealPath()
    }

    fun flow(
        executable: Path,
        elevated: Boolean,
        shellExecuteOutcome: WindowsElevatedLaunchOutcome = WindowsElevatedLaunchOutcome.Launched,
    ) = WindowsLauncherAutostartFlow(
        processRunner = DefaultWindowsProcessRunner,
        scheduledTaskGateway = gateway,
        runAsElevationExecutor = { _, _, _ -> shellExecuteOutcome },
        processElevationProbe = { elevated },
        exitProcessAction = { exitCode -> throw ExitRequested(exitCode) },
        isWindowsPlatform = { true },
        resolveNormalizedLauncherExecutable = { executable },
    )

    fun exitCodeOf(flow: WindowsLauncherAutostartFlow): Int =
        assertFailsWith<ExitRequested> { flow.configureBeforeUi() }.exitCode

    fun storedExePath(): Path? = WindowsLauncherBootstrapMarker.readStoredExePathOrNull(DefaultWindowsProcessRunner)

    fun storedSchema(): Int? = WindowsLauncherBootstrapSchema.readStoredVersionOrNull(DefaultWindowsProcessRunner)

    fun taskVerifiedFor(executable: Path): Boolean {
        val query = gateway.queryElevatedAutostartTaskXml()
        return query.isSuccess && ElevatedTaskRegistrationVerifier.isProvisionedElevatedAutostartTask(
            query.output,
            WindowsLauncherBootstrapPaths.canonicalPathKey(executable),
        )
    }
}
