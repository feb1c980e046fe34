// Stand-in for the missing shared library: the OpenAPI validator behind application.validate.ValidateCommand (written from its callers).
package application.validate

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import io.ralraro.conversions.OpenApiSpecification
import io.ralraro.core.DefaultMismatchMessages
import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.NoBodyValue
import io.ralraro.core.RalraroConfig
import io.ralraro.core.Result
import io.ralraro.core.pattern.toFailure
import io.ralraro.loader.SpecCompatibilityChecker
import io.ralraro.mock.ScenarioStub
import java.io.File

/** Validates OpenAPI specifications and their JSON examples (http-request / http-response). */
internal class OpenApiValidator : Validator<Feature> {
    override val name: String = "OpenAPI"

    override fun validateSpecification(specification: File, ralraroConfig: RalraroConfig): SpecValidationResult<Feature> =
        try {
            // The parser's messages (e.g. an unresolved $ref) are the specification's own problems.
            val openApi = OpenApiSpecification.fromFile(specification.canonicalPath)
            SpecValidationResult.ValidationResult(openApi.toFeature(ralraroConfig), Result.fromFailures(openApi.parseMessages.map { Result.Failure(it) }))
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

    /** Competing examples are left to the listeners of afterLoadingStaticExamples, which apply STRICT or LENIENT. */
    override fun validateExamples(feature: Feature, files: List<File>, ralraroConfig: RalraroConfig): Result = Result.Success()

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
        // A schema the example reaches may be missing (an unresolved $ref): reported as the example's failure.
        val result = runCatching {
            scenario.matches(
                withContentType(request, scenario.requestContentType),
                withContentType(response, scenario.responseContentType),
                DefaultMismatchMessages,
                feature.flagsBased,
                isPartial = stub.isPartial,
            )
        }.getOrElse { it.toFailure() }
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
        /** The `openapi` key must be at the top of the document (a config may hold one deeper, in run options). */
        override fun isCompatibleSpecification(file: File, ralraroConfig: RalraroConfig): Boolean =
            file.extension.lowercase() in setOf("yaml", "yml", "json") &&
                runCatching { ObjectMapper(YAMLFactory()).readTree(file).has("openapi") }.getOrDefault(false)

        override fun isCompatibleExample(file: File, ralraroConfig: RalraroConfig): Boolean = file.extension.lowercase() == "json"
    }
}
