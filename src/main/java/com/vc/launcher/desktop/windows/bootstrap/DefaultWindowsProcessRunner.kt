/*
 * Runs Windows subprocesses with a 30-second timeout and captures their output. Its three variants
 * differ in how stdout becomes text: the default charset, raw stdout for schtasks XML queries, or
 * a reg.exe-specific decoder. Every variant turns any thrown exception, such as a failure to start
 * the executable, into a result with exit code -1 and the exception message. That output is empty
 * when the message is null.
 */
package com.vc.launcher.desktop.windows.bootstrap

import java.nio.charset.Charset

object DefaultWindowsProcessRunner : WindowsProcessRunner {
    private const val DEFAULT_TIMEOUT_SECONDS = 30L
    private const val COMMAND_START_FAILED_EXIT_CODE = -1

    /**
     * Interface entry point, which decodes output with the JVM's default charset.
     */
    override fun run(
        arguments: List<String>,
        environment: Map<String, String>
    ): WindowsProcessRunResult =
        runWithOutputCharset(
            arguments = arguments,
            environment = environment,
            outputCharset = Charset.defaultCharset()
        )

    fun runWithOutputCharset(
        arguments: List<String>,
        environment: Map<String, String>,
        outputCharset: Charset
    ): WindowsProcessRunResult =
        runCatching {
            runSubprocessWithTimeoutAndCapturedOutput(
                arguments = arguments,
                environment = environment,
                timeoutSeconds = DEFAULT_TIMEOUT_SECONDS,
                outputCharset = outputCharset
            )
        }.getOrElse { error ->
            WindowsProcessRunResult(
                exitCode = COMMAND_START_FAILED_EXIT_CODE,
                output = error.message.orEmpty()
            )
        }

    fun runSchTasksQueryCapturingUnicodeXml(
        arguments: List<String>,
        environment: Map<String, String>
    ): WindowsProcessRunResult =
        runCatching {
            // Passes no decoder, unlike the reg query variant, so raw stdout handling is left to
            // the helper's default.
            runSubprocessWithTimeoutAndCapturedRawStdout(
                arguments = arguments,
                environment = environment,
                timeoutSeconds = DEFAULT_TIMEOUT_SECONDS
            )
        }.getOrElse { error ->
            WindowsProcessRunResult(
                exitCode = COMMAND_START_FAILED_EXIT_CODE,
                output = error.message.orEmpty()
            )
        }

    fun runRegQueryCapturingOemCodepage(
        arguments: List<String>,
        environment: Map<String, String>
    ): WindowsProcessRunResult =
        runCatching {
            // Supplies decodeRegQueryOemOutput to turn reg.exe's raw stdout into text.
            runSubprocessWithTimeoutAndCapturedRawStdout(
                arguments = arguments,
                environment = environment,
                timeoutSeconds = DEFAULT_TIMEOUT_SECONDS,
                decodeRawStdout = ::decodeRegQueryOemOutput
            )
        }.getOrElse { error ->
            WindowsProcessRunResult(
                exitCode = COMMAND_START_FAILED_EXIT_CODE,
                output = error.message.orEmpty()
            )
        }
}
