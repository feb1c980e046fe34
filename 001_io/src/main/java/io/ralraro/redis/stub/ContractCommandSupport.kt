package io.ralraro.redis.stub

import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.stub.RalraroMockRunner
import picocli.CommandLine
import java.util.concurrent.Callable

/**
 * How a protocol plug-in hands out its command: as a CommandLine, as a Callable running it with
 * the given arguments, and as a mock runner.
 */
interface ContractCommandSupport {
    fun getCommand(): CommandLine

    fun createCallable(arguments: List<String>): Callable<Int>

    fun createRunner(configFilePath: String?, shutdownRegistrar: ShutdownRegistrar): RalraroMockRunner
}
