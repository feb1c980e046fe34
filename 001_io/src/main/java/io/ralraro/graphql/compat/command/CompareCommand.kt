/*
 * A picocli command that parses two GraphQL spec files named by positional arguments and checks
 * the newer one for backward compatibility with the older. It logs the deduplicated report
 * followed by a verdict line. call() returns 0 when the check succeeds and 1 otherwise.
 */
package io.ralraro.graphql.compat.command

import io.ralraro.core.log.logger
import io.ralraro.graphql.files.compat.BackwardCompatibility
import io.ralraro.graphql.field.GraphQLSpecification
import io.ralraro.license.core.cli.Category
import picocli.CommandLine
import java.util.concurrent.Callable

@CommandLine.Command(
    name = "compare",
    mixinStandardHelpOptions = true,
    description = ["Compare two GraphQL specifications"],
)
@Category("GraphQL")
class CompareCommand : Callable<Any> {
    @CommandLine.Parameters(index = "0", description = ["Older contract file path"])
    lateinit var olderContractPath: String

    @CommandLine.Parameters(index = "1", description = ["Newer contract file path"])
    lateinit var newerContractPath: String

    override fun call() =
        run {
            // Parse errors from either file are not caught here and propagate out of call().
            val olderFeature = GraphQLSpecification.parseFile(olderContractPath).toFeature()
            val newerFeature = GraphQLSpecification.parseFile(newerContractPath).toFeature()
            val results = BackwardCompatibility.check(olderFeature, newerFeature)
            // Every ">> REQUEST.BODY" marker in the deduplicated report is relabelled ">>
            // ARGUMENTS" before logging.
            val formattedErrorMessage = results.distinctReport().replace(">> REQUEST.BODY", ">> ARGUMENTS")
            logger.log(formattedErrorMessage)
            logger.boundary()
            // The exit code and the verdict message are chosen together from results.success(), so
            // the logged text always agrees with the returned code.
            val (exitCode, message) =
                if (results.success()) {
                    0 to "SUCCESS: $newerContractPath is backward compatible with $olderContractPath."
                } else {
                    1 to "FAILED: $newerContractPath is NOT backward compatible with $olderContractPath."
                }
            logger.log(message)
            exitCode
        }
}
