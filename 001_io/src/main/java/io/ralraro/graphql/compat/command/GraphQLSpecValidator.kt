/*
 * Validates GraphQL specification files and single example files for a generic Validator contract,
 * turning exceptions into result objects instead of letting them escape. A spec is parsed into a
 * Feature, and that Feature is then the only one an example is checked against; the bulk and
 * inline example checks report nothing.
 */
package io.ralraro.graphql.compat.command

import application.validate.ExampleValidationResult
import application.validate.SpecValidationResult
import application.validate.Validator
import io.ralraro.core.Feature
import io.ralraro.core.Result
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.toFailure
import io.ralraro.graphql.compat.example.GraphQLExampleMismatchException
import io.ralraro.graphql.compat.example.validation.GraphQLExampleValidator
import io.ralraro.graphql.field.GraphQLSpecification
import io.ralraro.graphql.examples.GraphQLExample
import java.io.File

internal class GraphQLSpecValidator : Validator<Feature> {
    override val name: String = "GraphQL"

    /**
     * Parsing and conversion share one try, so any throwable from either, such as an unreadable
     * file, yields FailedToLoad with the exception converted to a failure.
     */
    override fun validateSpecification(specification: File, ralraroConfig: RalraroConfig): SpecValidationResult<Feature> {
        return try {
            val feature = GraphQLSpecification
                .parseFile(specification.canonicalPath)
                .toFeature(false)
            SpecValidationResult.ValidationResult(feature, Result.Success())
        } catch (ex: Throwable) {
            SpecValidationResult.FailedToLoad(ex.toFailure())
        }
    }

    override fun validateExample(feature: Feature, file: File, ralraroConfig: RalraroConfig): ExampleValidationResult {
        // Parsing has its own try so a malformed example file is reported as FailedToLoad, kept
        // apart from an example that parses but does not match.
        val example = try {
            GraphQLExample.parseExample(file)
        } catch (ex: Throwable) {
            return ExampleValidationResult.FailedToLoad(file, ex.toFailure())
        }

        return try {
            // Only the given feature is offered and failFast stops at the first problem; returning
            // normally is the sole success path.
            GraphQLExampleValidator.validate(example, file, listOf(feature), failFast = true)
            ExampleValidationResult.ValidationResult(file, Result.Success())
        } catch (ex: Throwable) {
            // A mismatch cause means the example belongs to another specification
            when (ex.cause) {
                is GraphQLExampleMismatchException -> ExampleValidationResult.DoesNotBelong(file, ex.toFailure())
                else -> ExampleValidationResult.ValidationResult(file, ex.toFailure())
            }
        }
    }

    override fun validateExamples(feature: Feature, files: List<File>, ralraroConfig: RalraroConfig): Result {
        // Always succeeds without reading the files or the feature.
        return Result.Success()
    }

    override fun validateInlineExamples(
        specification: File,
        feature: Feature,
        ralraroConfig: RalraroConfig
    ): Map<String, ExampleValidationResult> {
        // No inline examples are extracted, so the result is always an empty map.
        return emptyMap()
    }
}
