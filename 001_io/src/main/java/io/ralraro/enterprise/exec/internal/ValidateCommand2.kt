/*
 * Runs spec and example validation across several formats. Each validator runs in a fixed order
 * under a printed banner. Results are folded into one ExitCode, whose numeric code becomes the
 * exit status. A validator that throws is logged and turns the status to FAILURE, and the
 * remaining validators still run.
 */
package io.ralraro.enterprise.exec.internal

import application.validate.ValidateCommandOptions
import io.ralraro.arazzo.internal.provider.ArazzoValidateProvider
import io.ralraro.core.log.logger
import io.ralraro.enterprise.runtime.ExampleValidator
import io.ralraro.enterprise.runtime.ExitCode
import io.ralraro.enterprise.runtime.Strictness
import io.ralraro.grpc.backwardcompat.GrpcValidateCommandFactory
import io.ralraro.openapi.commands.ValidateCommandProvider
import java.util.concurrent.Callable
import picocli.CommandLine

@CommandLine.Command(
    name = "validate",
    mixinStandardHelpOptions = true,
    description = ["Validate specification and examples"]
)
class ValidateCommand2 : Callable<Int> {
    /**
     * The mixin supplies the shared validate options, including the debug flag read in `call()`.
     */
    @CommandLine.Mixin
    var validateOptions = ValidateCommandOptions()

    @CommandLine.Option(
        names = ["--competing-example-detection"],
        description = ["Whether to exit with error or show warning on detecting competing examples. Options: STRICT, LENIENT (OpenAPI Only)"],
        converter = [CompetingDetectionConverter::class],
        defaultValue = "STRICT"
    )
    /**
     * picocli sets this field through the converter below. STRICT applies when the option is
     * absent.
     */
    val competingDetection: Strictness = Strictness.STRICT

    /**
     * picocli converter for the `--competing-example-detection` option.
     *
     * Converts the CLI string value into a `Strictness` enum value (`STRICT` or `LENIENT`), ignoring case.
     * On invalid input, it throws `IllegalArgumentException` with a message listing
     * valid options.
     */
    class CompetingDetectionConverter : CommandLine.ITypeConverter<Strictness> {
        override fun convert(value: String): Strictness {
            // For example, "Lenient" matches LENIENT through the ignore-case check. An unknown
            // value such as "loose" gives null and falls through to the throw.
            return enumValues<Strictness>().firstOrNull { it.name.equals(value, ignoreCase = true) }
                ?: throw IllegalArgumentException("Invalid value: $value. Expected one of: ${enumValues<Strictness>().joinToString(", ")}")
        }
    }

    companion object {
        /**
         * The list is built lazily once per process and shared by every instance. Its order sets
         * the order of banners and runs.
         */
        private val validators: List<ExampleValidator> by lazy {
            buildList {
                add(ValidateCommandProvider())
                add(io.ralraro.async.internal.cli.ValidateCommandRunner())
                add(io.ralraro.graphql.compat.command.ValidateCommandRunner())
                add(GrpcValidateCommandFactory())
                add(ArazzoValidateProvider())
            }
        }
    }

    override fun call(): Int {
        RalraroCommand.configureLogging(validateOptions.debug)
        var status = ExitCode.SUCCESS

        for (validator in validators) {
            println("\n\n${"-".repeat(100)}")
            println("Running ${validator.describe()} validations")
            println("-".repeat(100))

            // The running status is folded with each validator's result through `combine`.
            status = try {
                status.combine(validator.validate(validateOptions, competingDetection))
            } catch (e: Throwable) {
                logger.log(e, "Unexpected error while running ${validator.describe()} validation")
                ExitCode.FAILURE
            }
        }

        return status.code
    }
}
