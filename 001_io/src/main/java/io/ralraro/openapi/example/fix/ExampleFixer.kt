/*
 * Repairs example files and inline stubs so they fit a parsed feature, and writes the repaired
 * JSON back to the same file. Loading a file as an ExampleFromFile decides the route. A loaded
 * example is matched to a scenario by request and response identifiers and passed to
 * scenario.fixRequestResponse. A load failure goes to schema-example validation. A load exception
 * goes to the feature-independent fuzzy fixer. Every write passes through serializeFixedExample,
 * which uses the shared traceCache to restore the original file's templates, and every real fix
 * records an EXAMPLES_FIXED license use.
 */
package io.ralraro.openapi.example.fix

import io.ralraro.conversions.ExampleFromFile
import io.ralraro.conversions.NoSecurityScheme
import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.core.examples.module.ExampleValidationModule
import io.ralraro.core.examples.server.FixExampleResponse
import io.ralraro.core.examples.server.SchemaExample
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.core.pattern.HasException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.value.Value
import io.ralraro.enterprise.templating.json.cache.TemplateTraceCache
import io.ralraro.enterprise.json.template.TemplateableDocument
import io.ralraro.enterprise.template.trace.TemplateTraceIndex
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.RalraroFeature
import io.ralraro.license.core.RalraroProtocol
import io.ralraro.mock.FuzzyExampleJsonValidator
import io.ralraro.mock.ScenarioStub
import io.ralraro.mock.mockFromJSON
import io.ralraro.openapi.json.JsonValueAdapter
import io.ralraro.openapi.service.OpenApiExamplePreProcessorAttributes
import java.io.File

/**
 * flagsBased only reaches contract parsing; fixing itself reads feature.flagsBased.
 */
class ExampleFixer(
    private val validationModule: ExampleValidationModule, private val flagsBased: Boolean = false
) {
    /**
     * This same adapter instance is handed to the cache and to every TemplateableDocument built
     * during serialization.
     */
    private val traceIndexer: JsonValueAdapter = JsonValueAdapter()
    private val traceCache: TemplateTraceCache<Value> = TemplateTraceCache(traceIndexer)

    /**
     * A null result makes serializeFixedExample write plain JSON, with no template restoration.
     */
    fun ScenarioStub.traceIndexOf(): TemplateTraceIndex<Value>? {
        return OpenApiExamplePreProcessorAttributes.getTraceIndex(preProcessorAttributes)
    }

    /**
     * Any throwable, parse failures included, becomes a response carrying the cause message
     * instead of propagating.
     */
    fun fixExampleFromContract(contractFile: File, exampleFile: File): FixExampleResponse {
        return try {
            val feature = parseContractFileToFeature(contractFile, flagsBased = flagsBased)
            fixExampleFile(feature, exampleFile)
        } catch (e: Throwable) {
            FixExampleResponse(exampleFile, exceptionCauseMessage(e))
        }
    }

    /**
     * The ExampleResult is discarded, so a plain success response means only that nothing threw,
     * whether the file was rewritten or skipped.
     */
    fun fixExampleFile(feature: Feature, file: File): FixExampleResponse {
        return try {
            processFileExampleDirect(feature, file)
            FixExampleResponse(file)
        } catch (e: Throwable) {
            FixExampleResponse(file, exceptionCauseMessage(e))
        }
    }

    /**
     * Unlike the other results, a failure here is keyed by canonical path rather than by file
     * name.
     */
    fun fixLoadedExample(feature: Feature, exampleFile: ExampleFromFile): ExampleResult {
        return try {
            validateAndFixExample(feature, exampleFile)
        } catch (e: Throwable) {
            ExampleResult(ResultStatus.FAILED, exampleFile.file.canonicalPath, exampleFile, e)
        }
    }

    /**
     * Both branches fill empty bodies after fixing; the fuzzy inline check alone picks between
     * feature-aware and standalone repair.
     */
    fun fixInlineExample(feature: Feature, stub: ScenarioStub): ScenarioStub {
        return if (FuzzyExampleJsonValidator.matchesInlineExample(stub.rawJsonData).isSuccess()) {
            fixInlineExampleInFeature(feature, stub).fillEmptyBodies()
        } else {
            fixStandaloneInlineExample(stub).fillEmptyBodies()
        }
    }

    /**
     * The fuzzily repaired JSON is rebuilt into a stub that keeps the original filePath, and
     * license use is recorded after the rebuild.
     */
    private fun fixStandaloneInlineExample(stub: ScenarioStub): ScenarioStub {
        return FuzzyExampleJsonValidator.fixInlineExample(stub.rawJsonData).let {
            mockFromJSON(it.jsonObject, false, stub.filePath)
        }.also {
            LicenseResolver.utilize(LicensedProduct.ENTERPRISE, RalraroFeature.EXAMPLES_FIXED, listOf(RalraroProtocol.HTTP), emptySet())
        }
    }

    private fun fixInlineExampleInFeature(feature: Feature, stub: ScenarioStub): ScenarioStub {
        if (validationModule.validateExample(feature, stub).isSuccess()) {
            return stub
        }

        val scenario = feature.identifierMatchingScenario(stub.request, stub.response)
            ?: throw Exception("No scenario found for inline example: '${stub.nameOrFileName}'")

        LicenseResolver.utilize(LicensedProduct.ENTERPRISE, RalraroFeature.EXAMPLES_FIXED, listOf(RalraroProtocol.HTTP), emptySet())
        return fixRequestResponse(
            stub,
            scenario.copy(httpRequestPattern = scenario.httpRequestPattern.copy(securitySchemes = listOf(NoSecurityScheme()))),
            feature
        )
    }

    /**
     * A Failure in validationErrors routes to the standalone fuzzy fix, which ignores the feature;
     * a Success goes through scenario matching and validation.
     */
    fun validateAndFixExample(feature: Feature, example: ExampleFromFile): ExampleResult {
        return when (example.validationErrors) {
            is Result.Failure -> fixStandaloneExample(example)
            is Result.Success -> fixExampleForScenario(example.file, feature, example)
        }
    }

    /**
     * HasValue yields a SKIPPED pre-result, HasException yields a rewritten SUCCEDED one, and
     * HasFailure returns straight from schema handling. The first two then get a scenario pass.
     */
    fun processExampleFile(feature: Feature, file: File): ExampleResult {
        val example = ExampleFromFile.fromFile(file)
        val filePreProcessingResult = when (example) {
            is HasValue -> ExampleResult(ResultStatus.SKIPPED, file.name, example.value)
            is HasFailure -> return fixSchemaExample(feature, file)
            is HasException -> fixExampleWithoutFeature(file)
        }
        // A pre-result without an example cannot be matched to a scenario, so it is returned as
        // is.
        val preProcessedExample: ExampleFromFile = filePreProcessingResult.example ?: return filePreProcessingResult

        val processedExample = fixExampleForScenario(file, feature, preProcessedExample)
        // If preprocessing already rewrote the file but the scenario pass found nothing to fix,
        // the rewrite still counts. For example, SUCCEDED followed by SKIPPED reports SUCCEDED;
        // any other pair keeps the scenario pass status.
        return processedExample.copy(
            status = if (filePreProcessingResult.status == ResultStatus.SUCCEDED && processedExample.status == ResultStatus.SKIPPED) {
                ResultStatus.SUCCEDED
            } else {
                processedExample.status
            }
        )
    }

    /**
     * Dispatch matches processExampleFile, except that the standalone-fixed result is returned
     * without a scenario pass.
     */
    fun processFileExampleDirect(feature: Feature, file: File): ExampleResult {
        return when (val example = ExampleFromFile.fromFile(file)) {
            is HasValue -> fixExampleForScenario(file, feature, example.value)
            is HasFailure -> fixSchemaExample(feature, file)
            is HasException -> fixExampleWithoutFeature(file)
        }
    }

    /**
     * Only a Success skips; any other validation result rewrites the file and reports SUCCEDED.
     */
    private fun fixSchemaExample(feature: Feature, file: File): ExampleResult {
        return when (validationModule.validateSchemaExample(feature, file)) {
            is Result.Success -> ExampleResult(ResultStatus.SKIPPED, file.name)
            else -> {
                LicenseResolver.utilize(LicensedProduct.ENTERPRISE, RalraroFeature.EXAMPLES_FIXED, listOf(RalraroProtocol.HTTP), emptySet())
                writeSchemaExample(file, feature)
                ExampleResult(ResultStatus.SUCCEDED, file.name)
            }
        }
    }

    /**
     * Scenario lookup runs before validation, so an example matching no scenario throws even when
     * it would otherwise validate.
     */
    private fun fixExampleForScenario(file: File, feature: Feature, example: ExampleFromFile): ExampleResult {
        val scenario = feature.identifierMatchingScenario(example.request, example.response)
            ?: throw Exception("No scenario found for example: '${file.name}'")

        return when (validationModule.validateExample(feature, example)) {
            is Result.Success -> ExampleResult(ResultStatus.SKIPPED, file.name, example)
            else -> {
                LicenseResolver.utilize(LicensedProduct.ENTERPRISE, RalraroFeature.EXAMPLES_FIXED, listOf(RalraroProtocol.HTTP), emptySet())
                ExampleResult(ResultStatus.SUCCEDED, file.name, fixAndWriteExample(file, scenario, feature, example))
            }
        }
    }

    /**
     * The file receives the template-restored text, while the returned ExampleFromFile carries the
     * fixed stub's plain JSON as rawJsonData.
     */
    private fun fixAndWriteExample(file: File, scenario: Scenario, feature: Feature, example: ExampleFromFile): ExampleFromFile {
        val fixedStub = fixRequestResponse(example.scenarioStub, scenario, feature).fillEmptyBodies()
        file.writeText(serializeFixedExample(example.scenarioStub, fixedStub))
        return fixedStub.copy(rawJsonData = fixedStub.toJSON()).let {
            ExampleFromFile(it, file)
        }
    }

    /**
     * The response is always replaced by the fixed one; whether the fixed request replaces the
     * original depends on selectFixedRequest.
     */
    private fun fixRequestResponse(stub: ScenarioStub, scenario: Scenario, feature: Feature): ScenarioStub {
        val request = stub.requestElsePartialRequest()
        val (fixedRequest, fixedResponse) = scenario.fixRequestResponse(
            request,
            stub.response(),
            feature.flagsBased,
            stub.isPartial
        )
        return stub.updateRequest(selectFixedRequest(scenario, request, fixedRequest)).updateResponse(fixedResponse)
    }

    // Keeps the original file's templates by resolving the fixed JSON against the original trace index.
    private fun serializeFixedExample(
        originalStub: ScenarioStub,
        fixedStub: ScenarioStub
    ): String {
        // Without a trace index, the fixed JSON is written as a plain literal.
        val fixedAst = fixedStub.toJSON()
        val traceIndex = originalStub.traceIndexOf()
            ?: return fixedAst.toStringLiteral()

        // A null filePath becomes an empty path for the templateable document.
        return traceCache.resolve(
            traceIndex,
            TemplateableDocument(fixedAst, traceIndexer, originalStub.filePath.orEmpty())
        ).writeBackDocument.root.toStringLiteral()
    }

    /**
     * A 405 scenario takes the fixed request with a disallowed method, and a 415 takes it with the
     * original content type. Otherwise a 400 or 422 error scenario keeps the original request
     * untouched.
     */
    private fun selectFixedRequest(scenario: Scenario, originalRequest: HttpRequest, fixedRequest: HttpRequest): HttpRequest {
        return when (scenario.status) {
            METHOD_NOT_ALLOWED -> fixedRequest.requestWithDisallowedMethod(scenario)
            UNSUPPORTED_MEDIA_TYPE -> fixedRequest.requestWithUnsupportedContentType(originalRequest, scenario)
            else -> if (scenario.shouldUseRequest()) fixedRequest else originalRequest
        }
    }

    /**
     * Fails instead of writing a 405 example whose method the scenario would allow.
     */
    private fun HttpRequest.requestWithDisallowedMethod(scenario: Scenario): HttpRequest {
        val method = scenario.disallowedMethodFor405Example()
            ?: throw IllegalArgumentException("No disallowed method is available for a 405 example")
        return copy(method = method)
    }

    /**
     * The original request's content type is moved onto the fixed request; the scenario then
     * supplies the final request, or null, which throws.
     */
    private fun HttpRequest.requestWithUnsupportedContentType(
        originalRequest: HttpRequest,
        scenario: Scenario
    ): HttpRequest {
        return scenario.requestWithValidUnsupportedContentTypeFor415Example(withContentTypeFrom(originalRequest))
            ?: throw IllegalArgumentException("No unsupported content type is available for a 415 example")
    }

    /**
     * Every Content-Type key is dropped case-insensitively, so "content-type" is dropped too. A
     * trimmed non-blank source value is added back under "Content-Type"; an absent or blank one
     * leaves no such header.
     */
    private fun HttpRequest.withContentTypeFrom(source: HttpRequest): HttpRequest {
        val headersWithoutContentType = headers.filterKeys { !it.equals("Content-Type", ignoreCase = true) }
        val contentType = source.contentType()?.trim()
        return if (contentType.isNullOrBlank()) {
            copy(headers = headersWithoutContentType)
        } else {
            copy(headers = headersWithoutContentType + ("Content-Type" to contentType))
        }
    }

    /**
     * The cast expects fromFile to yield a SchemaExample value, and the write goes to that
     * example's own file.
     */
    private fun writeSchemaExample(file: File, feature: Feature) {
        val example = SchemaExample.fromFile(file).value as SchemaExample
        val fixedValue = feature.fixSchemaFlagBased(example.discriminatorBasedOn, example.schemaBasedOn, example.value)
        example.file.writeText(fixedValue.toStringLiteral())
    }

    // Error scenarios answering 400 or 422 keep the original request.
    private fun Scenario.shouldUseRequest(): Boolean {
        // A 2xx scenario always uses the fixed request, and so does a 404 error scenario.
        return isA2xxScenario() || httpResponsePattern.status !in setOf(400, 422)
    }

    /**
     * These constants are compared with scenario.status in selectFixedRequest.
     */
    companion object {
        private const val METHOD_NOT_ALLOWED = 405
        private const val UNSUPPORTED_MEDIA_TYPE = 415
    }

    /**
     * Every call writes the file, records license use and reports SUCCEDED, without checking
     * whether the fuzzy fix changed anything.
     */
    private fun fixStandaloneExample(example: ExampleFromFile): ExampleResult {
        val fixedStubData = FuzzyExampleJsonValidator.fix(example.json)
        val fixedStub = mockFromJSON(fixedStubData.jsonObject).fillEmptyBodies()
        LicenseResolver.utilize(LicensedProduct.ENTERPRISE, RalraroFeature.EXAMPLES_FIXED, listOf(RalraroProtocol.HTTP), emptySet())

        example.file.writeText(serializeFixedExample(example.scenarioStub, fixedStub))
        return ExampleResult(
            ResultStatus.SUCCEDED,
            example.file.name,
            ExampleFromFile(fixedStub.copy(rawJsonData = fixedStub.toJSON()), example.file)
        )
    }

    /**
     * The example is built with useCurrentBaseUrl disabled before the standalone fix.
     */
    private fun fixExampleWithoutFeature(
        file: File
    ): ExampleResult {
        return fixStandaloneExample(ExampleFromFile(file, useCurrentBaseUrl = false))
    }

}
