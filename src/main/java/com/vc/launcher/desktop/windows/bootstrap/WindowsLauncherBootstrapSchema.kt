/*
 * Reads and writes the bootstrap schema version as a REG_DWORD under the launcher's user registry
 * key through reg.exe. A read gives null when reg.exe can't be resolved, when the query isn't
 * successful (as when the value doesn't exist) or when the output doesn't parse. A write gives
 * false in the first two cases.
 */
package com.vc.launcher.desktop.windows.bootstrap

object WindowsLauncherBootstrapSchema {
    fun readStoredVersionOrNull(
        processRunner: WindowsProcessRunner,
        regExePathResolver: WindowsRegExePathResolver = DefaultWindowsRegExePathResolver,
    ): Int? {
        val args =
            WindowsLauncherBootstrapSystemPaths.regArgumentsOrNull(
                listOf("query", "HKCU\\Software\\VcLauncher", "/v", "AutostartBootstrapSchemaVersion"),
                regExePathResolver,
            ) ?: return null
        val queryResult = processRunner.run(args)
        if (!queryResult.isSuccess) return null
        return RegQueryOutputParser.parseRegDwordValue(queryResult.output, "AutostartBootstrapSchemaVersion")
    }

    fun writeVersion(
        processRunner: WindowsProcessRunner,
        version: Int,
        regExePathResolver: WindowsRegExePathResolver = DefaultWindowsRegExePathResolver,
    ): Boolean {
        val args =
            WindowsLauncherBootstrapSystemPaths.regArgumentsOrNull(
                listOf(
                    "add",
                    "HKCU\\Software\\VcLauncher",
                    "/v",
                    "AutostartBootstrapSchemaVersion",
                    "/t",
                    "REG_DWORD",
                    "/d",
                    version.toString(),
                    "/f",
                ),
                regExePathResolver,
            ) ?: return false
        return processRunner.run(args).isSuccess
    }
}
