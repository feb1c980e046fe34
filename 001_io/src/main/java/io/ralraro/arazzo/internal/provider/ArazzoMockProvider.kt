/*
 * Exposes Arazzo mocking to the runtime in two forms: a mock runner built around the given
 * shutdown registrar, or a callable that parses command-line arguments. Each use of command
 * creates a new ArazzoMockCommand.
 */
package io.ralraro.arazzo.internal.provider

import io.ralraro.arazzo.internal.commands.ArazzoMockCommand
import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.enterprise.runtime.MockRunnerConfig
import io.ralraro.stub.RalraroMockRunner
import picocli.CommandLine
import java.util.concurrent.Callable

class ArazzoMockProvider : ArazzoProvider, MockRunnerConfig {
    override val command: CommandLine
        get() = CommandLine(ArazzoMockCommand())

    override fun createMockRunner(
        configFilePath: String?,
        shutdownRegistrar: ShutdownRegistrar,
    ): RalraroMockRunner {
        return ArazzoMockCommand(shutdownRegistrar)
    }

    override fun createCallable(arguments: List<String>): Callable<Int?> {
        // The command is built when the callable runs, not when it is created, and arguments it
        // does not declare are tolerated.
        return Callable {
            command
                .setUnmatchedArgumentsAllowed(true)
                .execute(*arguments.toTypedArray())
        }
    }
}
