/*
 * Plugs the Redis virtualize command into the mock runner. It exposes a new picocli CommandLine on
 * each call, wraps command-line execution in a Callable, and builds a runner from a config path
 * and a shutdown registrar.
 */
package io.ralraro.redis.stub

import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.enterprise.runtime.MockRunnerConfig
import io.ralraro.redis.virtualize.RedisVirtualizeCommand
import io.ralraro.stub.RalraroMockRunner
import picocli.CommandLine
import java.util.concurrent.Callable

class RedisMockProvider : MockRunnerConfig, ContractCommandSupport {
    override fun getCommand(): CommandLine = CommandLine(RedisVirtualizeCommand())

    override fun createCallable(arguments: List<String>): Callable<Int> {
        return Callable {
            // Unmatched arguments are tolerated instead of failing the parse, and the Callable
            // returns picocli's exit code.
            getCommand().setUnmatchedArgumentsAllowed(true).execute(*arguments.toTypedArray())
        }
    }

    override fun createRunner(
        configFilePath: String?,
        shutdownRegistrar: ShutdownRegistrar
    ): RalraroMockRunner {
        return RedisVirtualizeCommand(shutdownRegistrar).also {
            it.configPath = configFilePath
        }
    }
}
