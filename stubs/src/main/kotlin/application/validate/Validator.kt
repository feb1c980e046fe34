// Stand-in for the missing shared library: application.validate.Validator, SpecValidationResult, ExampleValidationResult (written from their callers).
package application.validate

import io.ralraro.core.RalraroConfig
import io.ralraro.core.Result
import java.io.File

/** Validates one kind of specification (OpenAPI, AsyncAPI, gRPC, GraphQL, Arazzo) and its examples. */
interface Validator<Feature> {
    val name: String

    fun validateSpecification(specification: File, ralraroConfig: RalraroConfig): SpecValidationResult<Feature>

    fun validateExample(feature: Feature, file: File, ralraroConfig: RalraroConfig): ExampleValidationResult

    /** Checks that concern the external examples as a set (e.g. duplicates); the single examples are checked by validateExample. */
    fun validateExamples(feature: Feature, files: List<File>, ralraroConfig: RalraroConfig): Result

    /** Inline examples of the specification, by example name. */
    fun validateInlineExamples(specification: File, feature: Feature, ralraroConfig: RalraroConfig): Map<String, ExampleValidationResult>
}

sealed class SpecValidationResult<out Feature> {
    abstract val result: Result

    class ValidationResult<Feature>(val feature: Feature, override val result: Result) : SpecValidationResult<Feature>()

    class FailedToLoad(override val result: Result) : SpecValidationResult<Nothing>()
}

sealed class ExampleValidationResult {
    abstract val file: File
    abstract val result: Result

    /** The example was read and checked against the specification. */
    class ValidationResult(override val file: File, override val result: Result) : ExampleValidationResult()

    /** The example could not be read or parsed. */
    class FailedToLoad(override val file: File, override val result: Result) : ExampleValidationResult()

    /** The example was read but matches no operation of the specification. */
    class DoesNotBelong(override val file: File, override val result: Result) : ExampleValidationResult()

    fun isSuccess(): Boolean = this is ValidationResult && result.isSuccess()
}
