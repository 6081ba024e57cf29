/*
 * Parses reg query output shaped like the text output builds: a key line, then an indented name,
 * type and data separated by four spaces, with CRLF line ends.
 */
package com.vc.launcher.desktop.windows.bootstrap

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class RegQueryOutputParserTest {
    private fun output(name: String, type: String, data: String) =
        "\r\nHKEY_CURRENT_USER\\Software\\VcLauncher\r\n    $name    $type    $data\r\n\r\n"

    @Test
    fun `REG_SZ values are unquoted and an empty one is absent`() {
        val quoted = output("ElevatedBootstrapExePath", "REG_SZ", "\"C:\\Vc App\\VcLauncher.exe\"")
        // The name lookup ignores case, and the surrounding double quotes are stripped from the
        // data.
        assertEquals("C:\\Vc App\\VcLauncher.exe", RegQueryOutputParser.parseRegSzValue(quoted, "elevatedbootstrapexepath"))
        // Empty REG_SZ data gives null rather than an empty string.
        assertNull(RegQueryOutputParser.parseRegSzValue(output("ElevatedBootstrapExePath", "REG_SZ", ""), "ElevatedBootstrapExePath"))
    }

    @Test
    fun `REG_DWORD values are read in hex or decimal and dropped past Int`() {
        val name = "AutostartBootstrapSchemaVersion"
        // 0x2730 is 2*4096 + 7*256 + 3*16 = 10032, the same value as the decimal form below.
        assertEquals(10032, RegQueryOutputParser.parseRegDwordValue(output(name, "REG_DWORD", "0x2730"), name))
        assertEquals(10032, RegQueryOutputParser.parseRegDwordValue(output(name, "REG_DWORD", "10032"), name))
        // 0xffffffff is 4294967295, above Int.MAX_VALUE 2147483647, so the value is dropped
        // instead of wrapping to -1.
        assertNull(RegQueryOutputParser.parseRegDwordValue(output(name, "REG_DWORD", "0xffffffff"), name))
    }
}
