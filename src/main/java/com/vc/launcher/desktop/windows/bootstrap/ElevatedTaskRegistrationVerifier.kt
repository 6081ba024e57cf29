/*
 * Checks, without changing anything, whether exported scheduled-task XML describes the launcher's
 * elevated autostart task. The command path is read with a hardened DOM parse and compared to a
 * canonical path key. The remaining checks (enabled, run level, trigger) are plain substring tests
 * on a normalized lowercase copy of the XML. isProvisionedElevatedAutostartTask runs the path
 * check first and then the others in order, returning false at the first one that fails.
 */
package com.vc.launcher.desktop.windows.bootstrap

import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory

import org.xml.sax.InputSource

/**
 * Read-only verification of a registered elevated autostart task (schtasks XML export).
 */
object ElevatedTaskRegistrationVerifier {
    /**
     * Canonicalizes the raw command path with WindowsLauncherBootstrapPaths and requires exact
     * equality, so the caller must pass a key produced by the same canonicalization.
     */
    fun commandPathMatchesCanonicalKey(
        commandPath: String,
        canonicalPathKey: String,
    ): Boolean = WindowsLauncherBootstrapPaths.canonicalPathKeyFromString(commandPath) == canonicalPathKey

    fun scheduledTaskCommandPathMatchesInstalled(
        taskXml: String,
        canonicalPathKey: String,
    ): Boolean {
        val commandPath = parseScheduledTaskCommandPath(taskXml) ?: return false
        return commandPathMatchesCanonicalKey(commandPath, canonicalPathKey)
    }

    fun isProvisionedElevatedAutostartTask(
        taskXml: String,
        canonicalPathKey: String,
    ): Boolean {
        val commandPath = parseScheduledTaskCommandPath(taskXml) ?: return false
        if (!commandPathMatchesCanonicalKey(commandPath, canonicalPathKey)) {
            return false
        }

        // Backslashes become forward slashes and case is folded, so
        // <RunLevel>HighestAvailable</RunLevel> is matched as the substring highestavailable.
        val normalizedXml = normalizeTaskXml(taskXml)
        // Only an explicit <Enabled>false</Enabled> rejects; XML with no Enabled element passes
        // this check.
        if (isTaskExplicitlyDisabled(normalizedXml)) {
            return false
        }
        if (!hasElevatedRunLevel(normalizedXml)) {
            return false
        }
        if (!hasAnyTrigger(normalizedXml)) {
            return false
        }
        return true
    }

    internal fun parseScheduledTaskCommandPath(taskXml: String): String? {
        if (taskXml.isBlank()) {
            return null
        }

        return try {
            val factory = DocumentBuilderFactory.newInstance()
            // A DOCTYPE declaration makes the parse throw, and the catch below turns that into
            // null.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
            // Namespace-unaware parsing lets getElementsByTagName match the literal Command tag
            // regardless of any namespace declaration.
            factory.isNamespaceAware = false
            val document = factory.newDocumentBuilder().parse(InputSource(taskXml.reader()))
            val commandNodes = document.getElementsByTagName("Command")
            if (commandNodes.length == 0) {
                return null
            }

            // Only the first Command element in document order is used, and whitespace-only text
            // yields null.
            commandNodes.item(0).textContent?.trim()?.takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            null
        }
    }

    private fun normalizeTaskXml(taskXml: String): String = taskXml.replace('\\', '/').lowercase()

    private fun isTaskExplicitlyDisabled(normalizedXml: String): Boolean = normalizedXml.contains("<enabled>false</enabled>")

    private fun hasElevatedRunLevel(normalizedXml: String): Boolean {
        if (!normalizedXml.contains("runlevel")) {
            return false
        }
        return normalizedXml.contains("highestavailable") ||
            normalizedXml.contains("<runlevel>highest</runlevel>") ||
            normalizedXml.contains(">highest</runlevel>")
    }

    private fun hasAnyTrigger(normalizedXml: String): Boolean {
        val markers =
            listOf(
                "logontrigger",
                "boottrigger",
                "calendartrigger",
                "timetrigger",
                "sessionstatechangetrigger",
                "registrationtrigger",
                "eventtrigger",
                "idletrigger",
                "dailytrigger",
                "weeklytrigger",
                "monthlytrigger",
                "monthlydowtrigger",
            )
        // A single marker found anywhere in the lowercased XML is enough, since this is a
        // substring test rather than an element lookup.
        return markers.any { normalizedXml.contains(it) }
    }
}
