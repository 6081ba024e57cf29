/*
 * Decides, before the UI starts, whether this Windows launch shows the UI in the current process
 * or relaunches itself elevated through UAC and exits. configureBeforeUi returns null and does
 * nothing off Windows or when no launcher executable resolves. An elevated process registers the
 * elevated logon scheduled task and, if that succeeds, writes the registry marker and schema
 * version. A non-elevated process may first run a forced repair reset. It then combines the task
 * XML, the stored marker path and the stored schema into one probe, which
 * WindowsLauncherNonElevatedUiPolicy turns into a decision: refresh the registration and return,
 * or request elevation and exit.
 */
package com.vc.launcher.desktop.windows.bootstrap

import com.vc.launcher.diagnostics.LauncherBootstrapStage
import com.vc.launcher.jvm.JvmOsPlatform
import com.vc.launcher.jvm.isWindows
import com.vc.launcher.process.windows.JvmWindowsProcessElevationProbe
import com.vc.launcher.process.windows.WindowsElevatedLaunchOutcome
import com.vc.launcher.process.windows.WindowsJnaWarmUp
import com.vc.launcher.process.windows.WindowsProcessElevationProbe
import com.vc.launcher.process.windows.WindowsRunAsElevationExecutor

import java.nio.file.Path
import kotlin.system.exitProcess

/**
 * Windows-only bootstrap before Compose starts. Non-elevated interactive launches show the UI in the current
 * process without delegating to `schtasks /Run`.
 */
class WindowsLauncherAutostartFlow(
    private val processRunner: WindowsProcessRunner,
    private val scheduledTaskGateway: WindowsLauncherScheduledTaskGateway,
    private val runAsElevationExecutor: WindowsRunAsElevationExecutor,
    private val processElevationProbe: WindowsProcessElevationProbe = JvmWindowsProcessElevationProbe(),
    private val elevatedLaunchProcessRunner: WindowsProcessRunner = DiscardStreamWindowsProcessRunner,
    private val onBeforeUacElevationExit: () -> Unit = {},
    private val exitProcessAction: (Int) -> Nothing = { exitCode -> exitProcess(exitCode) },
    private val isWindowsPlatform: () -> Boolean = { JvmOsPlatform.current().isWindows() },
    private val resolveNormalizedLauncherExecutable: () -> Path? = {
        WindowsLauncherExecutableDiscovery.resolveOrNull(processRunner)?.let { rawExecutable ->
            WindowsLauncherBootstrapPaths.normalizeExecutable(rawExecutable)
        }
    },
    private val regExePathResolver: WindowsRegExePathResolver = DefaultWindowsRegExePathResolver,
) {
    // Snapshot of one probe pass: hasVerifiedElevatedTask drives the UI decision, storedSchema and
    // expectedSchema drive the later schema write, and the remaining fields exist so
    // logNonElevatedAutostartProbe can record why the decision came out as it did.
    private data class ElevatedAutostartTaskProbe(
        val taskXmlResult: WindowsProcessRunResult,
        val installedKey: String,
        val hasVerifiedElevatedTask: Boolean,
        val markerVerified: Boolean,
        val xmlVerified: Boolean,
        val taskXmlPathMismatch: Boolean,
        val taskCommandPathOrNull: String?,
        val taskCommandCanonicalKeyOrNull: String?,
        val expectedSchema: Int,
        val storedSchema: Int?,
        val schemaCurrent: Boolean,
    )

    /**
     * Runs before Compose UI starts.
     *
     * @return The launcher executable path when the UI may start in the current process, or `null` when not running
     * on Windows or the launcher executable cannot be resolved. When UAC elevation is requested, the process exits
     * instead of returning.
     */
    fun configureBeforeUi(): Path? {
        /**
         * Off Windows nothing is probed or written, and the null return tells the caller no
         * launcher path is available.
         */
        if (!isWindowsPlatform()) {
            WindowsLauncherBootstrapLog.log("skipped: not Windows")
            return null
        }

        /**
         * Discovery and normalization both happen inside the injected lambda, so a null here
         * covers both a failed lookup and a failed normalization.
         */
        val normalizedExecutable = resolveNormalizedLauncherExecutable()
        if (normalizedExecutable == null) {
            WindowsLauncherBootstrapLog.log("skipped: launcher executable not resolved")
            return null
        }

        /**
         * An elevated process never reaches the UAC branch, which keeps an elevated relaunch from
         * requesting elevation again; it returns the executable even when task registration fails.
         */
        if (processElevationProbe.isCurrentProcessElevated()) {
            WindowsLauncherBootstrapLog.logStageEnter(LauncherBootstrapStage.ElevationProbe, "elevated process")
            val result = runElevatedBootstrapBranch(normalizedExecutable)
            WindowsLauncherBootstrapLog.logStageExit(LauncherBootstrapStage.ElevationProbe)
            return result
        }

        /**
         * The reset has to run before the probe so the probe reads the state the reset leaves
         * behind; the flag is also passed to the policy.
         */
        val didForceBootstrapRepairReset = executeOptionalForceRepairReset()
        if (didForceBootstrapRepairReset) {
            WindowsLauncherBootstrapLog.log("forced bootstrap repair reset requested")
        }

        WindowsLauncherBootstrapLog.logStageEnter(LauncherBootstrapStage.SchTasksValidate)
        val taskProbe = probeElevatedAutostartTaskState(normalizedExecutable).also {
            WindowsLauncherBootstrapLog.logStageExit(
                LauncherBootstrapStage.SchTasksValidate,
                "hasVerifiedTask=${it.hasVerifiedElevatedTask}",
            )
        }

        /**
         * Only two inputs reach the policy: the combined verification result and whether a forced
         * reset just ran.
         */
        val shouldShowUiInCurrentProcess = WindowsLauncherNonElevatedUiPolicy.shouldShowUiInCurrentProcess(
            hasVerifiedElevatedTask = taskProbe.hasVerifiedElevatedTask,
            didForceBootstrapRepairReset = didForceBootstrapRepairReset,
        )
        logNonElevatedAutostartProbe(taskProbe, didForceBootstrapRepairReset, shouldShowUiInCurrentProcess)

        if (shouldShowUiInCurrentProcess) {
            WindowsLauncherBootstrapLog.logStageEnter(LauncherBootstrapStage.HkcuRepair)
            // The schema is written first because markerVerified in the probe only counts when the
            // stored schema matches. A marker written without a current schema would not verify on
            // the next launch.
            syncBootstrapRegistrationForInteractiveLaunch(
                normalizedExecutable = normalizedExecutable,
                storedSchema = taskProbe.storedSchema,
                expectedSchema = taskProbe.expectedSchema,
            )
            WindowsLauncherBootstrapLog.logStageExit(LauncherBootstrapStage.HkcuRepair)
            WindowsLauncherBootstrapLog.log(
                "non-elevated interactive launch — showing UI in current process " +
                    "(no schtasks delegation)",
            )
            return normalizedExecutable
        }

        WindowsLauncherBootstrapLog.log(
            "non-elevated — bootstrap incomplete; requesting UAC elevation",
        )
        /**
         * requestUacElevationAndExit returns Nothing, so this branch needs no return statement.
         */
        requestUacElevationAndExit(normalizedExecutable)
    }

    // A failed registration is only logged. The UI still starts in this elevated process, and
    // because the marker and schema stay unwritten, the next non-elevated launch will not see a
    // verified task through the marker.
    private fun runElevatedBootstrapBranch(normalizedExecutable: Path): Path {
        val registrationResult = configureElevatedLauncherTask(normalizedExecutable)
        if (registrationResult.isSuccess) {
            persistElevatedRegistrationSideEffects(normalizedExecutable)
        } else {
            WindowsLauncherBootstrapLog.log(
                "warning: elevated scheduled task registration failed — " +
                    "exitCode=${registrationResult.exitCode} output=${registrationResult.output}",
            )
        }

        return normalizedExecutable
    }

    private fun persistElevatedRegistrationSideEffects(normalizedExecutable: Path) {
        // Runs only after a successful registration, so the marker and schema are recorded only
        // when the task was actually created. This literal must stay equal to expectedSchema in
        // probeElevatedAutostartTaskState, otherwise the probe would never treat the schema as
        // current.
        WindowsLauncherBootstrapMarker.writeExePath(processRunner, normalizedExecutable, regExePathResolver)
        WindowsLauncherBootstrapSchema.writeVersion(
            processRunner,
            10032,
            regExePathResolver,
        )

        // Cleaning up the legacy Run entry is best-effort: a failure is logged, and registration
        // is still treated as done.
        val legacyRunResult = scheduledTaskGateway.deleteHkcuRunEntry()
        if (legacyRunResult.isSuccess) {
            WindowsLauncherBootstrapLog.log("legacy HKCU Run entry cleanup succeeded")
        } else {
            WindowsLauncherBootstrapLog.log(
                "warning: legacy HKCU Run entry cleanup failed — " +
                    "exitCode=${legacyRunResult.exitCode} output=${legacyRunResult.output}",
            )
        }
    }

    // Returns true only when a repair was requested and the reset was actually executed, so the
    // caller's flag means "state was just reset".
    private fun executeOptionalForceRepairReset(): Boolean {
        if (!isForceWindowsBootstrapRepairRequested()) {
            return false
        }
        WindowsLauncherBootstrapRepairReset.execute(scheduledTaskGateway, processRunner, regExePathResolver)
        return true
    }

    private fun probeElevatedAutostartTaskState(normalizedExecutable: Path): ElevatedAutostartTaskProbe {
        // The query result is kept even on failure. Every XML-derived field below checks isSuccess
        // before it reads output.
        val taskXmlResult = scheduledTaskGateway.queryElevatedAutostartTaskXml()
        val installedKey = WindowsLauncherBootstrapPaths.canonicalPathKey(normalizedExecutable)
        // This must match the version written in persistElevatedRegistrationSideEffects. The
        // stored value is compared against it exactly, so a stored null or any other number makes
        // schemaCurrent false.
        val expectedSchema = 10032
        val storedSchema = WindowsLauncherBootstrapSchema.readStoredVersionOrNull(processRunner, regExePathResolver)
        val schemaCurrent = storedSchema == expectedSchema
        val xmlVerified = taskXmlResult.isSuccess &&
            ElevatedTaskRegistrationVerifier.isProvisionedElevatedAutostartTask(taskXmlResult.output, installedKey)
        val storedMarkerPath = WindowsLauncherBootstrapMarker.readStoredExePathOrNull(processRunner, regExePathResolver)
        // The marker only counts under the current schema. For example, a stored schema other than
        // 10032 makes markerVerified false even when the stored path equals installedKey.
        val markerVerified = schemaCurrent &&
            WindowsLauncherBootstrapMarker.storedMarkerMatchesInstalled(installedKey, storedMarkerPath)
        val taskCommandPathOrNull = if (taskXmlResult.isSuccess) {
            ElevatedTaskRegistrationVerifier.parseScheduledTaskCommandPath(taskXmlResult.output)
        } else {
            null
        }
        // This canonical key is computed for the log line only; the mismatch test below matches
        // the raw command path against installedKey.
        val taskCommandCanonicalKeyOrNull = taskCommandPathOrNull?.let(WindowsLauncherBootstrapPaths::canonicalPathKeyFromString)
        // A mismatch requires a parsed command path. A failed query or unparseable XML yields null
        // here and therefore no mismatch.
        val taskXmlPathMismatch = taskCommandPathOrNull != null &&
            !ElevatedTaskRegistrationVerifier.commandPathMatchesCanonicalKey(taskCommandPathOrNull, installedKey)
        // The checks apply in order of precedence. Verified XML wins outright. A task pointing at
        // a different executable overrides a matching marker. Only then does the marker decide.
        // Example: the query fails, so xmlVerified is false and the mismatch is false, and the
        // result equals markerVerified.
        val hasVerifiedElevatedTask = when {
            xmlVerified -> true
            taskXmlPathMismatch -> false
            markerVerified -> true
            else -> false
        }
        return ElevatedAutostartTaskProbe(
            taskXmlResult = taskXmlResult,
            installedKey = installedKey,
            hasVerifiedElevatedTask = hasVerifiedElevatedTask,
            markerVerified = markerVerified,
            xmlVerified = xmlVerified,
            taskXmlPathMismatch = taskXmlPathMismatch,
            taskCommandPathOrNull = taskCommandPathOrNull,
            taskCommandCanonicalKeyOrNull = taskCommandCanonicalKeyOrNull,
            expectedSchema = expectedSchema,
            storedSchema = storedSchema,
            schemaCurrent = schemaCurrent,
        )
    }

    private fun syncBootstrapRegistrationForInteractiveLaunch(
        normalizedExecutable: Path,
        storedSchema: Int?,
        expectedSchema: Int,
    ) {
        // The schema is rewritten only when it differs. The marker is rewritten on every
        // interactive launch, so it follows the current executable path.
        if (storedSchema != expectedSchema) {
            WindowsLauncherBootstrapSchema.writeVersion(
                processRunner,
                expectedSchema,
                regExePathResolver,
            )
        }
        WindowsLauncherBootstrapMarker.writeExePath(processRunner, normalizedExecutable, regExePathResolver)
    }

    private fun logNonElevatedAutostartProbe(
        taskProbe: ElevatedAutostartTaskProbe,
        didForceBootstrapRepairReset: Boolean,
        shouldShowUiInCurrentProcess: Boolean,
    ) {
        // All probe inputs and the policy result go into one line, so a single log entry explains
        // a given launch decision.
        WindowsLauncherBootstrapLog.log(
            "probe hasVerifiedTask=${taskProbe.hasVerifiedElevatedTask} " +
                "markerVerified=${taskProbe.markerVerified} xmlVerified=${taskProbe.xmlVerified} " +
                "taskXmlPathMismatch=${taskProbe.taskXmlPathMismatch} " +
                "installedKey=${taskProbe.installedKey} " +
                "taskCommandKey=${taskProbe.taskCommandCanonicalKeyOrNull} " +
                "taskCommandPath=${taskProbe.taskCommandPathOrNull} " +
                "storedSchema=${taskProbe.storedSchema} expected=${taskProbe.expectedSchema} " +
                "forceRepairReset=$didForceBootstrapRepairReset " +
                "policy=$shouldShowUiInCurrentProcess",
        )
    }

    private fun requestUacElevationAndExit(launcherExecutable: Path): Nothing {
        WindowsLauncherBootstrapLog.logStageEnter(LauncherBootstrapStage.JnaWarmUp)
        // JNA is warmed up before the elevation request, which the executor may carry out through
        // native calls.
        WindowsJnaWarmUp.warmUpIfWindows()
        WindowsLauncherBootstrapLog.logStageExit(LauncherBootstrapStage.JnaWarmUp)
        WindowsLauncherBootstrapLog.logStageEnter(LauncherBootstrapStage.UacElevation)
        val elevationRequested = requestLauncherElevation(launcherExecutable)
        WindowsLauncherBootstrapLog.logStageExit(
            LauncherBootstrapStage.UacElevation,
            "elevationRequested=$elevationRequested",
        )
        WindowsLauncherBootstrapLog.log("non-elevated exiting after UAC handoff (elevationRequested=$elevationRequested)")
        // The callback runs after the elevation attempt and right before exit, whatever the
        // outcome was.
        onBeforeUacElevationExit()
        // The exit code is 0 even when elevationRequested is false, for example when the user
        // cancels the UAC prompt. The action is a constructor parameter, so callers can replace
        // the real process exit.
        exitProcessAction(0)
    }

    companion object {
        /**
         * These names are shared between the environment map passed to the PowerShell fallback and
         * the script that reads them back.
         */
        const val VC_LAUNCHER_EXE_PATH_ENV: String = "VC_LAUNCHER_EXE_PATH"

        const val VC_LAUNCHER_WORKING_DIRECTORY_ENV: String = "VC_LAUNCHER_WORKING_DIRECTORY"
    }

    /**
     * Requests `runas` from this non-elevated process via [WindowsRunAsElevationExecutor] without waiting for the
     * elevated child. A [WindowsElevatedLaunchOutcome.Failed] outcome falls back once to PowerShell `runas`.
     */
    internal fun requestLauncherElevation(launcherExecutable: Path): Boolean {
        // Both paths are made absolute because the elevated child may resolve relative paths
        // against a different current directory. The working directory is null when the executable
        // has no parent.
        val executablePath = launcherExecutable.toAbsolutePath().toString()
        val workingDirectoryOrNull = launcherExecutable.parent?.toAbsolutePath()?.toString()
        // The call does not wait for the elevated child, so Launched means the launch was handed
        // off, not that the child finished starting.
        when (
            val outcome = runAsElevationExecutor.requestElevatedLaunchWithoutAwaitingChildExit(
                executablePath = executablePath,
                argumentsOrNull = null,
                workingDirectoryOrNull = workingDirectoryOrNull,
            )
        ) {
            is WindowsElevatedLaunchOutcome.Launched -> {
                WindowsLauncherBootstrapLog.log("UAC elevation — ShellExecute outcome=Launched")
                return true
            }

            is WindowsElevatedLaunchOutcome.UserCancelled -> {
                // A cancellation is the user's choice, so it deliberately skips the fallback,
                // which would show a second UAC prompt.
                WindowsLauncherBootstrapLog.log("UAC elevation — ShellExecute outcome=UserCancelled; not retrying elevation via PowerShell")
                return false
            }

            is WindowsElevatedLaunchOutcome.Failed -> Unit
        }

        WindowsLauncherBootstrapLog.log("UAC elevation — ShellExecute outcome=Failed; trying PowerShell runas fallback")
        val powerShellSucceeded = requestLauncherElevationViaPowerShell(
            launcherExecutable = launcherExecutable,
            workingDirectory = workingDirectoryOrNull.orEmpty(),
        )
        if (powerShellSucceeded) {
            WindowsLauncherBootstrapLog.log("UAC elevation — PowerShell runas fallback succeeded")
        } else {
            WindowsLauncherBootstrapLog.log("UAC elevation — PowerShell runas fallback failed")
        }
        return powerShellSucceeded
    }

    private fun requestLauncherElevationViaPowerShell(
        launcherExecutable: Path,
        workingDirectory: String,
    ): Boolean {
        // The script takes both paths from process environment variables instead of splicing them
        // into its text, so characters in the paths are never parsed as PowerShell. The Kotlin
        // escapes produce literal dollar signs for the PowerShell variables. ErrorActionPreference
        // Stop turns an error from Process.Start into a script failure.
        val startScript = "\$ErrorActionPreference = 'Stop'; " +
            "\$psi = New-Object System.Diagnostics.ProcessStartInfo; " +
            "\$psi.FileName = [Environment]::GetEnvironmentVariable('$VC_LAUNCHER_EXE_PATH_ENV','Process'); " +
            "\$psi.WorkingDirectory = [Environment]::GetEnvironmentVariable('$VC_LAUNCHER_WORKING_DIRECTORY_ENV','Process'); " +
            "\$psi.UseShellExecute = \$true; " +
            "\$psi.Verb = 'runas'; " +
            "[void][System.Diagnostics.Process]::Start(\$psi)"

        // Without a resolvable PowerShell executable the fallback counts as failed, and nothing is
        // run.
        val powershellPath = resolveWindowsPowerShellExecutablePath() ?: return false
        // The default runner discards the output streams. Only the run result's isSuccess is used,
        // and the launched elevated process is not awaited.
        val result = elevatedLaunchProcessRunner.run(
            arguments = WindowsLauncherPowerShellCommands.buildUacElevationFallbackCommandArguments(
                powershellExecutablePath = powershellPath,
                powerShellCommand = startScript,
            ),
            environment = mapOf(
                VC_LAUNCHER_EXE_PATH_ENV to launcherExecutable.toAbsolutePath().toString(),
                VC_LAUNCHER_WORKING_DIRECTORY_ENV to workingDirectory,
            ),
        )
        return result.isSuccess
    }

    private fun resolveWindowsPowerShellExecutablePath(): String? =
        WindowsLauncherBootstrapSystemPaths.resolveWindowsPowerShellExecutablePathOrNull()

    private fun configureElevatedLauncherTask(launcherExecutable: Path): WindowsProcessRunResult {
        // An executable without a parent directory registers the task with an empty working
        // directory rather than failing.
        val workingDirectory = launcherExecutable.parent?.toAbsolutePath()?.toString().orEmpty()

        return scheduledTaskGateway.registerElevatedLogonLauncherTask(
            executableAbsolutePath = launcherExecutable.toAbsolutePath().toString(),
            workingDirectory = workingDirectory,
        )
    }
}
