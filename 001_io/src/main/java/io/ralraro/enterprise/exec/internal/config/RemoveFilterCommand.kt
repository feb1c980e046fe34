/*
 * Picocli subcommand that asks RalraroConfigEditor to remove the filter from one selected target.
 * It prints any returned warning with a WARNING prefix, then prints the configuration file's
 * canonical path.
 */
package io.ralraro.enterprise.exec.internal.config

import java.io.File
import java.util.concurrent.Callable

import picocli.CommandLine

@CommandLine.Command(
    name = "remove-filter",
    description = ["Remove an OpenAPI filter from exactly one service target.", "Removal is idempotent when no filter is present. Shared components affect every reference and produce a WARNING."],
    footer = ["Examples:", "  ralraro config update remove-filter --system-under-test", "  ralraro config update remove-filter --dependency=orders"],
    mixinStandardHelpOptions = true,
)
/**
 * The factory is a constructor parameter so another editor can be supplied; by default each call
 * builds a new editor for the file.
 */
class RemoveFilterCommand(private val editorFactory: (File) -> RalraroConfigEditor = { RalraroConfigEditor(it) }) : Callable<Int> {
    @CommandLine.Spec
    private lateinit var commandSpec: CommandLine.Model.CommandSpec

    @CommandLine.Option(names = ["--config"], description = ["Configuration to update. Default: \${DEFAULT-VALUE}."], paramLabel = "< file>", defaultValue = "ralraro.yaml")
    private lateinit var config: File

    // The group is exclusive with multiplicity 1, so picocli requires exactly one target option.
    @CommandLine.ArgGroup(exclusive = true, multiplicity = "1")
    private lateinit var target: FilterTargetOptions

    override fun call(): Int = execute(commandSpec) {
        val editor = editorFactory(config)
        val warning = editor.removeFilter(target.toTarget())
        warning?.let { commandSpec.commandLine().out.println("WARNING: $it") }
        commandSpec.commandLine().out.println(config.canonicalPath)
    }
}
