/*
 * Drives the launcher's elevated logon autostart through Windows tools. schtasks.exe queries, runs
 * and deletes the scheduled task, while Windows PowerShell registers it and clears the per-user
 * Run registry values. Each method first resolves the path of its tool. If that lookup fails, it
 * returns exit code 2 with a fixed message and starts nothing. Every process goes through the
 * injected runner, so each outcome comes back as a WindowsProcessRunResult.
 */
package com.vc.launcher.desktop.windows.bootstrap

internal class DefaultWindowsLauncherScheduledTaskGateway(
    private val processRunner: WindowsProcessRunner
) : WindowsLauncherScheduledTaskGateway {
    /**
     * Asks schtasks for the task definition as XML, using the runner's schtasks-specific query
     * call instead of run.
     */
    override fun queryElevatedAutostartTaskXml(): WindowsProcessRunResult {
        val schtasksExe =
            WindowsLauncherBootstrapSystemPaths.resolveSchTasksExecutablePathOrNull()
                ?: return systemDirectoryUnavailableResult()
        return processRunner.runSchTasksQueryCapturingUnicodeXml(
            listOf(schtasksExe, "/Query", "/TN", ELEVATED_TASK_NAME_PATH, "/XML")
        )
    }

    override fun runElevatedAutostartTask(): WindowsProcessRunResult {
        val schtasksExe =
            WindowsLauncherBootstrapSystemPaths.resolveSchTasksExecutablePathOrNull()
                ?: return systemDirectoryUnavailableResult()
        return processRunner.run(
            listOf(schtasksExe, "/Run", "/TN", ELEVATED_TASK_NAME_PATH)
        )
    }

    override fun registerElevatedLogonLauncherTask(
        executableAbsolutePath: String,
        workingDirectory: String
    ): WindowsProcessRunResult {
        val powershell =
            WindowsLauncherBootstrapSystemPaths.resolveWindowsPowerShellExecutablePathOrNull()
                ?: return systemDirectoryUnavailableResult()
        // The script reads the executable and working directory from process environment variables
        // instead of having them spliced into its text, so quotes or spaces in the paths cannot
        // change the script. A blank executable makes it exit with 2. The task runs under the
        // current user's SID at logon with the highest run level and no execution time limit. It
        // also ignores a new start while an instance is already running.
        val command =
            "\$exe = [Environment]::GetEnvironmentVariable('$VC_LAUNCHER_EXE_PATH_ENV','Process'); " +
                "\$dir = [Environment]::GetEnvironmentVariable('$VC_LAUNCHER_WORKING_DIRECTORY_ENV','Process'); " +
                "if ([string]::IsNullOrWhiteSpace(\$exe)) { exit 2 }; " +
                "\$sid = [Security.Principal.WindowsIdentity]::GetCurrent().User.Value; " +
                "\$action = New-ScheduledTaskAction -Execute \$exe -WorkingDirectory \$dir; " +
                "\$principal = New-ScheduledTaskPrincipal -UserId \$sid -LogonType Interactive -RunLevel Highest; " +
                "\$trigger = New-ScheduledTaskTrigger -AtLogOn -User \$sid; " +
                "\$settings = New-ScheduledTaskSettingsSet -AllowStartIfOnBatteries -DontStopIfGoingOnBatteries " +
                "-ExecutionTimeLimit ([TimeSpan]::Zero) -MultipleInstances IgnoreNew -StartWhenAvailable; " +
                "Register-ScheduledTask -TaskName 'VcLauncherElevatedAutostart' -Action \$action -Principal \$principal " +
                "-Trigger \$trigger -Settings \$settings -Force | Out-Null"
        // The two variables become the child's environment, which is where the script reads them.
        return processRunner.run(
            WindowsLauncherPowerShellCommands.buildCommandArguments(powershell, command),
            mapOf(
                VC_LAUNCHER_EXE_PATH_ENV to executableAbsolutePath,
                VC_LAUNCHER_WORKING_DIRECTORY_ENV to workingDirectory
            )
        )
    }

    override fun deleteElevatedAutostartTask(): WindowsProcessRunResult {
        val schtasksExe =
            WindowsLauncherBootstrapSystemPaths.resolveSchTasksExecutablePathOrNull()
                ?: return systemDirectoryUnavailableResult()
        // /F deletes without a confirmation prompt.
        return processRunner.run(
            listOf(schtasksExe, "/Delete", "/TN", ELEVATED_TASK_NAME_PATH, "/F")
        )
    }

    override fun deleteHkcuRunEntry(): WindowsProcessRunResult {
        val powershell =
            WindowsLauncherBootstrapSystemPaths.resolveWindowsPowerShellExecutablePathOrNull()
                ?: return systemDirectoryUnavailableResult()
        // Removes the 'VcLauncher' value from both the Run key and its StartupApproved
        // counterpart. SilentlyContinue keeps an absent value from raising an error.
        val psCommand = "Remove-ItemProperty -LiteralPath 'HKCU:\\Software\\Microsoft\\Windows\\CurrentVersion\\Run' " +
            "-Name 'VcLauncher' -ErrorAction SilentlyContinue; " +
            "Remove-ItemProperty -LiteralPath 'HKCU:\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\StartupApproved\\Run' " +
            "-Name 'VcLauncher' -ErrorAction SilentlyContinue"
        return processRunner.run(
            WindowsLauncherPowerShellCommands.buildCommandArguments(powershell, psCommand)
        )
    }

    private fun systemDirectoryUnavailableResult(): WindowsProcessRunResult =
        WindowsProcessRunResult(
            exitCode = SYSTEM_DIRECTORY_UNAVAILABLE_EXIT_CODE,
            output = "Windows system directory is unavailable"
        )

    private companion object {
        const val SYSTEM_DIRECTORY_UNAVAILABLE_EXIT_CODE = 2
        // Root-folder path of the task. It must name the same task as the literal
        // 'VcLauncherElevatedAutostart' in the registration script, or query, run and delete would
        // miss the registered task.
        const val ELEVATED_TASK_NAME_PATH = "\\VcLauncherElevatedAutostart"
        const val VC_LAUNCHER_EXE_PATH_ENV = "VC_LAUNCHER_EXE_PATH"
        const val VC_LAUNCHER_WORKING_DIRECTORY_ENV = "VC_LAUNCHER_WORKING_DIRECTORY"
    }
}
