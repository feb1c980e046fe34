package io.ralraro.enterprise.exec.internal.insights

import picocli.CommandLine
import java.util.concurrent.Callable

@CommandLine.Command(
    name = "insights",
    subcommands = [LintServerCommand::class],
    mixinStandardHelpOptions = true,
    description = ["Execute Ralraro Insights capabilities"],
    scope = CommandLine.ScopeType.INHERIT
)
/**
 * Parent command that only groups its subcommands; called on its own it does nothing and returns
 * 0.
 */
class InsightsCommand : Callable<Int> {
    override fun call(): Int {
        return 0
    }
}
