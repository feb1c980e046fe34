// Stand-in for the missing shared library: application.backwardCompatibility.BackwardCompatibilityCheckCommandV2 (written from its callers).
package application.backwardCompatibility

import io.ralraro.conversions.OpenApiSpecification
import io.ralraro.core.Feature
import io.ralraro.core.IFeature
import io.ralraro.core.OpenApiBackwardCompatibilityChecker
import io.ralraro.core.Result
import io.ralraro.core.Results
import picocli.CommandLine
import java.io.File

/** Backward compatibility check of OpenAPI specifications. */
@CommandLine.Command(
    name = "backward-compatibility-check",
    aliases = ["backwardCompatibilityCheck"],
    mixinStandardHelpOptions = true,
    description = ["Checks backward compatibility of OpenAPI specifications"],
)
class BackwardCompatibilityCheckCommandV2(
    options: BackwardCompatibilityCheckOptions = BackwardCompatibilityCheckOptions(),
) : BackwardCompatibilityCheckBaseCommand(options) {
    override fun checkBackwardCompatibility(oldFeature: IFeature, newFeature: IFeature): BackwardCompatibilityCheckResult =
        BackwardCompatibilityCheckResult(
            Results(OpenApiBackwardCompatibilityChecker(oldFeature as Feature, newFeature as Feature).run().map { record ->
                // Operations tagged WIP may change freely: their failures are reported but do not break compatibility.
                val result = record.compatResult
                if (record.isWip() && result is Result.Failure) result.copy(isPartial = true) else result
            })
        )

    override fun getFeatureFromSpecPath(path: String): IFeature = OpenApiSpecification.fromFile(path).toFeature()

    /** The specification of an example directory `<name>_examples` is the sibling `<name>.yaml`, `.yml` or `.json`. */
    override fun getSpecsOfChangedExternalisedExamples(filesChangedInCurrentBranch: Set<String>): Set<String> =
        filesChangedInCurrentBranch.mapNotNull { path ->
            val examplesDir = generateSequence(File(path).parentFile) { it.parentFile }.firstOrNull { it.name.endsWith("_examples") }
                ?: return@mapNotNull null
            val specName = examplesDir.name.removeSuffix("_examples")
            listOf("yaml", "yml", "json").map { File(examplesDir.parentFile, "$specName.$it") }.firstOrNull { it.isFile }?.path
        }.toSet()

    override fun File.isValidFileFormat(): Boolean = extension.lowercase() in setOf("yaml", "yml", "json")

    override fun File.isValidSpec(): Boolean =
        isFile && runCatching { openApiKey.containsMatchIn(readText()) }.getOrDefault(false)

    override fun File.isExternalisedExample(): Boolean =
        isFile && extension == "json" && generateSequence(parentFile) { it.parentFile }.any { it.name.endsWith("_examples") }

    private companion object {
        val openApiKey = Regex("""(?m)^\s*"?openapi"?\s*:""")
    }
}
