// Stand-in for the missing shared library: application.SpecmaticCoreSubcommands (written from its callers).
package application

import application.backwardCompatibility.BackwardCompatibilityCheckCommandV2
import application.validate.ValidateCommand

/** The core commands, as fresh command objects for a picocli command tree. */
object SpecmaticCoreSubcommands {
    fun subcommands(): List<Any> = listOf(
        TestCommand(),
        StubCommand(),
        ProxyCommand(),
        ExamplesCommand(),
        ValidateCommand(),
        BackwardCompatibilityCheckCommandV2(),
        ConfigCommand.commandLine(),
    )
}
