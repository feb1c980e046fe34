/*
 * Validates an example loaded from a file against the contract it belongs to. The contract's
 * feature and the candidate example files are loaded lazily, on first use. validateExample merges
 * four results: the projected inline example structure, the special-expression occurrences at the
 * stub's trace index, a scan of the raw JSON, and a check that matches the example to exactly one
 * scenario. That last check validates security schemes against the original request and validates
 * parameters and headers against a copy with security-scheme parameters removed. Any exception
 * thrown along the way becomes a single Failure.
 */
package io.ralraro.studio.internal.core.studio.examplerows

import io.ralraro.conversions.ExampleFromFile
import io.ralraro.core.BreadCrumb.Companion.PARAMETERS
import io.ralraro.core.BreadCrumb.Companion.REQUEST
import io.ralraro.core.BreadCrumb.Companion.RESPONSE
import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.IssueSeverity
import io.ralraro.core.NamedStub
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.core.RalraroConfig
import io.ralraro.core.matchAnything
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.examples.module.ExampleValidationModule
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.enterprise.expression.SpecialExpressionScanner
import io.ralraro.enterprise.expression.toResult
import io.ralraro.openapi.example.fix.ensureJsonBody
import io.ralraro.openapi.json.JsonValueAdapter
import io.ralraro.openapi.service.OpenApiExamplePreProcessorAttributes
import io.ralraro.studio.internal.core.studio.example.mapping.OutOfSpecKeyMismatchMessages
import io.ralraro.studio.internal.core.studio.example.mapping.SecuritySchemeMismatchMessages
import java.io.File
import kotlin.LazyThreadSafetyMode.NONE

/**
 * Holds a contract file together with its parsed feature and candidate
 * example files, and validates examples imported from files against it.
 */
class ExternalExampleValidator(
    val contractFile: File,
    val ralraroConfig: RalraroConfig,
    val examplesDirectory: File = contractFile.parentFile,
    featureProvider: () -> Feature = {
        parseContractFileToFeature(
            contractFile = contractFile,
            ralraroConfig = ralraroConfig,
            lenient = true
        )
    },
    exampleFilesProvider: () -> List<File> = {
        ExampleModule(ralraroConfig).getCandidateExampleFiles(contractFile)
    }
) {
    // Lazy with no synchronization, so the contract is parsed only when a member first needs it,
    // and access is assumed to be from a single thread.
    val feature: Feature by lazy(NONE, featureProvider)
    // Each file is made canonical and duplicates are dropped by canonical path, keeping the first,
    // so "dir/../a.json" and "a.json" count once.
    val exampleFiles: List<File> by lazy(NONE) {
        exampleFilesProvider().map { it.canonicalFile }.distinctBy { it.canonicalPath }
    }
    // Reading this forces the feature to be parsed, and each inline stub's request has its
    // security-scheme parameters removed.
    val inlineNamedStubs: List<NamedStub> by lazy(NONE) { feature.inlineNamedStubs.map(::resolveStubSource) }

    // Results are combined in list order. The ContractException thrown when zero or several
    // scenarios match is caught below like any other Throwable.
    fun validateExample(
        sourceExample: ExampleFromFile,
        showDeviations: Boolean = false,
        unusedTemplateRuleSeverity: IssueSeverity = IssueSeverity.WARNING,
    ): Result {
        return try {
            val rawJson = sourceExample.toRawJson()
            val scanner = SpecialExpressionScanner(JsonValueAdapter(), showDeviations)

            // The trace index comes from the stub's preprocessor attributes and tells the scanner
            // where to look for expression occurrences.
            val traceIndex = OpenApiExamplePreProcessorAttributes.getTraceIndex(
                sourceExample.scenarioStub.preProcessorAttributes
            )
            Result.fromResults(
                listOf(
                    ExampleValidationModule(enableRuleViolationReporting = true, ralraroConfig)
                        .validateProjectedInlineExampleStructure(rawJson),
                    scanner.findOccurrences(traceIndex).toResult(),
                    scanner.scan(rawJson).toResult(),
                    validateImportedExample(sourceExample, unusedTemplateRuleSeverity)
                )
            )
        } catch (failure: Throwable) {
            // Used when the throwable carries no message.
            Result.Failure(failure.message ?: "Example could not be validated for import.")
        }
    }

    // Public entry to the same fold used internally, so callers strip requests exactly as
    // validation does.
    fun stripSecuritySchemeParams(
        scenario: Scenario,
        request: HttpRequest,
    ): HttpRequest {
        return removeSecurityParams(scenario, request)
    }

    // A stub with no source, or whose operation pointer matches no scenario, is returned
    // unchanged. Otherwise the first matching scenario's schemes strip its request.
    private fun resolveStubSource(stub: NamedStub): NamedStub {
        val source = stub.source ?: return stub
        val scenario = feature.scenarios.find { scenario ->
            scenario.operationSourcePointer == source.operationPointer
        }

        val request = stub.stub.request
        if (scenario == null) return stub

        return stub.copy(stub = stub.stub.copy(request = stripSecuritySchemeParams(scenario, request)))
    }

    // The example must map to exactly one scenario. Security schemes see the unstripped request
    // because they look for their own parameters, while the parameter checks get the stripped
    // request.
    private fun validateImportedExample(
        sourceExample: ExampleFromFile,
        unusedTemplateRuleSeverity: IssueSeverity
    ): Result {
        val source = ExampleSource.ExternalSource.fromFile(this, sourceExample.file)
        val matchingScenarios = ExampleScenarioMatcher.matchScenariosFromFile(feature, source, sourceExample)
        if (matchingScenarios.size != 1) {
            throw ContractException("The OpenAPI example is not associated with exactly one operation variant")
        }

        val scenario = matchingScenarios.single()
        return Result.fromResults(
            listOf(
                validateSecuritySchemes(sourceExample, scenario, unusedTemplateRuleSeverity),
                validateRequestAndResponseParts(
                    sourceExample.withRequest(removeSecurityParams(scenario, sourceExample.request)),
                    scenario
                )
            )
        )
    }

    // Each scheme's failIfInRequest runs with the security mismatch messages, and its result is
    // tagged with the PARAMETERS and REQUEST breadcrumbs.
    private fun validateSecuritySchemes(
        sourceExample: ExampleFromFile,
        scenario: Scenario,
        unusedTemplateRuleSeverity: IssueSeverity,
    ): Result {
        val securityMatchingResolver = scenario.resolver.copy(mismatchMessages = SecuritySchemeMismatchMessages)
        val result = Result.fromResults(
            scenario.httpRequestPattern.securitySchemes.map { securityScheme ->
                securityScheme.failIfInRequest(sourceExample.request, securityMatchingResolver)
                    .breadCrumb(PARAMETERS)
                    .breadCrumb(REQUEST)
            }
        )
        // Only failures are altered: every nested failure is re-marked through withSeverity, and
        // other results pass through as they are.
        return if (result !is Result.Failure) result else result.transformRecursive { it.withSeverity(unusedTemplateRuleSeverity) }
    }

    // The resolver uses out-of-spec key messages, accepts optional keys with no value via
    // matchAnything, and partializes key checks. The header checks additionally disable the
    // override of the unexpected-key check.
    private fun validateRequestAndResponseParts(
        sourceExample: ExampleFromFile,
        scenario: Scenario,
    ): Result {
        val keyLessResolver = scenario.resolver.copy(
            mismatchMessages = OutOfSpecKeyMismatchMessages,
            matchOptionalKeysWithNoValue = matchAnything
        ).partializeKeyCheck()
        return Result.fromResults(listOf(
            scenario.httpRequestPattern.httpQueryParamPattern.matches(sourceExample.request, keyLessResolver).breadCrumb(PARAMETERS).breadCrumb(REQUEST),
            scenario.httpRequestPattern.headersPattern.matches(sourceExample.request.headers, keyLessResolver.disableOverrideUnexpectedKeyCheck()).breadCrumb(PARAMETERS).breadCrumb(REQUEST),
            scenario.httpResponsePattern.headersPattern.matches(sourceExample.response.headers, keyLessResolver.disableOverrideUnexpectedKeyCheck()).breadCrumb(RESPONSE)
        ))
    }

    // Each scheme removes its parameter from the request left by the previous one. With no
    // schemes, the request is returned as given.
    private fun removeSecurityParams(scenario: Scenario, request: HttpRequest): HttpRequest {
        return scenario.httpRequestPattern.securitySchemes.fold(request) { current, securityScheme ->
            securityScheme.removeParam(current)
        }
    }

    // isPartial is true only for WARNING, so a failure at any other severity becomes a full
    // failure.
    private fun Result.Failure.withSeverity(unusedTemplateRuleSeverity: IssueSeverity): Result.Failure {
        return copy(isPartial = unusedTemplateRuleSeverity == IssueSeverity.WARNING)
    }

    // Raw JSON of the example's stub after making sure it carries a JSON body
    fun ExampleFromFile.toRawJson(): JSONObjectValue =
        scenarioStub.ensureJsonBody().rawJsonData
}
