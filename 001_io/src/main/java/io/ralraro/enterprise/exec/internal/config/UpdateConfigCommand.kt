/*
 * Groups the dependency and filter update subcommands under "update". Running it without a
 * subcommand does nothing.
 */
package io.ralraro.enterprise.exec.internal.config

import picocli.CommandLine

@CommandLine.Command(
    name = "update",
    subcommands = [AddDependencyCommand::class, SetFilterCommand::class, RemoveFilterCommand::class],
    mixinStandardHelpOptions = true,
    description = ["Safely update an existing Ralraro v3 configuration while preserving unknown fields."],
)
class UpdateConfigCommand : Runnable {
    override fun run() = Unit
}
