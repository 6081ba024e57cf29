package com.vc.launcher.jvm

/**
 * Operating system family of the running JVM, read from the `os.name` system property.
 */
enum class JvmOsPlatform {
    Windows,
    Other,
    ;

    companion object {
        fun current(): JvmOsPlatform =
            if (System.getProperty("os.name").orEmpty().startsWith("Windows", ignoreCase = true)) Windows else Other
    }
}

fun JvmOsPlatform.isWindows(): Boolean = this == JvmOsPlatform.Windows
