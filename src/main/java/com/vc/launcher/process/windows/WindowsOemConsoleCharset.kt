package com.vc.launcher.process.windows

import com.sun.jna.Library
import com.sun.jna.Native

import java.nio.charset.Charset
import java.nio.charset.StandardCharsets

/**
 * Charset of the console's OEM code page, which Windows console tools such as reg.exe write.
 */
object WindowsOemConsoleCharset {
    private const val UTF_8_CODE_PAGE = 65001

    /** jna-platform's Kernel32 does not map GetOEMCP. */
    private interface OemCodePageKernel32 : Library {
        fun GetOEMCP(): Int
    }

    /**
     * Null when kernel32 cannot be loaded (any host but Windows) or the code page has no Java
     * charset.
     */
    fun resolveOemCharsetOrNull(): Charset? =
        runCatching {
            val codePage = Native.load("kernel32", OemCodePageKernel32::class.java).GetOEMCP()
            if (codePage == UTF_8_CODE_PAGE) StandardCharsets.UTF_8 else Charset.forName("cp$codePage")
        }.getOrNull()
}
