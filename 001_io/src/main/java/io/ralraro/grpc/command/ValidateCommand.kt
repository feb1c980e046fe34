/*
 * Implements the "validate" command: picocli fills the spec file and optional examples directory,
 * then call() runs validateExamples. That method may point the EXAMPLES_DIR system property at the
 * given directory and asks ProtoSpec to validate the spec's examples with info logging muted. It
 * then logs each example's outcome and the total, valid and invalid counts. The overridden
 * template hooks only forward to GrpcTemplateCommand.
 */
package io.ralraro.grpc.command

import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.core.log.logger
import io.ralraro.grpc.application.GrpcTemplateCommand
import io.ralraro.grpc.proto2.ProtoSpec
import io.ralraro.grpc.support.lineSeparator
import io.ralraro.grpc.support.logWarning
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import java.io.File
import java.util.concurrent.Callable

@Command(name = "validate", mixinStandardHelpOptions = true, description = ["Validate examples associated with a spec"])
class ValidateCommand : GrpcTemplateCommand, Callable<Unit> {
    @Option(names = ["--spec-file"], required = true, description = ["Path to the spec file whose examples will be validated"])
    lateinit var specFile: File

    @Option(names = ["--examples-dir"], required = false, description = ["Path to the directory where examples are stored. If not specified, assumes the conventional _examples directory as the examples directory"])
    var examplesDir: File? = null

    fun validateExamples() {
        // The property is set before ProtoSpec.validateExamples runs; when the option is absent,
        // no property is written.
        examplesDir?.let {
            System.setProperty("EXAMPLES_DIR", it.absolutePath)
        }

        logWarning("Validating examples associated to ${specFile.path}...")
        logger.log("-".repeat(40))

        // The finally block turns info logging back on even if validation throws, so the logger is
        // not left muted; any exception still propagates.
        val validationResults = try {
            logger.disableInfoLogging()
            ProtoSpec.validateExamples(specFile)
        } finally {
            logger.enableInfoLogging()
        }

        // Each map entry logs the example name, the failure report only when the example is
        // invalid, and then a SUCCESS or FAILURE line.
        validationResults.forEach { (example, validationResult) ->
            logWarning("Example: ${example.exampleName}$lineSeparator")

            if (!validationResult.isSuccess()) {
                logWarning("The provided example is not valid, reason: ${validationResult.reportString()}")
            }

            logWarning("Validation Result: ${if (validationResult.isSuccess()) "SUCCESS" else "FAILURE" }")
            logger.log("-".repeat(40))
        }

        logWarning("Validation Summary")
        logger.log("Total examples: ${validationResults.size}")
        // Valid and invalid counts always add up to the total; for example, 5 results with 3
        // successes log 3 and 2.
        logger.log("Valid examples: ${validationResults.filter { it.value.isSuccess() }.size}")
        logger.log("Invalid examples: ${validationResults.filter { !it.value.isSuccess() }.size}")
    }

    override fun setup(shutdownRegistrar: ShutdownRegistrar) {
        super.setup(shutdownRegistrar)
    }

    override fun onShutdown() {
        super.onShutdown()
    }

    override fun addShutdownHook(shutdownRegistrar: ShutdownRegistrar) {
        super.addShutdownHook(shutdownRegistrar)
    }

    override fun saveProtoResourcesFromJarInTempProtoFilesDir() {
        super.saveProtoResourcesFromJarInTempProtoFilesDir()
    }

    override fun deleteDirectoryRecursively(directory: File) {
        super.deleteDirectoryRecursively(directory)
    }

    override fun call() {
        validateExamples()
    }
}
