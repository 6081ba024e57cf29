/*
 * Declares one lookup that returns a path string, or null when it cannot resolve one.
 */
package com.vc.launcher.desktop.windows.bootstrap

interface WindowsRegExePathResolver {
    fun resolveOrNull(): String?
}
