/*
 * Loads AsyncAPI specs and externalised example files for the generic validation contract. A spec
 * is built through the AsyncAPI spec factory and its metadata is returned. Each example is loaded
 * and then checked against that metadata. The outcome becomes a load failure, a pass or fail
 * result, or a does-not-belong result.
 */
package io.ralraro.async.internal.cli

import application.validate.ExampleValidationResult
import application.validate.SpecValidationResult
import application.validate.Validator
import io.ralraro.async.ExecutionMode
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.example.ExternalisedExample
import io.ralraro.async.example.ExternalisedExampleValidator
import io.ralraro.async.internal.bindings.AsyncFeatureMetadata
import io.ralraro.async.internal.bindings.AsyncSpec
import io.ralraro.async.internal.execution.operation.OperationExchange
import io.ralraro.core.Result
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.HasException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.toFailure
import java.io.File

/**
 * A minimal [Validator] for AsyncAPI specifications and their externalised examples.
 */
internal class AsyncApiValidator : Validator<AsyncFeatureMetadata> {
    override val name: String = "AsyncAPI"
    /**
     * Used for spec creation, example loading and example validation alike, so all three run in
     * the same mode.
     */
    private val executionMode = ExecutionMode.VALIDATE

    override fun validateSpecification(
        specification: File,
        ralraroConfig: RalraroConfig,
    ): SpecValidationResult<AsyncFeatureMetadata> =
        try {
            // Any Throwable from reading or building the spec is caught below and reported as a
            // load failure rather than propagated.
            val spec = AsyncSpec.FACTORY.createSpec(SpecExecutionInfo.from(specification), executionMode)
            val featureMetadata = spec.featureMetadata
            // The returned metadata is a copy whose resolver is a copy made with `true`, so the
            // spec's own metadata object is not the one passed on.
            val feature = featureMetadata.copy(resolver = featureMetadata.resolver.copy(true))
            SpecValidationResult.ValidationResult(feature, Result.Success())
        } catch (e: Throwable) {
            SpecValidationResult.FailedToLoad(e.toFailure())
        }

    override fun validateExample(
        feature: AsyncFeatureMetadata,
        file: File,
        ralraroConfig: RalraroConfig,
    ): ExampleValidationResult {
        val example =
            try {
                // A null from the loader becomes an IllegalStateException through error(), so a
                // null result and a thrown exception both end in the catch below.
                ExternalisedExample.from(file, executionMode) ?: error("Failed to load Async Example")
            } catch (e: Throwable) {
                // Returns from validateExample at once, so an example that fails to load is never
                // validated.
                return ExampleValidationResult.FailedToLoad(file, e.toFailure())
            }

        // realise picks one of three handlers: a matched exchange gives a pass, a failure keeps
        // its own failure, and an exception gives a does-not-belong result naming the example.
        return ExternalisedExampleValidator
            .validateExample(example, feature, executionMode)
            .realise(
                { exchange, s -> successfulExampleResult(file, exchange, s) },
                { failedExampleResult(file, it) },
                { doesNotBelongResult(file, example, it) },
            )
    }

    override fun validateExamples(
        feature: AsyncFeatureMetadata,
        files: List<File>,
        ralraroConfig: RalraroConfig,
    ): Result = Result.Success()

    override fun validateInlineExamples(
        specification: File,
        feature: AsyncFeatureMetadata,
        ralraroConfig: RalraroConfig,
    ): Map<String, ExampleValidationResult> = mapOf()

    private fun successfulExampleResult(
        file: File,
        exchange: OperationExchange,
        s: String?,
    ): ExampleValidationResult.ValidationResult = ExampleValidationResult.ValidationResult(file, Result.Success())

    private fun failedExampleResult(
        file: File,
        failure: HasFailure<*>,
    ): ExampleValidationResult.ValidationResult = ExampleValidationResult.ValidationResult(file, failure.failure)

    private fun doesNotBelongResult(
        file: File,
        example: ExternalisedExample,
        e: HasException<*>,
    ): ExampleValidationResult.DoesNotBelong =
        ExampleValidationResult.DoesNotBelong(
            file,
            Result.Failure(
                "Invalid example '${example.name}'. Failed to find the reason for failure. " +
                    "Please check if the example is schema valid.",
            ),
        )
}
