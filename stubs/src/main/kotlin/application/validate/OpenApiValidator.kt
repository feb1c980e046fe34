// Stand-in for the missing shared library: the OpenAPI validator behind application.validate.ValidateCommand (written from its callers).
package application.validate

import io.ralraro.core.DefaultMismatchMessages
import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.NoBodyValue
import io.ralraro.core.RalraroConfig
import io.ralraro.core.Result
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.core.pattern.toFailure
import io.ralraro.loader.SpecCompatibilityChecker
import io.ralraro.mock.ScenarioStub
import java.io.File

/** Validates OpenAPI specifications and their JSON examples (http-request / http-response). */
internal class OpenApiValidator : Validator<Feature> {
    override val name: String = "OpenAPI"

    override fun validateSpecification(specification: File, ralraroConfig: RalraroConfig): SpecValidationResult<Feature> =
        try {
            SpecValidationResult.ValidationResult(parseContractFileToFeature(specification.path, ralraroConfig = ralraroConfig), Result.Success())
        } catch (e: Throwable) {
            SpecValidationResult.FailedToLoad(e.toFailure())
        }

    override fun validateExample(feature: Feature, file: File, ralraroConfig: RalraroConfig): ExampleValidationResult {
        val stub = try {
            ScenarioStub.readFromFile(file)
        } catch (e: Throwable) {
            return ExampleValidationResult.FailedToLoad(file, e.toFailure())
        }
        return validateStub(feature, file, stub)
    }

    /** Two examples with the same request compete: which one a mock answers with is undecided. */
    override fun validateExamples(feature: Feature, files: List<File>, ralraroConfig: RalraroConfig): Result {
        val stubs = files.mapNotNull { file -> runCatching { file to ScenarioStub.readFromFile(file) }.getOrNull() }
        val duplicates = stubs.groupBy { (_, stub) -> stub.requestElsePartialRequest() }.values.filter { it.size > 1 }
        if (duplicates.isEmpty()) return Result.Success()
        return Result.fromResults(duplicates.map { group ->
            Result.Failure("These examples have the same request: ${group.joinToString { it.first.name }}")
        })
    }

    override fun validateInlineExamples(specification: File, feature: Feature, ralraroConfig: RalraroConfig): Map<String, ExampleValidationResult> =
        feature.inlineNamedStubs.associate { named -> named.name to validateStub(feature, specification, named.stub) }

    private fun validateStub(feature: Feature, file: File, stub: ScenarioStub): ExampleValidationResult {
        val request = stub.requestElsePartialRequest()
        val response = stub.responseElsePartialResponse()
        val scenario = feature.identifierMatchingScenario(request, response)
            ?: feature.identifierMatchingScenario(request)
            ?: return ExampleValidationResult.DoesNotBelong(
                file,
                Result.Failure("No operation in ${feature.path} matches ${request.method} ${request.path} with status ${response.status}"),
            )
        // An example may leave out the Content-Type headers; the mock sends the operation's own.
        val result = scenario.matches(
            withContentType(request, scenario.requestContentType),
            withContentType(response, scenario.responseContentType),
            DefaultMismatchMessages,
            feature.flagsBased,
            isPartial = stub.isPartial,
        )
        return ExampleValidationResult.ValidationResult(file, result)
    }

    private fun withContentType(request: HttpRequest, contentType: String?): HttpRequest =
        if (contentType == null || request.headers.keys.any { it.equals(CONTENT_TYPE, ignoreCase = true) } || request.body is NoBodyValue) request
        else request.copy(headers = request.headers + (CONTENT_TYPE to contentType))

    private fun withContentType(response: HttpResponse, contentType: String?): HttpResponse =
        if (contentType == null || response.headers.keys.any { it.equals(CONTENT_TYPE, ignoreCase = true) }) response
        else response.copy(headers = response.headers + (CONTENT_TYPE to contentType))

    private companion object {
        const val CONTENT_TYPE = "Content-Type"
    }

    /** OpenAPI specifications (YAML or JSON with an `openapi` key) and JSON examples. */
    object CompatibilityChecker : SpecCompatibilityChecker {
        private val openApiKey = Regex("""(?m)^\s*"?openapi"?\s*:""")

        override fun isCompatibleSpecification(file: File, ralraroConfig: RalraroConfig): Boolean =
            file.extension.lowercase() in setOf("yaml", "yml", "json") &&
                runCatching { openApiKey.containsMatchIn(file.readText()) }.getOrDefault(false)

        override fun isCompatibleExample(file: File, ralraroConfig: RalraroConfig): Boolean = file.extension.lowercase() == "json"
    }
}
