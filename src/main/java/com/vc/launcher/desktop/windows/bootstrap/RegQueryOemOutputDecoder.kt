/*
 * Decodes reg query stdout bytes with the OEM console charset, or with the JVM default charset
 * when none resolves.
 */
package com.vc.launcher.desktop.windows.bootstrap

import com.vc.launcher.process.windows.WindowsOemConsoleCharset

import java.nio.charset.Charset

internal fun decodeRegQueryOemOutput(
    rawStdout: ByteArray,
    resolveOemCharset: () -> Charset? = WindowsOemConsoleCharset::resolveOemCharsetOrNull,
): String {
    val oemCharset = resolveOemCharset() ?: Charset.defaultCharset()
    return rawStdout.toString(oemCharset)
}
