/*
 * Validates the examples of every specification path listed in the loaded configuration and merges
 * the per-specification outcomes into one result in the requested format. validatePaths loads the
 * configured paths under ConfigFilePathGuard with console output captured, expands directories
 * into specification files, and then validates each file on its own. Each file's format is
 * detected by probing, and the file goes only to the validators of that type, run with strict
 * strictness, whose exit codes are combined. Console output and thrown exceptions become truncated
 * diagnostics on that file's target, so one failing specification does not stop the others.
 */
package io.ralraro.enterprise.exec.internal.mcp2

import application.SpecmaticConfig
import application.mcp.server.tools.captureStandardStreams
import application.validate.ValidateCommandOptions
import io.ralraro.arazzo.internal.provider.ArazzoValidateProvider
import io.ralraro.async.internal.bindings.AsyncSpec
import io.ralraro.async.internal.cli.ValidateCommandRunner as AsyncSpecValidationRunner
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.enterprise.exec.internal.results.ExampleValidationResults
import io.ralraro.enterprise.exec.mcp.dto.McpExampleValidationResult
import io.ralraro.enterprise.exec.mcp.dto.McpExampleValidationTarget
import io.ralraro.enterprise.runtime.ExampleValidator
import io.ralraro.enterprise.runtime.ExitCode
import io.ralraro.enterprise.runtime.Strictness
import io.ralraro.graphql.compat.command.ValidateCommandRunner as GraphQlValidateCommandRunner
import io.ralraro.graphql.files.isGraphQlFile
import io.ralraro.grpc.backwardcompat.GrpcValidateCommandFactory
import io.ralraro.grpc.proto.isProtoFile
import io.ralraro.openapi.commands.ValidateCommandProvider
import io.ralraro.stub.API
import java.io.File

/**
 * Formats are matched to validators by concrete type, so if a supplied list lacks a type, that
 * format runs no validator, its exit code stays SUCCESS, and its target is reported valid.
 */
class McpExampleValidator(
    private val validators: List<ExampleValidator> = listOf(
        ValidateCommandProvider(),
        AsyncSpecValidationRunner(),
        GraphQlValidateCommandRunner(),
        GrpcValidateCommandFactory(),
        ArazzoValidateProvider(),
    ),
) {
    /**
     * Only the return value of the loading step is kept, and console output printed while loading
     * is discarded. An empty file list produces an invalid result with a single message rather
     * than an empty aggregate.
     */
    fun validatePaths(configFile: File, format: String): McpExampleValidationResult {
        val specFiles = captureStandardStreams {
            ConfigFilePathGuard.runWithConfigPath(configFile) { loadConfiguredSpecFiles() }
        }.first
        val targets = specFiles.map { specFile ->
            validateSpecFile(specFile, configFile)
        }
        return if (specFiles.isEmpty()) {
            ExampleValidationResults.invalidResult(format, listOf("No configured specification targets were found."))
        } else {
            ExampleValidationResults.buildValidateAllResult(format, targets)
        }
    }

    /**
     * Runs inside runWithConfigPath from validatePaths. Test and stub paths are merged and made
     * canonical, so the same specification reached through both lists, or through a relative and
     * an absolute path, collapses to one entry under distinctBy.
     */
    private fun loadConfiguredSpecFiles(): List<File> {
        val config = SpecmaticConfig()
        return (config.contractTestPaths() + config.contractStubPathData().map { it.path })
            .map(::File)
            .map(File::getCanonicalFile)
            .flatMap(::collectSpecFiles)
            .distinctBy(File::getPath)
    }

    /**
     * Missing paths and plain files pass through unchanged so that validateSpecFile can report on
     * them. Only directories are walked, and any file in them with no detected format is dropped
     * without a diagnostic.
     */
    private fun collectSpecFiles(file: File): List<File> {
        if (!file.exists()) return listOf(file)
        if (file.isFile) return listOf(file)
        if (!file.isDirectory) return listOf(file)
        return file.walkTopDown()
            .filter(File::isFile)
            .filter { it.detectSpecFormat() != null }
            .map(File::getCanonicalFile)
            .toList()
    }

    /**
     * Existence is checked before readability. Any exception yields an error target with a fixed
     * message, so the caller always gets one target per file.
     */
    private fun validateSpecFile(specFile: File, configFile: File): McpExampleValidationTarget {
        return try {
            when {
                !specFile.exists() -> McpExampleValidationTarget(
                    specificationPath = specFile.path,
                    protocol = "unsupported",
                    status = "error",
                    diagnostics = listOf("Configured specification path does not exist."),
                )

                !specFile.canRead() -> McpExampleValidationTarget(
                    specificationPath = specFile.path,
                    protocol = "unsupported",
                    status = "error",
                    diagnostics = listOf("Configured specification path is not readable by the MCP server process."),
                )

                else -> {
                    // Console output produced while validating is appended to the target's diagnostics
                    val (target, stdout, stderr) = captureStandardStreams {
                        ConfigFilePathGuard.runWithConfigPath(configFile) { specFile.validateSpecTarget() }
                    }
                    // For example, a target with one diagnostic, stdout "x" and blank stderr ends
                    // with two entries, each cut to at most 4000 characters.
                    val diagnostics = target.diagnostics
                        .plus(listOf(stdout.trim(), stderr.trim()).filter(String::isNotBlank))
                        .map(::truncateDiagnostic)
                    target.copy(diagnostics = diagnostics)
                }
            }
        } catch (e: Exception) {
            McpExampleValidationTarget(
                specificationPath = specFile.path,
                protocol = specFile.detectSpecFormat() ?: "unsupported",
                status = "error",
                diagnostics = listOf("Configured specification or examples could not be validated."),
            )
        }
    }

    private fun File.validateSpecTarget(): McpExampleValidationTarget {
        val format = detectSpecFormat() ?: return McpExampleValidationTarget(
            specificationPath = path,
            protocol = "unsupported",
            status = "unsupported",
            diagnostics = listOf("No Enterprise example validator supports this configured specification format."),
        )
        val options = ValidateCommandOptions()
        // Directories are passed as options.directory and every other path as options.file.
        if (isDirectory) options.directory = this else options.file = this

        // Starting from SUCCESS, each validator's code is folded in with combine, and the target
        // is "valid" only when the final code is 0.
        var exitCode = ExitCode.SUCCESS
        validatorsForFormat(format).forEach { validator ->
            exitCode = exitCode.combine(validator.validate(options, Strictness.STRICT))
        }

        return McpExampleValidationTarget(
            specificationPath = path,
            protocol = format,
            exampleFiles = findExampleFiles(this, format),
            status = if (exitCode.code == 0) "valid" else "invalid",
            diagnostics = emptyList(),
        )
    }

    private fun validatorsForFormat(format: String): List<ExampleValidator> {
        return when (format) {
            "arazzo" -> validators.filterIsInstance<ArazzoValidateProvider>()
            "openapi" -> validators.filterIsInstance<ValidateCommandProvider>()
            "asyncapi" -> validators.filterIsInstance<AsyncSpecValidationRunner>()
            "grpc" -> validators.filterIsInstance<GrpcValidateCommandFactory>()
            "graphql" -> validators.filterIsInstance<GraphQlValidateCommandRunner>()
            else -> emptyList()
        }
    }

    /**
     * The first matching check wins, so a file that passes several checks reports the earliest
     * format. Null means no validator applies.
     */
    private fun File.detectSpecFormat(): String? {
        return when {
            API.isOpenAPI(path, false) -> "openapi"
            AsyncSpec.FACTORY.isLoadableSpec(this, logErrors = false) -> "asyncapi"
            isGraphQlFile() -> "graphql"
            isProtoFile() -> "grpc"
            isArazzoFile() -> "arazzo"
            else -> null
        }
    }

    /**
     * Only OpenAPI targets list example files, which are canonical, deduplicated and sorted so the
     * output order is stable.
     */
    private fun findExampleFiles(specFile: File, format: String): List<String> {
        if (format != "openapi") return emptyList()
        return ExampleModule(loadRalraroConfigIfAvailableElseDefault())
            .getCandidateExampleFiles(specFile)
            .map(File::getCanonicalPath)
            .distinct()
            .sorted()
    }

    private fun truncateDiagnostic(value: String): String {
        val truncated = value.take(MAX_DIAGNOSTIC_LENGTH)
        // For example, a 4500-character value becomes its first 4000 characters plus the marker,
        // while a value of exactly 4000 characters comes back unchanged.
        return if (value.length <= truncated.length) truncated else truncated + "\n[diagnostic truncated]"
    }

    /**
     * Checks only the filename suffix, which is why it is the last probe in detectSpecFormat.
     */
    private fun File.isArazzoFile(): Boolean {
        return name.endsWith(".arazzo.yaml") ||
            name.endsWith(".arazzo.yml") ||
            name.endsWith(".arazzo.json")
    }

    private companion object {
        const val MAX_DIAGNOSTIC_LENGTH = 4_000
    }
}
