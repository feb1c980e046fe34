/*
 * Runs the backward-compatibility check for gRPC proto specs as a picocli command, supplying proto
 * loading, file filtering and scenario comparison to the shared base command. Each spec path is
 * loaded into a GrpcFeature. Each old scenario is then matched against the new feature, and the
 * failures that are not fluffy are gathered into one result. Setup runs in the constructor.
 * Shutdown deletes the .pb descriptor files left in the working directory.
 */
package io.ralraro.grpc.backwardcompat

import application.backwardCompatibility.BackwardCompatibilityCheckBaseCommand
import application.backwardCompatibility.BackwardCompatibilityCheckOptions
import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.core.IFeature
import io.ralraro.core.NewAndOldSpecificationResponseMismatches
import io.ralraro.core.Result
import io.ralraro.core.Results
import io.ralraro.core.log.logger
import io.ralraro.grpc.application.GrpcTemplateCommand
import io.ralraro.grpc.feature.GrpcFeature
import io.ralraro.grpc.proto2.ProtoSpec
import io.ralraro.grpc.scenario.GrpcScenario
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.RalraroFeature
import io.ralraro.license.core.RalraroProtocol
import picocli.CommandLine
import java.io.File

@CommandLine.Command(
    name = "backward-compatibility-check",
    mixinStandardHelpOptions = true,
    description = ["Check backward compatibility of a grpc specification"]
)
class GrpcBackwardCompatibilityCommand(
    options: BackwardCompatibilityCheckOptions = BackwardCompatibilityCheckOptions()
) : GrpcTemplateCommand,
    BackwardCompatibilityCheckBaseCommand(options) {
    /**
     * Info logging is muted only while setup runs, and is switched back on before the constructor
     * returns.
     */
    init {
        logger.disableInfoLogging()
        setup()
        logger.enableInfoLogging()
    }

    override fun onShutdown() {
        logger.disableInfoLogging()
        kotlin.runCatching {
            // Removes the descriptor files written by getFeatureFromSpecPath. The ?. skips
            // deletion when listFiles returns null, and runCatching swallows any deletion error.
            File(".").listFiles()?.filter { it.extension == "pb" }?.forEach { it.delete() }
            logger.enableInfoLogging()
        }
    }

    override fun checkBackwardCompatibility(
        oldFeature: IFeature,
        newFeature: IFeature
    ): BackwardCompatibilityCheckResult {
        LicenseResolver.utilize(LicensedProduct.ENTERPRISE, RalraroFeature.BACKWARD_COMPATIBILITY_CHECK, listOf(RalraroProtocol.GRPC))

        // Collects the results of every old scenario into one Results, then applies distinct().
        // Both casts need GrpcFeature inputs and throw ClassCastException for anything else.
        val results = (oldFeature as GrpcFeature).scenarios.fold(Results()) { accumulated, scenario ->
            accumulated.copy(results = accumulated.results.plus((newFeature as GrpcFeature).findIncompatibleResults(scenario)))
        }.distinct()

        return BackwardCompatibilityCheckResult(results)
    }

    override fun getFeatureFromSpecPath(path: String): IFeature {
        logger.disableInfoLogging()

        // The descriptor set is written next to the working directory as <spec name>.pb
        val proto = try {
            // The descriptor file name comes from the spec's base name, so orders.proto gives
            // orders.pb. The finally block turns info logging back on even when loading throws.
            ProtoSpec.FACTORY.loadFromDescriptor(
                File(path),
                File(path).nameWithoutExtension + ".pb"
            ).toContract()
        } finally {
            logger.enableInfoLogging()
        }

        return proto
    }

    override fun getSpecsOfChangedExternalisedExamples(filesChangedInCurrentBranch: Set<String>): Set<String>  {
        return emptySet()
    }

    override fun File.isValidSpec(): Boolean {
        if (this.extension != "proto") {
            return false
        }

        // Any ancestor directory counts, not just the grandparent. For example,
        // "x/.ralraro_grpc_working_dir/y/z.proto" is rejected.
        val hasGrpcWorkingDirectoryAsProtoFileGrandParent = generateSequence(this.parentFile, File::getParentFile).any { dir ->
            dir.name == ".ralraro_grpc_working_dir"
        }

        return !hasGrpcWorkingDirectoryAsProtoFileGrandParent
    }

    override fun File.isExternalisedExample(): Boolean {
        // A .json file counts only if some ancestor directory's name ends in _examples. For
        // example, a/orders_examples/x/ok.json qualifies, while a/ok.json does not.
        if (this.isFile && this.extension == "json") {
            val hasExampleDirectoryAsParent = generateSequence(this.parentFile, File::getParentFile).any { dir ->
                dir.name.endsWith("_examples")
            }

            return hasExampleDirectoryAsParent
        }

        return false
    }

    override fun getSpecsReferringTo(schemaFiles: Set<String>): Set<String> {
        return emptySet()
    }

    override fun File.isValidFileFormat(): Boolean {
        return this.isValidSpec()
    }

    /**
     * These overrides call GrpcTemplateCommand's implementations explicitly, because the class
     * inherits these members from both supertypes.
     */
    override fun setup(shutdownRegistrar: ShutdownRegistrar) {
        super<GrpcTemplateCommand>.setup(shutdownRegistrar)
    }

    override fun addShutdownHook(shutdownRegistrar: ShutdownRegistrar) {
        super<GrpcTemplateCommand>.addShutdownHook(shutdownRegistrar)
    }

    override fun saveProtoResourcesFromJarInTempProtoFilesDir() {
        super<GrpcTemplateCommand>.saveProtoResourcesFromJarInTempProtoFilesDir()
    }

    override fun deleteDirectoryRecursively(directory: File) {
        super<GrpcTemplateCommand>.deleteDirectoryRecursively(directory)
    }

    /**
     * Matches one old scenario against the new scenarios and drops row failures that are fluffy.
     * Each remaining match is paired with whether the old response pattern encompasses the new
     * one, and pairs whose response check is fluffy are dropped as well.
     */
    private fun GrpcFeature.findIncompatibleResults(oldScenario: GrpcScenario): List<Result> {
        return this.matchScenario(oldScenario).map { (newScenario, result) ->
            newScenario to result.updateScenario(newScenario)
        }.filterNot { (_, result) ->
            result.let { it is Result.Failure && it.isFluffy() }
        }.map { (newScenario, result) ->
            result to oldScenario.rpc.responsePattern.encompasses(
                newScenario.rpc.responsePattern,
                oldScenario.rpc.resolver.copy(mismatchMessages = NewAndOldSpecificationResponseMismatches),
                newScenario.rpc.resolver.copy(mismatchMessages = NewAndOldSpecificationResponseMismatches)
            )
        }.filterNot { (_, encompassingResult) ->
            encompassingResult.isFluffy()
        }.let { mismatched ->
            when {
                // No remaining match means the old RPC has no counterpart, and the failure is
                // reported against the old scenario.
                mismatched.isEmpty() -> {
                    listOf(Result.Failure("This RPC method exists in the old contract but not in the new contract").updateScenario(oldScenario))
                }

                // One match that passes both the row check and the response check is enough to
                // pass, even when other matches failed.
                mismatched.any { pair -> pair.first is Result.Success && pair.second is Result.Success } -> {
                    listOf(Result.Success())
                }

                else -> {
                    // Every failure from every pair is reported. For example, two matches that
                    // each fail only on the response give two failures.
                    mismatched.flatMap { (rowResult, responsePatternResult) ->
                        listOf(rowResult, responsePatternResult)
                    }.filterIsInstance<Result.Failure>()
                }
            }
        }
    }
}
