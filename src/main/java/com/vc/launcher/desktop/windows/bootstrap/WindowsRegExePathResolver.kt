package com.vc.launcher.desktop.windows.bootstrap

/**
 * Callers must handle a null result instead of a path.
 */
internal interface WindowsRegExePathResolver {
    fun resolveOrNull(): String?
}
