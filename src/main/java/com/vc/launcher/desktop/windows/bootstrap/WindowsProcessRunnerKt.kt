/*
 * Extension helpers let any WindowsProcessRunner run with an empty environment or a chosen output
 * decoding. Only the DefaultWindowsProcessRunner object takes the charset-specific paths; other
 * runners fall back to plain run. Both top-level functions merge stderr into stdout, read output
 * on a background future and wait up to a timeout. On timeout they kill the process and return
 * exit code -2 with a message; otherwise they return the real exit code with text or decoded
 * bytes.
 */
@file:JvmName("WindowsProcessRunnerKt")

package com.vc.launcher.desktop.windows.bootstrap

import java.nio.charset.Charset
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

internal fun WindowsProcessRunner.run(arguments: List<String>): WindowsProcessRunResult =
    run(arguments, emptyMap())

internal fun WindowsProcessRunner.runWithCapturedOutputCharset(
    arguments: List<String>,
    environment: Map<String, String> = emptyMap(),
    outputCharset: Charset,
): WindowsProcessRunResult =
    if (this === DefaultWindowsProcessRunner) {
        // The identity check matches only that object, so any other runner, a test double
        // included, ignores outputCharset.
        DefaultWindowsProcessRunner.runWithOutputCharset(arguments, environment, outputCharset)
    } else {
        run(arguments, environment)
    }

internal fun WindowsProcessRunner.runSchTasksQueryCapturingUnicodeXml(
    arguments: List<String>,
    environment: Map<String, String> = emptyMap(),
): WindowsProcessRunResult =
    when {
        this === DefaultWindowsProcessRunner ->
            DefaultWindowsProcessRunner.runSchTasksQueryCapturingUnicodeXml(arguments, environment)
        else -> run(arguments, environment)
    }

internal fun WindowsProcessRunner.runRegQueryCapturingOemCodepage(
    arguments: List<String>,
    environment: Map<String, String> = emptyMap(),
): WindowsProcessRunResult =
    when {
        this === DefaultWindowsProcessRunner ->
            DefaultWindowsProcessRunner.runRegQueryCapturingOemCodepage(arguments, environment)
        else -> run(arguments, environment)
    }

internal fun runSubprocessWithTimeoutAndCapturedOutput(
    arguments: List<String>,
    environment: Map<String, String>,
    timeoutSeconds: Long,
    outputCharset: Charset = Charset.defaultCharset(),
): WindowsProcessRunResult {
    val processBuilder = ProcessBuilder(arguments)
    // Entries are added to the inherited environment and replace variables of the same name; an
    // empty map leaves it unchanged.
    for ((key, value) in environment) {
        processBuilder.environment()[key] = value
    }
    val process = processBuilder
        .redirectErrorStream(true)
        .start()
    // Read concurrently to prevent pipe-buffer deadlock while waitFor() blocks.
    val outputFuture =
        CompletableFuture.supplyAsync {
            process.inputStream.bufferedReader(outputCharset).use { reader -> reader.readText() }
        }

    val completed = process.waitFor(timeoutSeconds, TimeUnit.SECONDS)
    if (!completed) {
        process.destroyForcibly()
        // Cancelling a CompletableFuture does not interrupt its running task, so the background
        // read ends only when the killed process closes its pipe.
        outputFuture.cancel(true)
        return WindowsProcessRunResult(
            exitCode = WindowsProcessRunResult.COMMAND_TIMEOUT_EXIT_CODE,
            output = "Process timed out after ${timeoutSeconds}s",
        )
    }

    val output =
        try {
            outputFuture.get()
        } catch (e: ExecutionException) {
            // If reading failed, the exception message becomes the output, or an empty string if
            // there is none, while the exit code stays real.
            e.cause?.message.orEmpty()
        }
    return WindowsProcessRunResult(process.exitValue(), output)
}

/** Runs one subprocess and drains stdout on a background thread to avoid pipe-buffer stalls. */
internal fun runSubprocessWithTimeoutAndCapturedRawStdout(
    arguments: List<String>,
    environment: Map<String, String>,
    timeoutSeconds: Long,
    decodeRawStdout: (ByteArray) -> String = ::decodeSchTasksXmlOutput,
): WindowsProcessRunResult {
    val processBuilder = ProcessBuilder(arguments)
    for ((key, value) in environment) {
        processBuilder.environment()[key] = value
    }
    val process = processBuilder.redirectErrorStream(true).start()
    val outputFuture =
        CompletableFuture.supplyAsync {
            // Bytes are read raw so that decodeRawStdout picks the encoding; by default that is
            // decodeSchTasksXmlOutput.
            process.inputStream.use { stream -> stream.readBytes() }
        }
    if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
        process.destroyForcibly()
        outputFuture.cancel(true)
        return WindowsProcessRunResult(
            exitCode = WindowsProcessRunResult.COMMAND_TIMEOUT_EXIT_CODE,
            output = "Process timed out after ${timeoutSeconds}s",
        )
    }
    val rawStdout =
        try {
            outputFuture.get()
        } catch (e: ExecutionException) {
            (e.cause?.message.orEmpty()).toByteArray(Charsets.UTF_8)
        }
    return WindowsProcessRunResult(process.exitValue(), decodeRawStdout(rawStdout))
}
