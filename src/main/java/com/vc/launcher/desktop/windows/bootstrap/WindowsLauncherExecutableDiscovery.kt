package com.vc.launcher.desktop.windows.bootstrap

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

internal object WindowsLauncherExecutableDiscovery {
    /**
     * One possible filesystem location of `VcLauncher.exe`, tagged with the logical source that produced it so candidates can be ranked by trust.
     */
    data class RankedCandidate(
        val path: Path,
        val source: DiscoverySource,
    )

    /**
     * Ordered from most authoritative (how the OS actually started this process) down to least authoritative (best-effort heuristics). Among the
     * candidates that are an existing, matching `VcLauncher.exe` file, the one with the lowest ordinal wins.
     */
    enum class DiscoverySource {
        PROCESS_INVOCATION,
        JPACKAGE_APP_PATH,
        JAVA_HOME_INSTALL_ROOT,
        PROTECTION_DOMAIN,
        USER_DIR_WALK,
        TYPICAL_INSTALL_DIRS,
        PER_USER_PROGRAMS,
        ADD_REMOVE_PROGRAMS,
    }

    /**
     * Collects every plausible source, ranks them explicitly, returns the highest-ranked live match, or null when no source resolves.
     */
    fun resolveOrNull(processRunner: WindowsProcessRunner): Path? =
        pickBestMatchingLauncherPath(collectAllDiscoveryCandidates(processRunner))

    private fun collectAllDiscoveryCandidates(processRunner: WindowsProcessRunner): List<RankedCandidate> {
        val candidates = mutableListOf<RankedCandidate>()
        collectFromProcessInvocation(candidates)
        collectFromJpackageAppPathProperty(candidates)
        collectFromJavaHomeInstallRoot(candidates)
        collectFromProtectionDomainResourceRoot(candidates)
        collectFromUserDirectoryWalk(candidates)
        collectTypicalInstallDirectories(candidates)
        collectPerUserProgramsLayout(candidates)
        collectFromAddRemoveProgramsRegistry(
            out = candidates,
            processRunner = processRunner,
        )
        return candidates
    }

    /**
     * Picks the highest-authority existing `VcLauncher.exe` candidate and normalizes it; every decision is logged so operators can trace which source
     * was actually used.
     */
    private fun pickBestMatchingLauncherPath(candidates: Iterable<RankedCandidate>): Path? {
        val matchingCandidates = candidates.filter { isLauncherExecutableFile(it.path) }
        if (matchingCandidates.isEmpty()) {
            WindowsLauncherBootstrapLog.log(
                "executableDiscovery no matching launcher exe among ${candidates.count()} ranked candidates",
            )
            return null
        }

        val bestCandidate = matchingCandidates.minBy { it.source.ordinal }
        val normalized = WindowsLauncherBootstrapPaths.normalizeExecutable(bestCandidate.path)
        WindowsLauncherBootstrapLog.log(
            "executableDiscovery resolved=$normalized source=${bestCandidate.source}",
        )

        return normalized
    }

    /** Test-only hook that exposes the ranking + contract filter without requiring a real OS registry sweep. */
    internal fun pickBestMatchingLauncherPathForTest(candidates: Iterable<RankedCandidate>): Path? =
        pickBestMatchingLauncherPath(candidates)

    /**
     * Reads both JVM-level sources: - `ProcessHandle.current().info().command()` mirrors what actually started the JVM. - the `sun.java.command`
     * system property.
     */
    private fun collectFromProcessInvocation(out: MutableList<RankedCandidate>) {
        val commandCandidates = mutableListOf<String>()
        ProcessHandle.current().info().command().ifPresent { commandCandidates.add(it.trim()) }
        System
            .getProperty(SUN_JAVA_COMMAND_PROPERTY)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { commandCandidates.add(it.removeSurrounding("\"")) }

        commandCandidates.forEach { rawCommand ->
            val commandPath = runCatching { Paths.get(rawCommand) }.getOrNull() ?: return@forEach
            out.add(RankedCandidate(commandPath, DiscoverySource.PROCESS_INVOCATION))
        }
    }

    /**
     * jpackage writes the absolute path of the running launcher EXE (or adjacent executable metadata) into `jpackage.app-path` on some app-image / exe
     * bundle configurations. When set, it is far more authoritative than any heuristic walk — no parent scanning needed.
     */
    private fun collectFromJpackageAppPathProperty(out: MutableList<RankedCandidate>) {
        val raw = System.getProperty(JPACKAGE_APP_PATH_PROPERTY)?.trim().orEmpty()
        if (raw.isEmpty()) return

        out.add(RankedCandidate(Paths.get(raw), DiscoverySource.JPACKAGE_APP_PATH))
    }

    /**
     * `java.home` on a jpackage **app-image** install points at `<install-root>/runtime`, and the launcher executable is adjacent to that directory.
     */
    private fun collectFromJavaHomeInstallRoot(out: MutableList<RankedCandidate>) {
        val javaHomeRaw = System.getProperty(JAVA_HOME_PROPERTY)?.trim().orEmpty()
        if (javaHomeRaw.isEmpty()) return

        val javaHomePath = Paths.get(javaHomeRaw).normalize()
        val isRuntimeLeaf =
            javaHomePath.fileName
                .toString()
                .equals(RUNTIME_DIRECTORY_NAME, ignoreCase = true)
        if (!isRuntimeLeaf) return

        val installRoot = javaHomePath.parent ?: return
        val exeName = "VcLauncher.exe"
        out.add(RankedCandidate(installRoot.resolve(exeName), DiscoverySource.JAVA_HOME_INSTALL_ROOT))
    }

    /** Walks up from the code source location of this class, proposing the launcher exe in each ancestor directory. */
    private fun collectFromProtectionDomainResourceRoot(out: MutableList<RankedCandidate>) {
        val location =
            runCatching {
                WindowsLauncherExecutableDiscovery::class.java.protectionDomain
                    .codeSource
                    ?.location
            }.getOrNull() ?: return
        if (!location.protocol.equals("file", ignoreCase = true)) {
            return
        }

        val rootPath = runCatching { Paths.get(location.toURI()) }.getOrNull() ?: return
        val exeName = "VcLauncher.exe"
        var current =
            if (Files.isRegularFile(rootPath)) {
                rootPath.parent
            } else {
                rootPath
            }
        var depth = 0
        while (current != null && depth < MAX_CODE_SOURCE_PARENT_DEPTH) {
            out.add(RankedCandidate(current.resolve(exeName), DiscoverySource.PROTECTION_DOMAIN))
            current = current.parent
            depth++
        }
    }

    private fun collectFromUserDirectoryWalk(out: MutableList<RankedCandidate>) {
        val exeName = "VcLauncher.exe"
        val userDirCandidate = Paths.get(System.getProperty(USER_DIR_PROPERTY)).resolve(exeName)
        out.add(RankedCandidate(userDirCandidate, DiscoverySource.USER_DIR_WALK))

        var walkDir = userDirCandidate.parent
        repeat(WALK_PARENT_DEPTH) {
            if (walkDir == null) return@repeat
            out.add(RankedCandidate(walkDir.resolve(exeName), DiscoverySource.USER_DIR_WALK))
            walkDir = walkDir!!.parent
        }
    }

    /**
     * Installer-style trees when the JVM does not live under an obvious launcher folder (e.g. repair runs with cwd elsewhere).
     */
    private fun collectTypicalInstallDirectories(out: MutableList<RankedCandidate>) {
        val installSeg = "VcLauncher"
        val roots =
            listOfNotNull(
                System.getenv("ProgramW6432"),
                System.getenv("ProgramFiles"),
                System.getenv("ProgramFiles(x86)"),
                System.getenv("LocalAppData"),
            ).filter(String::isNotBlank).distinct()
        val relativeLayouts =
            listOf(
                arrayOf(installSeg),
                arrayOf(installSeg, "app"),
            )
        roots.forEach { root ->
            relativeLayouts.forEach { segments ->
                val path =
                    segments
                        .fold(Paths.get(root)) { p, segment -> p.resolve(segment) }
                out.add(
                    RankedCandidate(
                        path.resolve("VcLauncher.exe"),
                        DiscoverySource.TYPICAL_INSTALL_DIRS,
                    ),
                )
            }
        }
    }

    /** Default per-user layouts under `%LocalAppData%`. */
    private fun collectPerUserProgramsLayout(out: MutableList<RankedCandidate>) {
        val localAppData = System.getenv("LocalAppData")?.trim().orEmpty()
        if (localAppData.isEmpty()) return

        val base = Paths.get(localAppData)
        val installSeg = "VcLauncher"
        val exeName = "VcLauncher.exe"
        out.add(
            RankedCandidate(
                base
                    .resolve(PROGRAMS_DIRECTORY_SEGMENT)
                    .resolve(installSeg)
                    .resolve(exeName),
                DiscoverySource.PER_USER_PROGRAMS,
            ),
        )
        out.add(
            RankedCandidate(
                base
                    .resolve(installSeg)
                    .resolve(exeName),
                DiscoverySource.PER_USER_PROGRAMS,
            ),
        )
    }

    private fun collectFromAddRemoveProgramsRegistry(
        out: MutableList<RankedCandidate>,
        processRunner: WindowsProcessRunner,
    ) {
        val powershellPath = WindowsLauncherBootstrapSystemPaths.resolveWindowsPowerShellExecutablePathOrNull() ?: return
        val scanArguments =
            WindowsLauncherPowerShellCommands.buildCommandArguments(
                powershellExecutablePath = powershellPath,
                powerShellCommand = buildUninstallRegistryScanScript(),
                forRead = true,
            )
        val result = processRunner.runWithCapturedOutputCharset(arguments = scanArguments, outputCharset = StandardCharsets.UTF_8)
        if (!result.isSuccess) return

        appendExecutablePathsFromUninstallScriptOutput(
            out = out,
            scriptStdout = result.output,
        )
    }

    private fun buildUninstallRegistryScanScript(): String {
        val exeName = "VcLauncher.exe"
        val displaySubstr = "VcLauncher"
        val displaySubstrAlt = "VC POS"

        return """
            ${'$'}exeName = '$exeName'
            ${'$'}roots = @(
              'HKLM:\SOFTWARE\Microsoft\Windows\CurrentVersion\Uninstall\*',
              'HKLM:\SOFTWARE\WOW6432Node\Microsoft\Windows\CurrentVersion\Uninstall\*',
              'HKCU:\SOFTWARE\Microsoft\Windows\CurrentVersion\Uninstall\*'
            )
            foreach (${'$'}pattern in ${'$'}roots) {
              Get-ItemProperty ${'$'}pattern -ErrorAction SilentlyContinue | Where-Object {
                (${'$'}_.DisplayName -like '*$displaySubstr*') -or (${'$'}_.DisplayName -like '*$displaySubstrAlt*')
              } | ForEach-Object {
                if (${'$'}_.InstallLocation) {
                  ${'$'}il = ${'$'}_.InstallLocation.Trim().TrimEnd('\','/')
                  Write-Output ((Join-Path ${'$'}il ${'$'}exeName))
                }
                if (${'$'}_.DisplayIcon) {
                  ${'$'}ico = (${'$'}_.DisplayIcon -split ',')[0].Trim().Trim('"')
                  if (${'$'}ico -like '*.exe') { Write-Output ${'$'}ico }
                }
              }
            }
            """.trimIndent()
    }

    internal fun appendExecutablePathsFromUninstallScriptOutput(
        out: MutableList<RankedCandidate>,
        scriptStdout: String,
    ) {
        scriptStdout
            .lineSequence()
            .forEach { line ->
                val trimmed =
                    line
                        .trim()
                        .trim('"')
                if (trimmed.isEmpty()) return@forEach
                if (!trimmed.endsWith(".exe", ignoreCase = true)) return@forEach

                out.add(
                    RankedCandidate(
                        Paths.get(trimmed),
                        DiscoverySource.ADD_REMOVE_PROGRAMS,
                    ),
                )
            }
    }

    /** Enforces the discovery contract: a candidate must be the **named** launcher exe (primary guard against 3rd-party layouts) AND an actual file. */
    private fun isLauncherExecutableFile(path: Path): Boolean {
        val launcherExeName = "VcLauncher.exe"
        return path.fileName
            .toString()
            .equals(launcherExeName, ignoreCase = true) &&
            path
                .toString()
                .substringAfterLast('.')
                .equals(EXE_EXTENSION, ignoreCase = true) &&
            Files.isRegularFile(path)
    }

    private const val SUN_JAVA_COMMAND_PROPERTY = "sun.java.command"

    private const val JPACKAGE_APP_PATH_PROPERTY = "jpackage.app-path"

    private const val JAVA_HOME_PROPERTY = "java.home"

    /** Leaf directory name of `java.home` inside a jpackage app-image install. */
    private const val RUNTIME_DIRECTORY_NAME = "runtime"

    private const val USER_DIR_PROPERTY = "user.dir"

    /** How many ancestors to scan when walking backwards from `user.dir` to find the launcher exe in dev / portable layouts. */
    private const val WALK_PARENT_DEPTH = 8

    /** Extension compared against the text after the last dot of a candidate path. */
    private const val EXE_EXTENSION = "exe"

    /** How many directories to visit when walking up from the code source location. */
    private const val MAX_CODE_SOURCE_PARENT_DEPTH = 18

    /** Fixed per-user subtree segment under `%LocalAppData%` for Microsoft-style `Programs\<ProductName>\` installs. */
    private const val PROGRAMS_DIRECTORY_SEGMENT = "Programs"
}
