/*
 * Validates a config file, reads its test filter, then makes a temporary copy of the config that
 * an editor rewrites for one MCP run, and returns the paths and identity as an execution context.
 * Validation and filter loading each run under ConfigFilePathGuard, so CONFIG_FILE_PATH points at
 * the original file during those calls. The report directory is checked before the copy is
 * created, so a reused run name fails without leaving a temporary file behind.
 */
package io.ralraro.enterprise.exec.internal.mcp2

import io.ralraro.core.config.validation.ConfigValidationOutput
import io.ralraro.core.config.validation.ConfigValidationResult
import io.ralraro.core.config.validation.RalraroConfigValidator
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.enterprise.exec.internal.config.ConfigFileIdentity
import io.ralraro.enterprise.exec.internal.config.RalraroConfigEditor
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

internal class McpRunPreparer(private val validator: RalraroConfigValidator = RalraroConfigValidator()) {
    fun prepareRun(configFile: File, runName: String): McpExecutionContext {
        validateConfig(configFile)
        val testFilter = ConfigFilePathGuard.runWithConfigPath(configFile) { loadTestFilter(configFile) }
        val reportDir = resolveReportDir(configFile.parentFile, runName)
        val tempConfig = Files.createTempFile(configFile.parentFile.toPath(), ".ralraro-mcp-", ".yaml").toFile()
        try {
            Files.copy(configFile.toPath(), tempConfig.toPath(), StandardCopyOption.REPLACE_EXISTING)
            // Only the copy is edited; the original stays unchanged, and its SHA-256 is what the
            // context records as the config identity.
            RalraroConfigEditor(configFile = tempConfig, validator = validator).prepareMcpRun(configFile.parentFile, reportDir)
            return McpExecutionContext(
                runId = runName,
                originalConfigFile = configFile,
                configIdentity = ConfigFileIdentity.sha256(configFile),
                reportDirectory = reportDir,
                effectiveConfigFile = tempConfig,
                configuredFilter = testFilter
            )
        } catch (t: Throwable) {
            // The wrapper config is useless if preparation failed, so it is removed before rethrowing.
            Files.deleteIfExists(tempConfig.toPath())
            throw t
        }
    }

    private fun validateConfig(configFile: File) {
        val validation = ConfigFilePathGuard.runWithConfigPath(configFile) { validator.validate(configFile) }
        if (validation is ConfigValidationResult.Invalid) throw IllegalArgumentException(
            "Ralraro config is invalid:\n${validation.output.joinToString("\n", transform = ::formatValidationOutput)}"
        )
    }

    private fun resolveReportDir(configDir: File, runName: String): File {
        val reportDirectory = configDir.resolve(".ralraro-mcp").resolve(runName).canonicalFile
        // This throws IllegalStateException when the directory already exists, and only resolves
        // the path without creating it.
        check(!reportDirectory.exists()) { "MCP report directory already exists; refusing to reuse possibly stale reports: ${reportDirectory.path}" }
        return reportDirectory
    }

    /**
     * With a severity printing as ERROR, location "/tests" and error "required", this yields
     * "ERROR at /tests: required"; a blank location drops the " at" part, and a null error leaves
     * nothing after the colon.
     */
    private fun formatValidationOutput(output: ConfigValidationOutput): CharSequence = "${output.severity}${output.instanceLocation.takeIf { it.isNotBlank() }?.let { " at $it" }.orEmpty()}: ${output.error.orEmpty()}"

    private fun loadTestFilter(file: File): String? = loadRalraroConfigIfAvailableElseDefault(file.path).testFilter

}
