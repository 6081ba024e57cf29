/*
 * Covers the order in which schtasks XML output is decoded and how reg query output is decoded
 * with the OEM code page. The OEM charset is passed as a function, so each case can supply IBM850
 * or none.
 */
package com.vc.launcher.desktop.windows.bootstrap

import java.nio.charset.Charset
import kotlin.test.Test
import kotlin.test.assertEquals

class SchTasksXmlOutputDecoderTest {
    /**
     * The é is encoded differently in every charset used here, so a wrong decoding choice shows up
     * as a mismatch.
     */
    private val text = "<Task>é</Task>"
    private val oem = Charset.forName("IBM850")

    private fun bytes(vararg prefix: Int, charset: Charset) =
        prefix.map(Int::toByte).toByteArray() + text.toByteArray(charset)

    @Test
    fun `schtasks output is decoded by BOM, then UTF-16LE XML, strict UTF-8, the OEM code page, lenient UTF-8`() {
        val noOem = { null }
        assertEquals(text, decodeSchTasksXmlOutput(bytes(0xFF, 0xFE, charset = Charsets.UTF_16LE), noOem))
        assertEquals(text, decodeSchTasksXmlOutput(bytes(0xFE, 0xFF, charset = Charsets.UTF_16BE), noOem))
        assertEquals(text, decodeSchTasksXmlOutput(bytes(0xEF, 0xBB, 0xBF, charset = Charsets.UTF_8), noOem))
        // Without a BOM, bytes recognised as UTF-16LE XML are decoded that way before any UTF-8
        // attempt.
        assertEquals(text, decodeSchTasksXmlOutput(bytes(charset = Charsets.UTF_16LE), noOem))
        // Valid UTF-8 is chosen even when an OEM charset resolves.
        assertEquals(text, decodeSchTasksXmlOutput(bytes(charset = Charsets.UTF_8)) { oem })
        // The IBM850 byte for é is not valid UTF-8, so strict UTF-8 fails and the OEM charset
        // decodes it.
        assertEquals(text, decodeSchTasksXmlOutput(bytes(charset = oem)) { oem })
        // With no OEM charset, the last step, lenient UTF-8, replaces the invalid byte with
        // U+FFFD.
        assertEquals("<Task>\uFFFD</Task>", decodeSchTasksXmlOutput(bytes(charset = oem), noOem))
    }

    @Test
    fun `reg query output is decoded with the OEM code page when it resolves`() {
        assertEquals(text, decodeRegQueryOemOutput(text.toByteArray(oem)) { oem })
        // When no OEM charset resolves, text written in the JVM's default charset still decodes
        // back unchanged.
        assertEquals(text, decodeRegQueryOemOutput(text.toByteArray(Charset.defaultCharset())) { null })
    }
}
