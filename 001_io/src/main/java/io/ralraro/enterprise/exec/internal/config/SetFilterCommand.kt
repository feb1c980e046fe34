/*
 * Picocli subcommand that asks RalraroConfigEditor to set a filter expression on one selected
 * target. It then prints any warning the editor returns, followed by the configuration file's
 * canonical path. Picocli binds the options before call runs, and call builds the editor from the
 * bound config file.
 */
package io.ralraro.enterprise.exec.internal.config

import java.io.File
import java.util.concurrent.Callable

import picocli.CommandLine

@CommandLine.Command(
    name = "set-filter",
    description = [
        "Set an OpenAPI filter on exactly one service target.",
        "Setting the same value is idempotent. A different existing value is refused; remove it first.",
        "If the selected service or run-options component is shared, every reference is affected and a WARNING is printed.",
    ],
    footer = [
        "Examples:",
        "  ralraro config update set-filter \\",
        "    --system-under-test \\",
        "    --filter=\"METHOD='GET' && PATH='/orders/*'\"",
        "",
        "  ralraro config update set-filter \\",
        "    --dependency=orders \\",
        "    --filter=\"METHOD='GET' && PATH='/orders/*'\"",
    ],
    mixinStandardHelpOptions = true,
)
/**
 * The factory can be injected; the default creates a fresh editor for the given file each time
 * call runs.
 */
class SetFilterCommand(private val editorFactory: (File) -> RalraroConfigEditor = { RalraroConfigEditor(it) }) : Callable<Int> {
    @CommandLine.Spec
    private lateinit var commandSpec: CommandLine.Model.CommandSpec

    @CommandLine.Option(names = ["--config"], description = ["Configuration to update. Default: \${DEFAULT-VALUE}."], paramLabel = "< file>", defaultValue = "ralraro.yaml")
    private lateinit var config: File

    // Picocli accepts exactly one option from this exclusive group.
    @CommandLine.ArgGroup(exclusive = true, multiplicity = "1")
    private lateinit var target: FilterTargetOptions

    @CommandLine.Option(names = ["--filter"], description = ["Ralraro filter expression to set."], paramLabel = "<expression>", required = true)
    private lateinit var filter: String

    override fun call(): Int = execute(commandSpec) {
        val editor = editorFactory(config)
        // The expression is passed through unparsed, and a null return means no warning line is
        // printed.
        val warning = editor.setFilter(target.toTarget(), filter)
        warning?.let { commandSpec.commandLine().out.println("WARNING: $it") }
        // A relative path, such as the default ralraro.yaml, is resolved against the working
        // directory.
        commandSpec.commandLine().out.println(config.canonicalPath)
    }
}
