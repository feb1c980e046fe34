/*
 * Runs the backward-compatibility check for async specs. It tells the base command which files
 * count as specs or externalised examples, loads a spec path into a feature, and compares an old
 * feature with a new one. execute runs a fresh instance built from the given options and maps its
 * integer result to an ExitCode. checkBackwardCompatibility records enterprise Kafka license use
 * before it delegates to FeatureCompatibilityComparator.
 */
package io.ralraro.async.internal.cli

import application.backwardCompatibility.BackwardCompatibilityCheckBaseCommand
import application.backwardCompatibility.BackwardCompatibilityCheckOptions
import io.ralraro.async.ExecutionMode
import io.ralraro.async.withoutTag
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.internal.bindings.AsyncSpec
import io.ralraro.async.internal.feature.SpecFeature
import io.ralraro.core.IFeature
import io.ralraro.core.pattern.ContractException
import io.ralraro.enterprise.runtime.BackwardCompatibilityCheck
import io.ralraro.enterprise.runtime.ExitCode
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.RalraroFeature
import io.ralraro.license.core.RalraroProtocol
import picocli.CommandLine
import java.io.File

class BackwardCompatibilityCommand(options: BackwardCompatibilityCheckOptions = BackwardCompatibilityCheckOptions()) : BackwardCompatibilityCheckBaseCommand(options), CliCommandSource, BackwardCompatibilityCheck {
    /**
     * Builds a new default-options instance so that picocli fills the options from the arguments.
     */
    override fun createCommandLine(): CommandLine = CommandLine(BackwardCompatibilityCommand())

    override fun execute(options: BackwardCompatibilityCheckOptions): ExitCode {
        // call() on a new instance with the given options returns an Int, which ExitCode.LOOKUP
        // turns into an exit code.
        val result = createCommand(options).call()
        return ExitCode.LOOKUP.fromCode(result)
    }

    private fun createCommand(options: BackwardCompatibilityCheckOptions = BackwardCompatibilityCheckOptions()) = BackwardCompatibilityCommand(options)

    override fun checkBackwardCompatibility(
        oldFeature: IFeature,
        newFeature: IFeature
    ): BackwardCompatibilityCheckResult {
        LicenseResolver.utilize(LicensedProduct.ENTERPRISE, RalraroFeature.BACKWARD_COMPATIBILITY_CHECK, listOf(RalraroProtocol.KAFKA))
        // Both features must be SpecFeature; otherwise the casts throw ClassCastException.
        val results = FeatureCompatibilityComparator.compareFeatures(oldFeature as SpecFeature, newFeature as SpecFeature)

        return BackwardCompatibilityCheckResult(results)
    }

    override fun File.isValidFileFormat(): Boolean = isValidFileFormat(this)

    override fun File.isValidSpec(): Boolean = isValidSpec(this)

    override fun File.isExternalisedExample(): Boolean = isExternalisedExample(this)

    @JvmName("isValidFileFormatOf")
    fun isValidFileFormat(file: File): Boolean {
        // Any file that passes isValidSpec has a valid file format.
        return isValidSpec(file)
    }

    @JvmName("isValidSpecOf")
    fun isValidSpec(file: File): Boolean {
        // A file is accepted only if AsyncSpec reports it as version "3.0.0" when checked in TEST
        // mode.
        return AsyncSpec.FACTORY.isVersionOf("3.0.0", file, ExecutionMode.TEST, false)
    }

    @JvmName("isExternalisedExampleOf")
    fun isExternalisedExample(file: File): Boolean {
        if (!file.isFile || file.extension != "json")
            return false

        // Walks up the parents until null. For example, /specs/orders_examples/v1/a.json returns
        // true because the ancestor orders_examples ends with "_examples".
        return generateSequence(file.parentFile) { it.parentFile }.any { it.name.endsWith("_examples") }
    }

    override fun getFeatureFromSpecPath(path: String): IFeature {
        // NONE is used both to load the spec and to strip tags from an error message.
        val testMode = ExecutionMode.NONE

        try {
            val spec = AsyncSpec.FACTORY.createSpec(SpecExecutionInfo.from(File(path)), testMode)

            return spec.createTestSuite(getRalraroConfig(), AsyncExternalConfig(), testMode, fixturesEnabled = true) as IFeature
        } catch (e: Throwable) {
            val exceptionBuffer = StringBuilder()
            exceptionBuffer.append("Cannot perform backward compatibility check as the specification '${path}' is invalid.")
            e.message?.let { message -> exceptionBuffer.append("\nReasons: ${message.withoutTag(testMode)}") }

            throw ContractException(exceptionBuffer.toString())
        }
    }

    override fun getSpecsOfChangedExternalisedExamples(filesChangedInCurrentBranch: Set<String>): Set<String> {
        // Changed externalised examples never select any spec.
        return emptySet()
    }

    override fun regexForMatchingReferred(schemaFileName: String): String {
        // The schema file name is returned unchanged as the pattern.
        return schemaFileName
    }
}
