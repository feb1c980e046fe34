/*
 * Adds a help section that shows the usage of each enterprise handler's command line. The renderer
 * is stored under one key and called when help is printed, so the subcommand filter is applied at
 * that time.
 */
package io.ralraro.enterprise.exec.internal

import io.ralraro.enterprise.runtime.ContractPathSelector
import picocli.CommandLine

private const val helpSectionKey = "enterpriseHandlers"

internal fun CommandLine.addHelpSection(handlers: List<ContractPathSelector>): CommandLine {
    // An empty handler list leaves the help layout unchanged.
    if (handlers.isEmpty()) return this

    helpSectionMap[helpSectionKey] = CommandLine.IHelpSectionRenderer { renderSection(handlers) }
    // The section goes right before the footer heading, or last if there is none
    setHelpSectionKeys(ArrayList(helpSectionKeys).apply {
        val footer = indexOf("footerHeading")
        add(if (footer >= 0) footer else size, helpSectionKey)
    })
    return this
}

// Handlers that are already registered as subcommands are left out
private fun CommandLine.renderSection(handlers: List<ContractPathSelector>): String {
    return buildString {
        // Handler names are lowercased before being compared with the subcommand keys.
        for (handler in handlers.filter { it.commandName.lowercase() !in subcommands }) {
            appendLine()
            appendLine(handler.formatSection())
        }
    }
}

private fun ContractPathSelector.formatSection(): String = """
    |$commandName Options
    |${"-".repeat("$commandName Options".length)}
    |
    |${usageText().trimEnd()}
    |""".trimMargin()

private fun ContractPathSelector.usageText(): String {
    return commandLine.setCommandName("").usageMessage
}
