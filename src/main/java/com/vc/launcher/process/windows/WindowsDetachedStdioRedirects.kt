package com.vc.launcher.process.windows

/**
 * For children whose output nobody reads: stdin comes from the null device and stdout/stderr are
 * discarded, so the child can neither wait for input nor block on a full pipe.
 */
object WindowsDetachedStdioRedirects {
    fun applyDetachedStdioRedirects(builder: ProcessBuilder) {
        builder
            .redirectInput(ProcessBuilder.Redirect.from(ProcessBuilder.Redirect.DISCARD.file()))
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
    }
}
