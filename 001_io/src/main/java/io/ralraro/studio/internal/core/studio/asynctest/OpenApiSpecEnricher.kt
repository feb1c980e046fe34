/*
 * Turns recorded test traffic for one operation into a response entry in an OpenAPI spec file.
 * enrich loads the stored test data groups for an event and keeps only entries whose identifier
 * equals the requested operation. It requires each of those entries to carry the
 * undeclared-response qualifier. The entries become named stubs, from which openApiFromTraffic
 * derives a response, headers, content and component schemas, and OpenApiEditor writes them into
 * the spec under the requested path, method and response code. The matching entries are saved back
 * without the qualifier only after the file is rewritten, so an exception earlier leaves the store
 * untouched.
 */
package io.ralraro.studio.internal.core.studio.asynctest

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.JavaType
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ktor.http.HttpStatusCode
import io.ralraro.arazzo.internal.commands.SchemaPropertyIgnores
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.NamedStub
import io.ralraro.core.NoBodyValue
import io.ralraro.core.OPENAPI_FILE_EXTENSIONS
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.openApiFromTraffic
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import io.ralraro.mock.ScenarioStub
import io.ralraro.openapi.examples.OpenApiEditor
import io.ralraro.openapi.examples.ResponseSpec
import io.ralraro.reporter.ctrf.model.CtrfTestQualifiers
import io.ralraro.studio.internal.core.studio.dto.DataRepresentation.OpenApiDataRepresentation
import io.ralraro.studio.internal.core.studio.dto.OpenApiSpecEnrichRequest
import io.ralraro.studio.internal.core.studio.dto.OpenApiSpecEnrichResponse
import io.ralraro.studio.internal.core.studio.dto.TestData
import io.ralraro.studio.internal.core.studio.dto.mock.IOData
import io.swagger.util.Json
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.responses.ApiResponse
import java.io.File

class OpenApiSpecEnricher(private val testDataStore: ContractTestService) {
    /**
     * Fails when the event has no test data for the identifier, and returns the request path as
     * the group.
     */
    fun enrich(eventId: String, request: OpenApiSpecEnrichRequest): OpenApiSpecEnrichResponse {
        val testDataGroups =
            testDataStore.findMatchingTestData(eventId, request.identifier).ifEmpty {
                throw ContractException("No test data found for event id $eventId and operation ${request.identifier.method} ${request.identifier.path}", breadCrumb =  request.identifier.serializeToKey())
            }

        // Groups are key and list pairs. Flattening drops the keys so matching runs across every
        // group, while testDataGroups is kept for the rewrite below.
        val testData = testDataGroups.flatMap { (_, testData) -> testData }

        val selectedTestData = selectMatchingData(testData, eventId, request.identifier)

        // All selected observations are passed together to openApiFromTraffic, one stub per entry.
        val namedStubs = selectedTestData.map { toNamedStub(it, request.identifier) }

        enrichSpecFile(File(request.specFile), request.identifier, namedStubs)

        // Only entries equal to the enriched identifier lose the qualifier. All others in every
        // group pass through unchanged, and group keys and order are kept.
        val updatedGroups =
            testDataGroups.map { (key, testDataList) ->
                key to
                    testDataList.map { testData ->
                        if (testData.identifier != request.identifier) testData else stripUndeclaredQualifier(testData)
                    }
            }

        testDataStore.saveTestDataGroups(eventId, updatedGroups)
        return OpenApiSpecEnrichResponse(group = request.identifier.path)
    }

    /**
     * There are two failure cases: nothing matches the drilldown, or any match lacks the
     * undeclared-response qualifier. The rule is all or nothing, so three matches with one
     * unqualified entry abort the whole enrichment.
     */
    private fun selectMatchingData(testData: List<TestData>, eventId: String, drilldown: OpenApiDataRepresentation): List<TestData> {
        return testData.filter { it.identifier == drilldown }.ifEmpty {
            throw ContractException("No matching data found for event id $eventId and drilldown ${drilldown.serializeToKey()}", breadCrumb = drilldown.serializeToKey())
        }.also { dataToBeEnriched ->
            if(dataToBeEnriched.any { !hasUndeclaredQualifier(it) }) throw ContractException("All selected drilldown results must contain undeclared response qualifier", breadCrumb = drilldown.serializeToKey())
        }
    }

    private fun hasUndeclaredQualifier(testData: TestData): Boolean {
        return testData.qualifiers.any { it == CtrfTestQualifiers.UNDECLARED_RESPONSE }
    }

    private fun stripUndeclaredQualifier(testData: TestData): TestData {
        // Removes every occurrence of the qualifier, not just the first.
        return testData.copy(qualifiers = testData.qualifiers.filterNot { it == CtrfTestQualifiers.UNDECLARED_RESPONSE })
    }

    /**
     * Only the first recorded request and the first recorded response are used. A missing request
     * falls back to a bodiless request built from the drilldown method and path, but a missing
     * response is an error. The stub name is the status description, so status 404 yields "Not
     * Found".
     */
    private fun toNamedStub(testData: TestData, drilldown: OpenApiDataRepresentation): NamedStub {
        val request = testData.request.firstOrNull()?.let { parseRequest(it) } ?: HttpRequest(drilldown.method, drilldown.path, body = NoBodyValue)
        val response = testData.response.firstOrNull()?.let { parseResponse(it) }
            ?: throw ContractException("Unable to parse observed response for ${testData.name}")

        return NamedStub(
            name = HttpStatusCode.fromValue(response.status).description,
            stub = ScenarioStub(request = request, response = response),
        )
    }

    private fun parseResponse(ioData: IOData): HttpResponse? {
        // Returns null only when no raw value was recorded. A value that is not a JSON object
        // throws instead, so the caller's fallback covers only absent data.
        val rawValue: Value = ioData.rawValue ?: return null
        if(rawValue !is JSONObjectValue) throw ContractException("Http Response is not a JSON object")

        return HttpResponse.fromJSONLenient(rawValue.jsonObject).dropIrrelevantHeaders()
    }

    private fun parseRequest(ioData: IOData): HttpRequest? {
        // Follows the same rules as parseResponse: a null raw value gives null, a non-object
        // throws, then a lenient parse and header pruning.
        val rawValue: Value = ioData.rawValue ?: return null
        if(rawValue !is JSONObjectValue) throw ContractException("Http Request is not a JSON object")

        return HttpRequest.fromJSONLenient(rawValue.jsonObject).dropIrrelevantHeaders()
    }

    /**
     * Callable on its own. It validates the file before reading it and overwrites the file in
     * place with the edited spec.
     */
    fun enrichSpecFile(
        specFile: File,
        drilldown: OpenApiDataRepresentation,
        interactions: List<NamedStub>,
    ): File {
        validateSpecFile(specFile)
        require(interactions.isNotEmpty()) { "At least one interaction required to enrich OAS with undeclared response" }

        val editor = OpenApiEditor(specFile)
        val (response, api) = buildResponseFromTraffic(drilldown, interactions)
        val content = response.content.orEmpty()
        val headers = response.headers.orEmpty()

        // The first media type key, if any, picks both contentType and content, so with no content
        // both end up null or empty. The generated API's component schemas are carried along as
        // plain maps.
        val spec = ResponseSpec(
            respCode = drilldown.response,
            contentType = content.keys.firstOrNull(),
            description = response.description,
            headers = mapper.convertValue(headers, mapType),
            content = content.keys.firstOrNull()?.let { mapper.convertValue<Map<String, Any?>>(content.getValue(it), mapType) }.orEmpty(),
            schemas = mapper.convertValue((api.components?.schemas) ?: emptyMap<String, Any?>(), mapType)
        )

        editor.setResponse(drilldown.path, drilldown.method, spec)
        specFile.writeText(editor.dump())
        return specFile
    }

    private fun buildResponseFromTraffic(drilldown: OpenApiDataRepresentation, interactions: List<NamedStub>): Pair<ApiResponse, OpenAPI> {
        // A null result from traffic conversion surfaces as IllegalStateException rather than
        // ContractException.
        val api = openApiFromTraffic(title = "Observed examples", namedStubs = interactions)
            ?: throw IllegalStateException("At least one interaction required to enrich OAS with undeclared response")

        // Only the first path and the first operation are read, since the generated API is built
        // from stubs of a single identifier.
        val pathItem = api.paths.values.firstOrNull()
            ?: throw ContractException("Couldn't find path ${drilldown.path}")
        val operation = pathItem.readOperations().firstOrNull()
            ?: throw ContractException("Couldn't find operation ${drilldown.method} ${drilldown.path}")
        // A missing response code yields an empty ApiResponse, so the spec still receives an entry
        // without headers or content.
        val response = operation.responses?.get(drilldown.response) ?: ApiResponse()

        return response to api
    }

    private fun validateSpecFile(specFile: File) {
        // A missing file fails with IllegalStateException via check, and every other condition
        // fails with IllegalArgumentException via require.
        check(specFile.exists()) { "Spec file ${specFile.absolutePath} does not exist" }
        require(specFile.isFile) { "Spec file ${specFile.absolutePath} must be a file" }
        require(specFile.canRead()) { "Spec file ${specFile.absolutePath} must be read" }
        require(specFile.extension in OPENAPI_FILE_EXTENSIONS) { "Spec file ${specFile.absolutePath} must be an OpenAPI file" }
    }

    /**
     * The subclass captures the generic Map<String, Any?> type, so Jackson can resolve it at
     * runtime.
     */
    class MapTypeReference : TypeReference<Map<String, Any?>>()

    companion object {
        /**
         * Built on first use and shared by every instance of the class.
         */
        private val mapper: ObjectMapper by lazy(LazyThreadSafetyMode.NONE) { createMapper() }

        private val mapType: JavaType by lazy(LazyThreadSafetyMode.NONE) { createMapType() }

        private fun createMapper(): ObjectMapper {
            // Starts from a copy of the Swagger mapper when one is available, so its OpenAPI model
            // settings apply without changing that instance. The mixin on Any applies
            // SchemaPropertyIgnores to every converted type.
            return (Json.mapper()?.copy() ?: ObjectMapper()).apply {
                registerKotlinModule()
                setDefaultPropertyInclusion(JsonInclude.Include.NON_EMPTY)                             // omit null and empty properties
                addMixIn(Any::class.java, SchemaPropertyIgnores::class.java)
            }
        }

        /**
         * Reads mapper, so the first use of mapType also initializes the mapper.
         */
        private fun createMapType(): JavaType = mapper.typeFactory.constructType(MapTypeReference())
    }
}
