/*
 * Pulls one named value out of reg query text output using line-anchored, case-insensitive
 * regexes, and returns null when the value is absent or cannot be parsed.
 */
package com.vc.launcher.desktop.windows.bootstrap

internal object RegQueryOutputParser {
    fun parseRegSzValue(
        regQueryStdout: String,
        valueName: String,
    ): String? {
        // The name is regex-escaped and the rest of the line is captured, then trimmed of
        // whitespace and surrounding quotes.
        val pattern = Regex("""(?im)^\s*${Regex.escape(valueName)}\s+REG_SZ\s+(.+)$""")
        val match = pattern.find(regQueryStdout) ?: return null
        val raw = match.groupValues[1].trim().trim('"')
        return raw.takeIf { it.isNotEmpty() }
    }

    fun parseRegDwordValue(
        regQueryStdout: String,
        valueName: String,
    ): Int? {
        val pattern =
            Regex(
                """(?im)^\s*${Regex.escape(valueName)}\s+REG_DWORD\s+(0x[0-9a-f]+|\d+)$""",
            )
        val match = pattern.find(regQueryStdout) ?: return null
        val raw = match.groupValues[1].trim()
        // Hex and decimal forms are both accepted; for example, 0x1f yields 31 and 42 yields 42.
        return if (raw.startsWith("0x", ignoreCase = true)) {
            raw.substring(2).toIntOrNull(16)
        } else {
            raw.toIntOrNull()
        }
    }
}
