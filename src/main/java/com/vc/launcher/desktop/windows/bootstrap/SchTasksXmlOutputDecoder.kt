/*
 * Turns raw schtasks /query /xml stdout into a String by trying encodings from most to least
 * certain. A byte-order mark wins and is stripped. A leading '<' followed by a zero byte is taken
 * as BOM-less UTF-16LE. Otherwise the bytes are kept as UTF-8 only if they are valid UTF-8, then
 * decoded with the OEM console charset when one resolves, and finally with lenient UTF-8.
 */
package com.vc.launcher.desktop.windows.bootstrap

import com.vc.launcher.process.windows.WindowsOemConsoleCharset

import java.nio.charset.Charset
import java.nio.charset.StandardCharsets

private val UTF_16_LE_BOM = byteArrayOf(0xFF.toByte(), 0xFE.toByte())
private val UTF_16_BE_BOM = byteArrayOf(0xFE.toByte(), 0xFF.toByte())
private val UTF_8_BOM = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())
private val XML_OPEN_ANGLE_UTF16_LE = byteArrayOf('<'.code.toByte(), 0x00.toByte())

/**
 * Decodes `schtasks /query /xml` stdout. Windows may emit UTF-16 (with or without BOM),
 * UTF-8 (with or without BOM), or the OEM console code page for legacy tools.
 */
internal fun decodeSchTasksXmlOutput(
    rawStdout: ByteArray,
    resolveOemCharset: () -> Charset? = WindowsOemConsoleCharset::resolveOemCharsetOrNull,
): String {
    if (rawStdout.isEmpty()) {
        return ""
    }

    when {
        // The BOM checks come before the BOM-less heuristic, and the offsets skip exactly the
        // mark's length, so the mark never appears in the result.
        hasUtf16LeBom(rawStdout) ->
            return String(rawStdout, UTF_16_LE_BOM.size, rawStdout.size - UTF_16_LE_BOM.size, StandardCharsets.UTF_16LE)

        hasUtf16BeBom(rawStdout) ->
            return String(rawStdout, UTF_16_BE_BOM.size, rawStdout.size - UTF_16_BE_BOM.size, StandardCharsets.UTF_16BE)

        hasUtf8Bom(rawStdout) ->
            return String(rawStdout, UTF_8_BOM.size, rawStdout.size - UTF_8_BOM.size, StandardCharsets.UTF_8)

        looksLikeUtf16LeXmlWithoutBom(rawStdout) ->
            return String(rawStdout, StandardCharsets.UTF_16LE)
    }

    // Strict UTF-8 runs before the OEM step, so output that is valid UTF-8 is never handed to the
    // OEM charset.
    decodeStrictUtf8OrNull(rawStdout)?.let { return it }

    resolveOemCharset()?.let { return String(rawStdout, it) }

    return String(rawStdout, StandardCharsets.UTF_8)
}

/**
 * Returns null instead of throwing on any malformed sequence, which moves decoding on to the OEM
 * step.
 */
private fun decodeStrictUtf8OrNull(rawStdout: ByteArray): String? =
    runCatching {
        rawStdout.decodeToString(throwOnInvalidSequence = true)
    }.getOrNull()

private fun hasUtf16LeBom(rawStdout: ByteArray): Boolean =
    rawStdout.size >= UTF_16_LE_BOM.size &&
        rawStdout[0] == UTF_16_LE_BOM[0] &&
        rawStdout[1] == UTF_16_LE_BOM[1]

private fun hasUtf16BeBom(rawStdout: ByteArray): Boolean =
    rawStdout.size >= UTF_16_BE_BOM.size &&
        rawStdout[0] == UTF_16_BE_BOM[0] &&
        rawStdout[1] == UTF_16_BE_BOM[1]

private fun hasUtf8Bom(rawStdout: ByteArray): Boolean =
    rawStdout.size >= UTF_8_BOM.size &&
        rawStdout[0] == UTF_8_BOM[0] &&
        rawStdout[1] == UTF_8_BOM[1] &&
        rawStdout[2] == UTF_8_BOM[2]

/**
 * For example, XML starting with '<' in UTF-16LE begins with the '<' byte and then a zero byte,
 * while UTF-8 XML has a non-zero second byte.
 */
private fun looksLikeUtf16LeXmlWithoutBom(rawStdout: ByteArray): Boolean =
    rawStdout.size >= XML_OPEN_ANGLE_UTF16_LE.size &&
        rawStdout[0] == XML_OPEN_ANGLE_UTF16_LE[0] &&
        rawStdout[1] == XML_OPEN_ANGLE_UTF16_LE[1]
