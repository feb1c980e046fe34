/*
 * Defines the picocli parent command "mcp" for the test and server subcommands. Run alone, it does
 * nothing and exits with 0, and its options are inherited by the subcommands.
 */
package io.ralraro.enterprise.exec.internal.mcp

import application.mcp.McpTestCommand
import picocli.CommandLine
import java.util.concurrent.Callable

@CommandLine.Command(
    name = "mcp",
    subcommands = [McpTestCommand::class, McpServerCommand::class],
    mixinStandardHelpOptions = true,
    description = ["Execute Ralraro MCP capabilities"],
    scope = CommandLine.ScopeType.INHERIT
)
class McpCommand : Callable<Int> {
    override fun call(): Int {
        return 0
    }
}
