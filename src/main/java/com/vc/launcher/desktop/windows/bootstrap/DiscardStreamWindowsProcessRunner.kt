/*
 * Runs a Windows process without capturing its streams, waiting up to 120 seconds for it to
 * finish. The shared detached helper redirects stdio, so the result's output is empty unless the
 * process timed out or failed to start.
 */
package com.vc.launcher.desktop.windows.bootstrap

import com.vc.launcher.process.windows.WindowsDetachedStdioRedirects
import java.util.concurrent.TimeUnit

internal object DiscardStreamWindowsProcessRunner : WindowsProcessRunner {
    private const val UAC_HOST_TIMEOUT_SECONDS = 120L
    private const val COMMAND_START_FAILED_EXIT_CODE = -1

    override fun run(
        arguments: List<String>,
        environment: Map<String, String>
    ): WindowsProcessRunResult =
        runCatching {
            val builder = ProcessBuilder(arguments).apply {
                // Caller entries overwrite inherited variables of the same name.
                environment().putAll(environment)
                WindowsDetachedStdioRedirects.applyDetachedStdioRedirects(this)
            }
            val process = builder.start()
            val completed = process.waitFor(UAC_HOST_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            if (!completed) {
                // destroyForcibly does not wait for the process to end, and the timeout result is
                // returned at once.
                process.destroyForcibly()
                WindowsProcessRunResult(
                    exitCode = WindowsProcessRunResult.COMMAND_TIMEOUT_EXIT_CODE,
                    output = "Process timed out after ${UAC_HOST_TIMEOUT_SECONDS}s"
                )
            } else {
                WindowsProcessRunResult(
                    exitCode = process.exitValue(),
                    output = ""
                )
            }
        }.getOrElse { error ->
            WindowsProcessRunResult(
                exitCode = COMMAND_START_FAILED_EXIT_CODE,
                output = error.message.orEmpty()
            )
        }
}
