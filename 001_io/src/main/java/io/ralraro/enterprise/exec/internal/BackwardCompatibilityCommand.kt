/*
 * Runs the OpenAPI, GraphQL, gRPC and AsyncAPI backward-compatibility checks in turn under one
 * picocli command and folds their results into a single exit code. call sets up logging from the
 * shared mixin options, then runCheck logs a banner, executes one check and merges its code into
 * the running total. The check list is built once per process, on first use, and shared by every
 * instance of the command.
 */
package io.ralraro.enterprise.exec.internal

import application.backwardCompatibility.BackwardCompatibilityCheckOptions
import io.ralraro.async.internal.cli.BackwardCompatibilityCommand as AsyncApiBackwardCompatibilityCheck
import io.ralraro.core.log.logger
import io.ralraro.enterprise.runtime.BackwardCompatibilityCheck
import io.ralraro.enterprise.runtime.ExitCode
import io.ralraro.graphql.compat.command.BackwardCompatibilityRunner as GraphQLBackwardCompatibilityCheck
import io.ralraro.grpc.backwardcompat.GrpcBackwardCompatibilityCommandWrapper as GrpcBackwardCompatibilityCheck
import io.ralraro.openapi.commands.BackwardCompatibilityCommand as OpenApiBackwardCompatibilityCheck
import io.ralraro.reporter.commands.GitReportDefaultValueProvider
import picocli.CommandLine
import java.util.concurrent.Callable

@CommandLine.Command(
    name = "backward-compatibility-check",
    mixinStandardHelpOptions = true,
    description = ["Checks backward compatibility of specifications"],
    defaultValueProvider = GitReportDefaultValueProvider::class
)
class BackwardCompatibilityCommand : Callable<Int> {
    @CommandLine.Mixin
    var options: BackwardCompatibilityCheckOptions = BackwardCompatibilityCheckOptions()

    override fun call(): Int {
        RalraroCommand.configureLogging(options.debugLog)
        // The fold starts from SUCCESS and visits every check, so a failure in an earlier check
        // never stops later ones from running.
        return checks.fold(ExitCode.SUCCESS) { aggregatedExitCode, check ->
            runCheck(aggregatedExitCode, check)
        }.code
    }

    // A check that throws counts as a failure instead of aborting the remaining checks
    private fun runCheck(aggregatedExitCode: ExitCode, check: BackwardCompatibilityCheck): ExitCode {
        logger.boundary()
        logger.log("Running ${check.commandName} backward compatibility check")
        logger.boundary()
        // When a check throws, the aggregate so far is dropped and FAILURE is carried forward to
        // the next check.
        return runCatching { aggregatedExitCode.combine(check.execute(options)) }.getOrElse {
            logger.log(it, "Unexpected error while running ${check.commandName} backward compatibility check")
            ExitCode.FAILURE
        }
    }

    companion object {
        /**
         * Kotlin's lazy is synchronized by default, so the checks are created once, at first
         * access rather than at class load.
         */
        private val checksLazy: Lazy<List<BackwardCompatibilityCheck>> = lazy { createChecks() }

        private val checks: List<BackwardCompatibilityCheck> get() = checksLazy.value

        private fun createChecks(): List<BackwardCompatibilityCheck> {
            // List order sets the order in which checks run and log.
            return buildList {
                add(OpenApiBackwardCompatibilityCheck())
                add(GraphQLBackwardCompatibilityCheck())
                add(GrpcBackwardCompatibilityCheck())
                add(AsyncApiBackwardCompatibilityCheck())
            }
        }
    }
}
