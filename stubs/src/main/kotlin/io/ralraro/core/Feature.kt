// Stand-in for the missing shared library: io.ralraro.core.Feature, IFeature, NamedStub, NamedStubSource, EmptyContract,
// parseContractFileToFeature, isContractFile, OPENAPI_FILE_EXTENSIONS (written from their callers).
package io.ralraro.core

import io.ralraro.conversions.OpenApiSpecification
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.Row
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.pattern.withPatternDelimiters
import io.ralraro.core.pattern.withoutPatternDelimiters
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.license.core.RalraroProtocol
import io.ralraro.mock.ScenarioStub
import io.ralraro.test.ContractTest
import io.ralraro.test.ScenarioAsTest
import io.swagger.v3.oas.models.media.Schema
import java.io.File

/** A parsed specification of any protocol (HTTP Feature, gRPC, async ...). */
interface IFeature

/** Thrown when a specification holds no operations. */
class EmptyContract(message: String = "The specification holds no operations") : Exception(message)

val OPENAPI_FILE_EXTENSIONS: List<String> = listOf("yaml", "yml", "json")

val CONTRACT_EXTENSIONS: List<String> = OPENAPI_FILE_EXTENSIONS + listOf("wsdl", "proto", "graphql", "graphqls")

fun isContractFile(path: String): Boolean = File(path).extension.lowercase() in CONTRACT_EXTENSIONS

/** Where an inline example sits in the specification (JSON pointers). */
data class NamedStubSource(
    val operationPointer: String,
    val requestVariantPointer: String,
    val responseVariantPointer: String,
)

/** An example from the specification, by name. */
data class NamedStub(
    val name: String,
    val stub: ScenarioStub,
    val source: NamedStubSource? = null,
)

/** An HTTP specification turned into scenarios: one per operation, status and content type. */
data class Feature(
    val scenarios: List<Scenario> = emptyList(),
    val name: String,
    val path: String = "",
    val sourceFilePath: String = path,
    val ralraroConfig: RalraroConfig = RalraroConfig(),
    val flagsBased: FlagsBased = strategiesFromFlags(ralraroConfig),
    val ralraroProtocol: RalraroProtocol = RalraroProtocol.HTTP,
    val inlineNamedStubs: List<NamedStub> = emptyList(),
    val patterns: Map<String, Pattern> = scenarios.firstOrNull()?.patterns ?: emptyMap(),
    val specification: String? = null,
) : IFeature {
    constructor(
        name: String,
        protocol: RalraroProtocol,
        scenarios: List<Scenario> = emptyList(),
        path: String = "",
        sourceFilePath: String = path,
        ralraroConfig: RalraroConfig = RalraroConfig(),
    ) : this(scenarios = scenarios, name = name, path = path, sourceFilePath = sourceFilePath, ralraroConfig = ralraroConfig, ralraroProtocol = protocol)

    /** Inline examples as request/response pairs, by example name. */
    val stubsFromExamples: Map<String, List<Pair<HttpRequest, HttpResponse>>>
        get() = inlineNamedStubs.groupBy({ it.name }, { it.stub.request to it.stub.response })

    private val resolver: Resolver get() = Resolver(newPatterns = patterns)

    /** The scenario whose method, path and request content type match the request, and whose status matches the response. */
    fun identifierMatchingScenario(request: HttpRequest, response: HttpResponse? = null): Scenario? =
        scenarios.firstOrNull { it.identifierMatchesRequest(request, response) }

    /** The scenario whose request pattern fully matches the request, the resolver changed as given. */
    fun identifierMatchingScenario(request: HttpRequest, updateResolver: (Resolver) -> Resolver): Scenario? {
        val candidates = scenarios.filter {
            it.httpRequestPattern.matchesMethod(request.method).isSuccess() &&
                it.httpRequestPattern.matchesPath(request.path ?: "/", updateResolver(it.resolver)).isSuccess()
        }
        return candidates.firstOrNull { it.httpRequestPattern.matches(request, updateResolver(it.resolver)).isSuccess() }
            ?: candidates.firstOrNull()
    }

    fun scenarioAssociatedTo(method: String, path: String, responseStatusCode: Int, contentType: String? = null): Scenario? =
        scenarios.firstOrNull {
            it.method.equals(method, ignoreCase = true) && it.path == path && it.status == responseStatusCode &&
                (contentType == null || it.requestContentType == null || sameMediaType(it.requestContentType!!, contentType))
        }

    /** The first scenario for the method whose path pattern matches the URL's path. */
    fun scenarioMatchingPathAndMethod(method: String, url: String): Scenario? {
        val path = try { java.net.URI(url).rawPath ?: url } catch (e: Exception) { url.substringBefore("?") }
        return scenarios.filter { it.method.equals(method, ignoreCase = true) }
            .firstOrNull { it.httpRequestPattern.matchesPath(path, it.resolver).isSuccess() }
    }

    /** The 2xx scenarios of the same operation (method and path) as the given scenario. */
    fun successfulResponseScenariosFor(scenario: Scenario): List<Scenario> =
        scenarios.filter { it.method == scenario.method && it.path == scenario.path && it.isA2xxScenario() }

    /** Finds the scenario for a request and returns the response it describes: examples first, else generated. */
    fun stubResponse(request: HttpRequest, mismatchMessages: MismatchMessages = DefaultMismatchMessages): Pair<HttpResponse, Result> {
        val results = scenarios.map { it to it.matches(request, mismatchMessages, flagsBased) }
        val matching = results.filter { it.second.isSuccess() }.map { it.first }
        if (matching.isEmpty()) {
            val failure = Result.fromResults(results.map { it.second }.ifEmpty { listOf(Result.Failure("No operations in the specification")) })
            return HttpResponse(400, failure.reportString()) to failure
        }
        val example = inlineNamedStubs.firstOrNull { stub ->
            matching.any { it.matches(stub.stub.request, stub.stub.response, mismatchMessages, flagsBased).isSuccess() } &&
                matching.first().httpRequestPattern.matches(request, matching.first().resolver).isSuccess() &&
                stub.stub.request.let { it.path == request.path && it.method.equals(request.method, true) && (it.body is NoBodyValue || it.body == request.body) }
        }
        if (example != null) return example.stub.response to Result.Success()
        val scenario = matching.firstOrNull { it.isA2xxScenario() } ?: matching.first()
        return scenario.generateHttpResponse(flagsBased) to Result.Success()
    }

    /** Inline examples as mock expectations, each checked against its scenario. */
    fun loadInlineExamplesAsStub(): List<ReturnValue<ScenarioStub>> = inlineNamedStubs.map { named ->
        val stub = named.stub
        val scenario = identifierMatchingScenario(stub.request, stub.response)
            ?: return@map HasFailure<ScenarioStub>(Result.Failure("No operation in $path matches the example named ${named.name}"))
        when (val result = scenario.matches(stub.request, stub.response, DefaultMismatchMessages, flagsBased)) {
            is Result.Failure -> HasFailure(result.breadCrumb("EXAMPLE ${named.name}") as Result.Failure)
            else -> HasValue(stub)
        }
    }

    /** Checks every inline example against its scenario; throws a ContractException listing the failures. */
    fun validateExamplesOrException(disallowExtraHeaders: Boolean = false) {
        val failures = scenarios.flatMap { scenario ->
            scenario.examples.flatMap { it.rows }.mapNotNull { row ->
                val body = if (row.containsField("(REQUEST-BODY)")) row.getField("(REQUEST-BODY)") else null
                body?.let {
                    val result = matchBody(scenario.httpRequestPattern.body, StringValue(it), scenario.resolver)
                    (result as? Result.Failure)?.breadCrumb("EXAMPLE ${row.name}")
                }
            }
        } + loadInlineExamplesAsStub().filterIsInstance<HasFailure<ScenarioStub>>().map { it.failure }
        if (failures.isNotEmpty()) throw ContractException(Result.fromResults(failures).reportString())
    }

    /**
     * Tests for each scenario: one per example (its rows, and the [examples] and inline examples whose request and status
     * it takes), else one generated test for a 2xx scenario; rowScenario adapts the scenario to a row. With [generative],
     * also negative tests per operation: requests whose body breaks the schema (a mandatory key removed, a wrong type).
     */
    fun generateTestScenarios(rowScenario: (Scenario, Row) -> Scenario = { s, _ -> s }, examples: List<NamedStub> = emptyList(), generative: Boolean = false): Sequence<Scenario> {
        // Each example is matched to its scenario once.
        val matched = (examples + inlineNamedStubs).map { it to identifierMatchingScenario(it.stub.requestElsePartialRequest(), it.stub.responseElsePartialResponse()) }
        return scenarios.asSequence().flatMap { scenario ->
            val stubs = matched.filter { it.second === scenario }.map { it.first }
            val rows = scenario.examples.flatMap { it.rows } + stubs.map { Row(name = it.name, scenarioStub = it.stub) }
            if (rows.isEmpty()) sequenceOf(scenario).filter { it.isA2xxScenario() }
            else rows.asSequence().map { row -> rowScenario(scenario.copy(exampleRow = row, exampleName = row.name.ifBlank { null }), row) }
        } + scenarios.filter { generative && it.isA2xxScenario() }.distinctBy { listOf(it.method, it.path, it.requestContentType) }.asSequence().flatMap { scenario ->
            scenario.httpRequestPattern.body.negativeBasedOn(Row(), scenario.resolver).filterIsInstance<HasValue<Pattern>>().map { mutated ->
                scenario.copy(httpRequestPattern = scenario.httpRequestPattern.copy(body = mutated.value), isNegative = true, statusInDescription = "4xx")
                    .let { it.copy(descriptionFromPlugin = "${it.defaultAPIDescription} [${mutated.message}]") }
            }
        }
    }

    /** Contract tests: one per scenario and example row; rowScenario adapts the scenario to its row. */
    fun generateContractTests(rowScenario: (Scenario, Row) -> Scenario = { s, _ -> s }): Sequence<ContractTest> =
        scenarios.asSequence().flatMap { scenario ->
            val rows = scenario.examples.flatMap { it.rows }
            if (rows.isEmpty()) sequenceOf(ScenarioAsTest(scenario, this))
            else rows.asSequence().map { row ->
                ScenarioAsTest(rowScenario(scenario.copy(exampleRow = row, exampleName = row.name.ifBlank { null }), row), this, scenario)
            }
        }

    /** Discriminator values a property takes across the oneOf/anyOf patterns that use it as discriminator. */
    fun getAllDiscriminatorValuesIfExists(discriminatorName: String): Set<String> =
        patterns.values.filterIsInstance<AnyPattern>().filter { it.discriminator?.property == discriminatorName }
            .flatMap { any -> any.discriminator!!.mapping.keys.ifEmpty { any.pattern.mapNotNull { p -> (p.typeAlias ?: (p.pattern as? String))?.let(::withoutPatternDelimiters) } } }
            .toSet()

    /** Fixes a schema example: parts not matching the schema (or the discriminator's sub-schema) are generated afresh. */
    fun fixSchemaFlagBased(discriminatorBasedOn: String?, schemaBasedOn: String, value: Value): Value {
        val r = flagsBased.update(resolver)
        val schemaName = discriminatorBasedOn ?: schemaBasedOn
        val pattern = patterns[withPatternDelimiters(schemaName)] ?: patterns[withPatternDelimiters(schemaBasedOn)]
            ?: throw ContractException("Schema named $schemaName was not found in $path")
        val resolved = resolvedHop(pattern, r)
        if (resolved.matches(value, r).isSuccess()) return value
        val fixed = try { resolved.fixValue(value, r) } catch (e: Exception) { r.generate(resolved) }
        return if (resolved.matches(fixed, r).isSuccess()) fixed else r.generate(resolved)
    }

    /** Problems in the inline examples as Issues placed by JSON path. */
    fun toIssues(converter: BreadCrumbToJsonPathConverter = BreadCrumbToJsonPathConverter()): List<Issue> =
        loadInlineExamplesAsStub().filterIsInstance<HasFailure<ScenarioStub>>().flatMap { failure ->
            failure.failure.toMatchFailureDetailList().map { details ->
                Issue(
                    path = converter.toJsonPath(details.breadCrumbs) ?: "",
                    breadCrumbs = details.breadCrumbs,
                    value = details.errorMessages.joinToString("\n"),
                    severity = if (details.isPartial) IssueSeverity.WARNING else IssueSeverity.ERROR,
                )
            }
        }

    /** The OpenAPI schema for a pattern (named types become $ref to components.schemas). */
    fun toOpenApiSchema(pattern: Pattern): Schema<*> = patternToSchema(pattern)

    fun matchingScenarios(request: HttpRequest): List<Scenario> =
        scenarios.filter { it.matches(request, DefaultMismatchMessages, flagsBased).isSuccess() }

    fun objectPatterns(): Map<String, JSONObjectPattern> = patterns.filterValues { it is JSONObjectPattern }.mapValues { it.value as JSONObjectPattern }

    fun exampleStubs(): List<ScenarioStub> = inlineNamedStubs.map { it.stub.copy(name = it.name) }

    /**
     * The example (request and response) as stub data of this feature; its scenario is null when no scenario takes
     * it. As for mock examples, the request is matched in mock mode and the response by status and body.
     */
    fun matchingStub(request: HttpRequest, response: HttpResponse): io.ralraro.stub.HttpStubData {
        val scenario = scenarios.firstOrNull {
            it.status == response.status &&
                it.httpRequestPattern.matches(request, it.resolver.copy(mockMode = true)).isSuccess() &&
                it.httpResponsePattern.copy(headersPattern = HttpHeadersPattern()).matches(response, it.resolver).isSuccess()
        }
        return io.ralraro.stub.HttpStubData(
            requestType = scenario?.httpRequestPattern ?: HttpRequestPattern(),
            response = response,
            resolver = scenario?.resolver ?: resolver,
            responsePattern = scenario?.httpResponsePattern ?: HttpResponsePattern(response),
            contractPath = path,
            feature = this,
            scenario = scenario,
            originalRequest = request,
        )
    }

    fun matches(request: HttpRequest, response: HttpResponse): Boolean = matchingStub(request, response).scenario != null

    fun toJSONObjectValue(): JSONObjectValue = JSONObjectValue(mapOf("name" to StringValue(name), "path" to StringValue(path)))
}

/**
 * Reads a contract file (OpenAPI YAML/JSON) into a Feature. The flags are accepted as callers
 * pass them; lenient parsing keeps going past schema errors the parser reports.
 */
fun parseContractFileToFeature(
    contractPath: File,
    lenient: Boolean = false,
    lenientMode: Boolean = lenient,
    strict: Boolean = false,
    useServiceDiscovery: Boolean = false,
    flagsBased: Boolean = false,
    ralraroConfig: RalraroConfig? = null,
): Feature = parseContractFileToFeature(contractPath.path, lenientMode, strict, ralraroConfig)

fun parseContractFileToFeature(
    contractFile: File,
    ralraroConfig: RalraroConfig,
    lenient: Boolean = false,
): Feature = parseContractFileToFeature(contractFile.path, lenient, false, ralraroConfig)

fun parseContractFileToFeature(
    path: String,
    lenientMode: Boolean = false,
    strict: Boolean = false,
    ralraroConfig: RalraroConfig? = null,
): Feature {
    val file = File(path)
    if (!file.exists()) throw ContractException("Contract file $path does not exist")
    return when (file.extension.lowercase()) {
        in OPENAPI_FILE_EXTENSIONS -> OpenApiSpecification.fromFile(file.canonicalPath, lenientMode = lenientMode, strictMode = strict)
            .toFeature(ralraroConfig)
        else -> throw ContractException("Unsupported contract file type: ${file.name}; expected one of ${OPENAPI_FILE_EXTENSIONS.joinToString()}")
    }
}
