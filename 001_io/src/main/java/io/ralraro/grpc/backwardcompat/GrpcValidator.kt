/*
 * Implements the generic Validator contract for protobuf specifications. A spec file is loaded
 * into gRPC features through ProtoSpec, using settings resolved from the Ralraro configuration.
 * Each external example file is then parsed and checked against those features. Load failures in
 * either step come back as FailedToLoad results rather than as exceptions. Bulk example checks
 * always succeed, and inline examples always yield an empty map.
 */
package io.ralraro.grpc.backwardcompat

import application.validate.ExampleValidationResult
import application.validate.SpecValidationResult
import application.validate.Validator
import io.ralraro.core.Result
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.toFailure
import io.ralraro.grpc.example.ExternalisedExample
import io.ralraro.grpc.command.config.GrpcConfig
import io.ralraro.grpc.command.config.GrpcMockConfig
import io.ralraro.grpc.command.config.GrpcTestConfig
import io.ralraro.grpc.model.GrpcFeature
import io.ralraro.grpc.proto2.ProtoSpec
import io.ralraro.reporter.model.SpecType
import java.io.File

internal class GrpcValidator : Validator<List<GrpcFeature>> {
    override val name: String = "gRPC"

    override fun validateSpecification(specification: File, ralraroConfig: RalraroConfig): SpecValidationResult<List<GrpcFeature>> {
        val settings = resolveSettings(specification, ralraroConfig)
        // runCatching turns any exception thrown while loading into a failed Kotlin Result, which
        // is then converted into a FailedToLoad failure.
        val feature = runCatching { ProtoSpec.FACTORY.load(specification, settings) }
        if (feature.isSuccess) return SpecValidationResult.ValidationResult(feature.getOrThrow(), Result.Success())
        // exceptionOrNull cannot be null here, because the success case has already returned
        // above.
        return SpecValidationResult.FailedToLoad(feature.exceptionOrNull()!!.toFailure())
    }

    override fun validateExample(feature: List<GrpcFeature>, file: File, ralraroConfig: RalraroConfig): ExampleValidationResult {
        // Catching Throwable means any read or parse error, including I/O errors from readText,
        // ends this file's validation with FailedToLoad.
        val example = try {
            ExternalisedExample.from(file.readText(), file.nameWithoutExtension)
        } catch (exception: Throwable) {
            return ExampleValidationResult.FailedToLoad(file, exception.toFailure())
        }

        return ExampleValidationResult.ValidationResult(file, ExternalisedExample.validate(example, feature, file))
    }

    override fun validateExamples(feature: List<GrpcFeature>, files: List<File>, ralraroConfig: RalraroConfig): Result {
        return Result.Success()
    }

    override fun validateInlineExamples(specification: File, feature: List<GrpcFeature>, ralraroConfig: RalraroConfig): Map<String, ExampleValidationResult> {
        return emptyMap()
    }

    // Test settings take precedence over stub settings; defaults apply when neither is configured
    private fun resolveSettings(file: File, config: RalraroConfig): GrpcConfig {
        val testConfig = config.testConfigFor(file, SpecType.PROTOBUF)
        // A present config whose resolved map is empty counts the same as a missing one, so
        // resolution falls through to the stub settings.
        val resolvedTestConfig = testConfig?.resolvedConfig().orEmpty()
        if (resolvedTestConfig.isNotEmpty()) {
            return GrpcTestConfig.fromMap(resolvedTestConfig)
        }

        val stubConfig = config.stubConfigFor(file, SpecType.PROTOBUF)
        val resolvedStubConfig = stubConfig?.resolvedConfig().orEmpty()
        return if (resolvedStubConfig.isNotEmpty()) GrpcMockConfig.fromMap(resolvedStubConfig) else GrpcMockConfig()
    }
}
