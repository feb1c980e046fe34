/*
 * Exposes the gRPC backward-compatibility command to the enterprise runtime. A new command is
 * built for each commandLine read or execute call, and each new command runs setup again in its
 * constructor.
 */
package io.ralraro.grpc.backwardcompat

import application.backwardCompatibility.BackwardCompatibilityCheckOptions
import io.ralraro.enterprise.runtime.BackwardCompatibilityCheck
import io.ralraro.enterprise.runtime.ExitCode
import picocli.CommandLine

class GrpcBackwardCompatibilityCommandWrapper : BackwardCompatibilityCheck, GrpcCommandSupport {
    override val commandLine: CommandLine
        get() = CommandLine(createCommand())

    override fun execute(options: BackwardCompatibilityCheckOptions): ExitCode {
        val result = createCommand(options).call()
        // The integer returned by call() is mapped to the runtime's ExitCode.
        return ExitCode.LOOKUP.fromCode(result)
    }

    private fun createCommand(options: BackwardCompatibilityCheckOptions = BackwardCompatibilityCheckOptions()): GrpcBackwardCompatibilityCommand {
        return GrpcBackwardCompatibilityCommand(options)
    }
}
