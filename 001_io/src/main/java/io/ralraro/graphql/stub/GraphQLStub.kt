/*
 * Runs a GraphQL mock server on top of a generic HttpStub. The companion factories parse GraphQL
 * specs, collect examples from implicit directories and from expectation directories, and turn
 * them into HttpStubData before building the HttpStub. They then register GraphQL-specific hooks
 * on it. A request interceptor inlines variables and strips __typename from the query. Handlers
 * answer introspection, typename-only and multi-field queries, and a response interceptor narrows
 * stub responses to the selected fields and merges per-field responses. Closing the wrapper writes
 * a CTRF mock-usage report for the specs and then closes the underlying stub.
 */
package io.ralraro.graphql.stub

import graphql.GraphQL
import graphql.language.InterfaceTypeDefinition
import graphql.language.UnionTypeDefinition
import graphql.schema.GraphQLScalarType
import graphql.schema.TypeResolver
import graphql.schema.idl.RuntimeWiring
import graphql.schema.idl.SchemaGenerator
import graphql.schema.idl.SchemaParser

import io.ralraro.core.Feature
import io.ralraro.core.HttpHeadersPattern
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Resolver
import io.ralraro.core.RalraroConfig
import io.ralraro.core.lifecycle.RalraroLifecycle
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.core.utilities.ContractSource
import io.ralraro.core.utilities.ContractSourceEntry
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.graphql.files.isGraphQlFile
import io.ralraro.graphql.files.paths.GraphQLReportDirs
import io.ralraro.graphql.files.paths.ProjectPaths
import io.ralraro.graphql.files.examples.GraphQLFeatureSource
import io.ralraro.graphql.files.examples.SpecParser
import io.ralraro.graphql.files.ctrf.CtrfMockReport
import io.ralraro.graphql.extensions.GraphQLQueryExpander
import io.ralraro.graphql.extensions.ResponseSplitter
import io.ralraro.graphql.response.GraphQLOperation
import io.ralraro.graphql.response.ResolverTransforms
import io.ralraro.graphql.field.GraphQLSpecification
import io.ralraro.graphql.fieldmatch.StringScalarCoercing
import io.ralraro.graphql.report.GraphQLTestResultRecord
import io.ralraro.graphql.test.generateMockUsageCtrfReport
import io.ralraro.license.core.Executor
import io.ralraro.reporter.commands.InsightsReportOptions
import io.ralraro.stub.HttpStub
import io.ralraro.stub.HttpStubData
import io.ralraro.stub.HttpStubResponse
import io.ralraro.stub.RequestHandler
import io.ralraro.stub.RequestInterceptor
import io.ralraro.stub.ResponseInterceptor
import io.ralraro.stub.RalraroConfigSource
import io.ralraro.stub.implicitDirsForSpecifications
import io.ralraro.stub.listener.MockEventListener
import io.ralraro.test.LegacyHttpClient

import java.io.Closeable
import java.io.File
import java.net.URI

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

/**
 * Wraps a started HttpStub. specs and insightsReportOptions are kept only so that close() can
 * build and publish the mock-usage report.
 */
class GraphQLStub(private val stub: HttpStub, private val specs: List<GraphQLSpecification>, private val insightsReportOptions: InsightsReportOptions = InsightsReportOptions.sniff()) : Closeable {
    /**
     * Client from the wrapped stub, exposed so callers can send requests to it.
     */
    val client: LegacyHttpClient = stub.client

    companion object {
        /**
         * Convenience entry that uses no extra expectation directories and relies on the implicit
         * example directories next to each spec.
         */
        @JvmStatic
        fun createGraphQLStub(host: String = "localhost", port: Int = 9000, insightsReportOptions: InsightsReportOptions = InsightsReportOptions.sniff()): GraphQLStub {
            return createGraphQLStub(emptyList(), host, port, insightsReportOptions)
        }

        /**
         * Finds GraphQL contracts from the project's spec path file, then delegates with a default
         * RalraroConfig.
         */
        @JvmStatic
        fun createGraphQLStub(expectationDirectories: List<String>, host: String = "localhost", port: Int = 9000, insightsReportOptions: InsightsReportOptions = InsightsReportOptions.sniff()): GraphQLStub {
            // The internal overload calls initialize again, this time with the config, so the
            // lifecycle is initialized twice on this path.
            RalraroLifecycle.initialize(Executor.PROGRAMMATIC)
            val specPath = ProjectPaths.ContractFiles.specPath()
            // Resolves to the ".ralraro" directory next to the spec path file.
            val projectRoot = File(specPath).parentFile.resolve(".ralraro").canonicalPath
            // The selector keeps only the source's stub contracts whose paths are GraphQL files,
            // so other protocols in the same config are ignored.
            val graphqlSpecPaths = contractFilePathsFrom(specPath, projectRoot) { source -> selectGraphQLContracts(source) }
            return createGraphQLStub(graphqlSpecPaths, expectationDirectories, host, port, RalraroConfig(), insightsReportOptions)
        }

        /**
         * Parses every spec, gathers implicit and external examples per feature, builds stub data
         * and raw schemas, then hands everything to the private factory.
         */
        @JvmStatic
        internal fun createGraphQLStub(
            graphqlSpecPaths: List<ContractPathData>,
            expectationDirectories: List<String>,
            host: String = "localhost",
            port: Int = 9000,
            ralraroConfig: RalraroConfig = RalraroConfig(),
            insightsReportOptions: InsightsReportOptions = InsightsReportOptions.sniff(),
        ): GraphQLStub {
            RalraroLifecycle.initialize(Executor.PROGRAMMATIC, ralraroConfig)
            // Options are validated before any spec file is read, so an invalid option fails fast
            // without touching the file system.
            insightsReportOptions.validate()

            // specs and features are built from the same list in the same order; the private
            // factory later zips them by index and relies on this alignment.
            val specs = graphqlSpecPaths.map { GraphQLSpecification.parseFile(it.path) }
            val features = specs.map { it.toFeature() }

            // For each feature, examples come from its implicit directories. SpecParser receives
            // all features, so an example is kept under this feature only if matchesSpecification
            // accepts it; an example matching two features appears under both.
            val implicitExamples = features.map { feature ->
                val implicitDirs = implicitDirsForSpecifications(File(feature.path), ralraroConfig)
                    .map { it.canonicalPath }
                    .flatMap { SpecParser(it, features).parse().also(::recordExamplesLicenseUsage) }
                // Marks a log boundary after each feature's examples are parsed, so log output is
                // grouped per feature.
                logger.boundary()
                feature to implicitDirs
                    .filter { featureSource -> matchesSpecification(feature, featureSource.toScenarioStub()) }
                    .map { it.toScenarioStub() }
            }

            // Expectation directories are parsed once for all features, unlike the implicit ones,
            // and each feature then filters this shared list.
            val expectations = expectationDirectories.flatMap {
                SpecParser(it, features).parse().also(::recordExamplesLicenseUsage)
            }
            println()
            val externalExpectations = features.map { feature ->
                logger.boundary()
                feature to expectations
                    .filter { featureSource -> matchesSpecification(feature, featureSource.toScenarioStub()) }
                    .map { it.toScenarioStub() }
            }

            // External expectations come before implicit examples in the resulting stub data list.
            val stubData = (externalExpectations + implicitExamples).toHttpStubData()
            // The SDL is read from disk a second time, as raw text, so introspection can build an
            // executable schema independently of GraphQLSpecification.
            val rawSchemas = graphqlSpecPaths.map { GraphQLRawSchema(it.path, File(it.path).readText()) }
            // Every feature maps to the same host and port, so the registration loop in the
            // private factory binds exactly one extra server here.
            val specToStubBaseUrlMap = features.associate { feature -> feature.path to "http://$host:$port" }
            val ralraroConfigSource = RalraroConfigSource.fromConfigFile(File(ProjectPaths.ContractFiles.specPath()).canonicalPath)

            return createGraphQLStub(specs, features, stubData, rawSchemas, host, port, specToStubBaseUrlMap, ralraroConfigSource, insightsReportOptions = insightsReportOptions)
        }

        /**
         * Records one license usage per imported example; an empty list records nothing.
         */
        private fun recordExamplesLicenseUsage(examples: List<GraphQLFeatureSource>) {
            repeat(examples.size) {
                io.ralraro.license.core.LicenseResolver.utilize(
                    io.ralraro.license.core.LicensedProduct.ENTERPRISE,
                    io.ralraro.license.core.RalraroFeature.EXAMPLES_IMPORTED_FROM_STUB,
                    listOf(io.ralraro.license.core.RalraroProtocol.GRAPHQL),
                    emptySet(),
                )
            }
        }

        /**
         * Builds a stub from features and examples supplied by the caller, without scanning any
         * directories, and takes its base URLs from specToStubBaseUrlMap.
         */
        @JvmStatic
        fun createArazzoGraphQLStub(
            featureToExamples: List<Pair<Feature, List<io.ralraro.mock.ScenarioStub>>>,
            specToStubBaseUrlMap: Map<String, String>,
            listeners: List<MockEventListener> = emptyList(),
            insightsReportOptions: InsightsReportOptions = InsightsReportOptions.sniff(),
        ): GraphQLStub {
            // Both checks throw IllegalArgumentException. The second fails when none of the
            // features has an entry in specToStubBaseUrlMap.
            require(featureToExamples.isNotEmpty()) { "At least one GraphQL feature is required" }
            val features = featureToExamples.map { it.first }
            val specs = features.map { GraphQLSpecification.parseFile(it.path) }
            val stubData = featureToExamples.toHttpStubData()
            val rawSchemas = features.map { GraphQLRawSchema(it.path, File(it.path).readText()) }
            // Features without a mapped URL are skipped. Only the first distinct URL sets the
            // HttpStub's own host and port, but every distinct URL in the map is still bound
            // later.
            val baseUrls = features.mapNotNull { specToStubBaseUrlMap[it.path] }.distinct()
            require(baseUrls.isNotEmpty()) { "At least one GraphQL mock endpoint is required" }
            // With no explicit port, URI.port is -1, so the port falls back to 443 for the https
            // scheme and to 80 otherwise; a missing host becomes localhost.
            val baseUrl = URI(baseUrls.first())
            return createGraphQLStub(
                specs = specs,
                features = features,
                stubData = stubData,
                rawSchemas = rawSchemas,
                host = baseUrl.host ?: "localhost",
                port = baseUrl.port.takeIf { it > 0 } ?: if (baseUrl.scheme == "https") 443 else 80,
                specToStubBaseUrlMap = specToStubBaseUrlMap,
                configSource = RalraroConfigSource.none,
                listeners = listeners,
                insightsReportOptions = insightsReportOptions,
            )
        }

        /**
         * Creates the HttpStub, indexes specs and raw schemas by feature path, registers the
         * GraphQL hooks, binds one server per distinct base URL and prints the startup message.
         */
        private fun createGraphQLStub(
            specs: List<GraphQLSpecification>,
            features: List<Feature>,
            stubData: List<HttpStubData>,
            rawSchemas: List<GraphQLRawSchema>,
            host: String,
            port: Int,
            specToStubBaseUrlMap: Map<String, String>,
            configSource: RalraroConfigSource,
            listeners: List<MockEventListener> = emptyList(),
            insightsReportOptions: InsightsReportOptions,
        ): GraphQLStub {
            val httpStub = HttpStub(
                features = features,
                rawHttpStubs = stubData,
                host = host,
                port = port,
                log = ::consoleLog,
                ralraroConfigSource = configSource,
                specToBaseUrlMap = specToStubBaseUrlMap,
                listeners = listeners,
                insightsReportOptions = insightsReportOptions,
            )
            // zip pairs items by index and stops at the shorter list. associate keeps the last
            // spec when two features share a path.
            val specsByFeaturePath = features.zip(specs).associate { (feature, spec) -> feature.path to spec }
            val rawSchemasByFeaturePath = features.zip(rawSchemas).associate { (feature, schema) -> feature.path to schema }

            // Handlers and interceptors are registered on the stub before the extra servers are
            // bound and before the startup message is printed.
            registerHandlerForIntrospectionQuery(httpStub, rawSchemasByFeaturePath)
            registerRequestInterceptorToResolveVariablesInQuery(httpStub)
            registerResponseInterceptorToReturnOnlySubSelectedFields(httpStub)
            registerHandlerForMultipleQueryProcessing(httpStub, specsByFeaturePath)
            // distinct avoids binding the same base URL twice. The host and port fallbacks match
            // createArazzoGraphQLStub, e.g. http with no port gives port 80.
            specToStubBaseUrlMap.values.distinct().forEach { baseUrl ->
                val uri = URI(baseUrl)
                registerStubServer(httpStub, uri.host ?: host, uri.port.takeIf { it > 0 } ?: if (uri.scheme == "https") 443 else 80)
            }

            httpStub.printStartupMessage()

            return GraphQLStub(httpStub, specs, insightsReportOptions)
        }

        /**
         * Combines two GraphQL responses. Both bodies are cast to JSONObjectValue and must carry a
         * data object. Keys in the other response's data override equal keys in this one, and the
         * errors arrays are concatenated in order. Status and headers come from thisResponse. For
         * example, {data:{a:1}} merged with {data:{b:2},errors:[e]} gives
         * {data:{a:1,b:2},errors:[e]}.
         */
        private fun merge(thisResponse: HttpResponse, otherResponse: HttpResponse): HttpResponse {
            val thisBody = thisResponse.body as JSONObjectValue
            val thisData = thisBody.getJSONObjectValue("data").jsonObject
            val otherData = (otherResponse.body as JSONObjectValue).getJSONObjectValue("data").jsonObject
            val mergedData = thisData + otherData

            // Combine top-level "errors" arrays.
            val thisErrors = thisBody.findFirstChildByPath("errors")?.let { (it as JSONArrayValue).list } ?: emptyList()
            val otherErrors = (otherResponse.body as JSONObjectValue).findFirstChildByPath("errors")?.let { (it as JSONArrayValue).list } ?: emptyList()
            val mergedErrors = thisErrors + otherErrors

            // Empty data or errors add no entry, so any existing key of that name in thisBody is
            // left as it was.
            val dataEntry = if (mergedData.isNotEmpty()) mapOf("data" to JSONObjectValue(mergedData)) else emptyMap()
            val errorsEntry = if (mergedErrors.isNotEmpty()) mapOf("errors" to JSONArrayValue(mergedErrors)) else emptyMap()

            val mergedBody = thisBody.copy(
                thisBody.jsonObject + dataEntry + errorsEntry
            )
            return thisResponse.copy(body = mergedBody)
        }

        /**
         * Narrows a stub response to the top-level field resolved for [operation], keyed by the
         * operation's response key. Any top-level `errors` entry is kept.
         */
        private fun selectResponseFields(stubResponse: HttpStubResponse, operation: GraphQLOperation): HttpStubResponse {
            // Returns the input unchanged when the body is not an object, has no data object, or
            // lacks the operation's field. The new body holds only data and errors, so any other
            // top-level keys are dropped. For example, with fieldName() user and responseKey() u,
            // data.user becomes the only entry, data.u.
            val body = stubResponse.response.body as? JSONObjectValue ?: return stubResponse
            val data = body.findFirstChildByPath("data") as? JSONObjectValue ?: return stubResponse
            val selected = data.findFirstChildByPath(operation.fieldName()) ?: return stubResponse
            val newData = JSONObjectValue(mapOf(operation.responseKey() to selected))
            val errors = body.findFirstChildByPath("errors")
            val newBodyEntries: Map<String, Value> = mapOf("data" to newData) + (errors?.let { mapOf("errors" to it) } ?: emptyMap())
            val newBody = body.copy(newBodyEntries)
            return stubResponse.copy(response = stubResponse.response.copy(body = newBody))
        }

        /**
         * Returns null, leaving the request to other handling, unless the body has a string query.
         * Typename-only queries are answered first. Single-field queries then fall through, and
         * only multi-field queries are split and served here.
         */
        private fun registerHandlerForMultipleQueryProcessing(stub: HttpStub, specificationsByFeaturePath: Map<String, GraphQLSpecification>): HttpStub {
            stub.registerHandler(object : RequestHandler {
                override val name: String = "GraphQL MultiQuery and __typename Handler"
                override fun handleRequest(httpRequest: HttpRequest, baseUrl: String): HttpStubResponse? {
                    val body = httpRequest.body as? JSONObjectValue ?: return null
                    val expander = extractGraphQLQuery(body) ?: return null
                    val relevantSpecs = specificationsForRequest(stub, baseUrl, httpRequest, specificationsByFeaturePath)
                    // Typename-only answers get a marker header that does not overwrite an
                    // existing header of the same name.
                    emptyTypeNameOnlyResponse(relevantSpecs, expander)?.let { return it.withTypenameOnlyMarker() }
                    if (!expander.hasMultipleFields) return null
                    return serveMultiQuery(stub, expander, body, httpRequest, baseUrl, specificationsByFeaturePath)
                }
            })
            return stub
        }

        /**
         * Splits the query into one sub-request per top-level operation. Each sub-request is
         * answered by a typename-only response if possible, otherwise by the stub's own matching
         * on path /graphql, narrowed to that operation's response key. Results are merged left to
         * right, so the first sub-response's status and headers win. An empty split returns null.
         */
        private fun serveMultiQuery(
            stub: HttpStub,
            expander: GraphQLQueryExpander,
            body: JSONObjectValue,
            httpRequest: HttpRequest,
            baseUrl: String,
            specsByFeaturePath: Map<String, GraphQLSpecification>,
        ): HttpStubResponse? {
            return expander.createRequests(body, httpRequest).map { (operation, subRequest) ->
                val subQuery = (subRequest.body as? JSONObjectValue)?.let(::extractGraphQLQuery)
                val typenameFallback = subQuery?.let { query ->
                    emptyTypeNameOnlyResponse(specificationsForRequest(stub, baseUrl, subRequest, specsByFeaturePath), query)
                }
                typenameFallback
                    ?: selectResponseFields(stub.serveStubResponse(subRequest, baseUrl, baseUrl, "/graphql").response, operation)
            }.reduceOrNull { acc, stubResponse ->
                acc.copy(response = merge(acc.response, stubResponse.response))
            }
        }

        /**
         * Maps the features the stub assigns to this base URL and request path to their specs. A
         * request with no path, or a feature with no parsed spec, contributes nothing.
         */
        private fun specificationsForRequest(
            stub: HttpStub,
            baseUrl: String,
            httpRequest: HttpRequest,
            specificationsByFeaturePath: Map<String, GraphQLSpecification>,
        ): List<GraphQLSpecification> {
            val features = httpRequest.path?.let { stub.featuresForRequest(baseUrl, it) } ?: emptyList()
            return features.mapNotNull { specificationsByFeaturePath[it.path] }
        }

        /**
         * Builds a response only if every top-level field wraps nothing but __typename. Each field
         * needs the first spec that defines it under the operation's root type and whose request
         * pattern matches its arguments. If any field lacks such a spec, a response type or a
         * derivable value, the whole result is null, never a partial response.
         */
        private fun emptyTypeNameOnlyResponse(specs: List<GraphQLSpecification>, expander: GraphQLQueryExpander): HttpStubResponse? {
            if (!expander.hasOnlyTypenameWrappers) return null
            // linkedMapOf keeps the response keys in the order the fields appear in the query.
            val data = linkedMapOf<String, Value>()
            for ((field, operation) in expander.mapFieldsToOperations()) {
                val (spec, specificOperation) = specs.firstNotNullOfOrNull { spec ->
                    val resolver = Resolver(newPatterns = spec.patterns)
                    spec.findOperation(operation.rootType(), field.name)
                        ?.takeIf { it.requestPattern.matches(operation.argumentValue(), resolver).isSuccess() }
                        ?.let { spec to it }
                } ?: return null
                val type = specificOperation.responsePattern.responseType ?: return null
                // The value is derived from the declared response type alone, with the predicate
                // telling typeToValue which names are object types in the matched spec.
                val value = ResolverTransforms.typeToValue(type) { spec.objectTypeNames.contains(it) } ?: return null
                data[operation.responseKey()] = value
            }
            return HttpStubResponse(HttpResponse(200, JSONObjectValue(mapOf("data" to JSONObjectValue(data)))))
        }

        private fun HttpStubResponse.withTypenameOnlyMarker(): HttpStubResponse {
            return copy(response = response.addHeaderIfMissing("X-Ralraro-GraphQL-Typename-Only", "true"))
        }

        /**
         * Answers introspection queries from the raw SDL of the features that match the request.
         * Non-object bodies and bodies without a string query fall through with null.
         */
        private fun registerHandlerForIntrospectionQuery(stub: HttpStub, schemasByFeaturePath: Map<String, GraphQLRawSchema>): HttpStub {
            stub.registerHandler(object : RequestHandler {
                override val name: String = "GraphQL Schema Query Handler"

                override fun handleRequest(
                    httpRequest: HttpRequest,
                    baseUrl: String
                ): HttpStubResponse? {
                    val requestBody = httpRequest.body as? JSONObjectValue ?: return null
                    val graphQLQuery = extractGraphQLQuery(requestBody) ?: return null
                    val graphQLQueryString = graphQLQuery.queryString
                    val relevantSchemas = (httpRequest.path?.let { stub.featuresForRequest(baseUrl, it) } ?: emptyList())
                        .mapNotNull { schemasByFeaturePath[it.path] }

                    // The sequence is lazy, so only the first relevant schema is parsed and
                    // executed. If that schema yields null because the query is not introspection,
                    // the handler returns null without trying the others.
                    val result = relevantSchemas.asSequence()
                        .map { executeIntrospectionQuery(it.content, graphQLQueryString) }
                        .firstOrNull()
                        ?: return null

                    return HttpStubResponse(
                        HttpResponse(
                            status = 200,
                            body = parsedJSONObject(result)
                        )
                    )
                }
            })
            return stub
        }

        /**
         * Rewrites each request so that stub matching sees a query with variable values inlined
         * and __typename selections removed. The query entry is replaced and every other body
         * entry, including variables, is kept.
         */
        private fun registerRequestInterceptorToResolveVariablesInQuery(stub: HttpStub): HttpStub {
            stub.registerRequestInterceptor(object : RequestInterceptor {
                override val name = "graphql_request_variable_resolver"
                override fun interceptRequest(httpRequest: HttpRequest): HttpRequest {
                    val requestBody = httpRequest.body as? JSONObjectValue ?: return httpRequest
                    // A missing or non-object variables entry becomes an empty object, so only
                    // literal arguments remain in the query.
                    val variablesObject = requestBody.findFirstChildByPath("variables") as? JSONObjectValue ?: JSONObjectValue()
                    val query = extractGraphQLQuery(requestBody) ?: return httpRequest

                    val graphqlExpander = GraphQLQueryExpander(query.inlineVariables(variablesObject.jsonObject))
                    val newRequest = graphqlExpander.printWithoutTypename()
                    val newQueryNode = StringValue(newRequest)
                    val newRequestBody = JSONObjectValue(requestBody.jsonObject + ("query" to newQueryNode))
                    return httpRequest.copy(body = newRequestBody)
                }
            })
            return stub
        }

        private fun registerResponseInterceptorToReturnOnlySubSelectedFields(stub: HttpStub): HttpStub {
            // Narrows responses to the selected fields; responses to multi-field queries
            // are split per field and merged back together.
            stub.registerResponseInterceptor(object : ResponseInterceptor {
                override val name = "graphql_response_subselected_field_selector"
                override fun interceptResponse(httpRequest: HttpRequest, httpResponse: HttpResponse): HttpResponse {
                    // Anything that is not a JSON object with a string query in the request is
                    // returned unchanged.
                    val responseBody = httpResponse.body as? JSONObjectValue ?: return httpResponse

                    // Pass through introspection responses untouched.
                    if (responseBody.findFirstChildByPath("data.__schema") != null) return httpResponse

                    val requestBody = httpRequest.body as? JSONObjectValue ?: return httpResponse
                    val query = extractGraphQLQuery(requestBody) ?: return httpResponse

                    val responseSplitter = ResponseSplitter(query, httpResponse)

                    try {
                        // Single-field queries are only filtered; splitting and merging apply only
                        // when the query has several top-level fields.
                        if (!query.hasMultipleFields) {
                            val filteredBody = responseSplitter.filterFields()
                            return httpResponse.copy(body = filteredBody)
                        }

                        val responses = responseSplitter.splitResponses()
                        if (responses.isEmpty()) return httpResponse

                        // Per-field responses are merged left to right, with later data keys
                        // overriding earlier ones, and the status and headers of the first
                        // response are kept.
                        val merged = responses.fold(responses.first()) { acc, response ->
                            merge(acc, response)
                        }

                        // The original response's errors are merged back with an empty data
                        // object, so the merged data is unchanged and these errors are appended
                        // after any errors already collected.
                        val errors = (httpResponse.body as? JSONObjectValue)?.findFirstChildByPath("errors")
                        if (errors != null) {
                            val errorsOnly = HttpResponse(body = JSONObjectValue(mapOf("data" to JSONObjectValue(), "errors" to errors)))
                            return merge(merged, errorsOnly)
                        }

                        return merged
                    } catch(e: Exception) {
                        // Any exception from filtering, splitting or merging is rethrown as a
                        // plain Exception whose message is prefixed with a line separator.
                        throw Exception("An exception occurred while serving the request:${System.lineSeparator()}${e.message}")
                    }
                }
            })
            return stub
        }

        /**
         * Only a string query entry counts; a missing or non-string query yields null, which every
         * caller treats as "not GraphQL".
         */
        private fun extractGraphQLQuery(requestBody: JSONObjectValue): GraphQLQueryExpander? {
            val queryValue = requestBody.findFirstChildByPath("query") as? StringValue ?: return null
            return GraphQLQueryExpander(queryValue.string)
        }

        /**
         * Turns each feature's examples into HttpStubData. Every example is paired with the
         * feature's first scenario whose request body pattern matches it; first() throws
         * NoSuchElementException if none matches. The exact request pattern is generated without
         * headers, then given a headers pattern built from the example's headers as exact values,
         * passed for both parameters. The externalised response command is carried over from the
         * example.
         */
        private fun List<Pair<Feature, List<io.ralraro.mock.ScenarioStub>>>.toHttpStubData(): List<HttpStubData> {
            return flatMap { (feature, stubs) ->
                stubs.map { stub ->
                    val scenario = feature.scenarios.first {
                        it.httpRequestPattern.body.matches(stub.request.body, it.resolver).isSuccess()
                    }
                    stub to scenario
                }
                    .map { (stub, scenario) ->
                        val stubResponse = stub.response
                        val request = stub.request
                        val (resolver, response) = scenario.resolverAndResponseForExpectation(stubResponse)
                        val stubHeadersToMatch = request.headers.mapValues { ExactValuePattern(StringValue(it.value)) }

                        HttpStubData(
                            scenario.httpRequestPattern.generateExactHttpRequestPatternFrom(
                                request.copy(headers = emptyMap()),
                                resolver,
                            ).copy(HttpHeadersPattern(stubHeadersToMatch, stubHeadersToMatch)),
                            response.copy(externalisedResponseCommand = stubResponse.externalisedResponseCommand),
                            resolver,
                            scenario.httpResponsePattern,
                            feature.path,
                            feature,
                            scenario,
                            request,
                            stub,
                        )
                    }
            }
        }

        /**
         * Recursively converts graphql-java's result map into kotlinx JSON. Map keys are cast to
         * String without a check, and any value that is not null, String, Number, Boolean, Map or
         * List throws IllegalArgumentException.
         */
        private fun toJsonObject(map: Map<String, Any?>): JsonElement =
            buildJsonObject {
                map.forEach { (key, value) ->
                    when (value) {
                        null -> put(key, JsonNull)
                        is String -> put(key, JsonPrimitive(value))
                        is Number -> put(key, JsonPrimitive(value))
                        is Boolean -> put(key, JsonPrimitive(value))
                        is Map<*, *> -> put(key, toJsonObject(value as Map<String, Any?>))
                        is List<*> -> put(key, toJsonArray(value))
                        else -> throw IllegalArgumentException("Unsupported type: ${value::class}")
                    }
                }
            }

        /**
         * Same conversion for lists, recursing into nested maps and lists.
         */
        private fun toJsonArray(list: List<Any?>): JsonArray =
            buildJsonArray {
                list.forEach { value ->
                    when (value) {
                        null -> add(JsonNull)
                        is String -> add(JsonPrimitive(value))
                        is Number -> add(JsonPrimitive(value))
                        is Boolean -> add(JsonPrimitive(value))
                        is Map<*, *> -> add(toJsonObject(value as Map<String, Any?>))
                        is List<*> -> add(toJsonArray(value))
                        else -> throw IllegalArgumentException("Unsupported type in list: ${value::class}")
                    }
                }
            }

        /**
         * Returns null unless the query mentions __schema or __type as a whole token. Otherwise it
         * builds an executable schema from the SDL and returns the execution result serialized as
         * a JSON string. For example, { __type(name: "User") { name } } is executed, while a query
         * naming only __schemaX is not, because the lookarounds reject adjacent identifier
         * characters.
         */
        fun executeIntrospectionQuery(graphqlsContent: String, introspectionQuery: String): String? {
            // Check if the query contains __schema or __type
            if (!introspectionQuery.contains(Regex("(?<![_A-Za-z0-9])__(schema|type)(?![_A-Za-z0-9])"))) {
                return null
            }

            // Parse the provided GraphQL schema (graphqlsContent)
            val schemaParser = SchemaParser()
            // A parse failure on invalid SDL throws here and is not caught in this method.
            val typeRegistry = schemaParser.parse(graphqlsContent)
            // Bind every scalar declared in the SDL (those with a source location) to a
            // string-based coercing, and give interfaces and unions a type resolver that
            // picks the object type named after the resolved object's class.
            val scalarNames = typeRegistry.scalars().filterValues { it.sourceLocation != null }.keys
            val runtimeWiring = RuntimeWiring.newRuntimeWiring().apply {
                scalarNames.forEach { name ->
                    scalar(
                        GraphQLScalarType.newScalar()
                            .name(name)
                            .coercing(StringScalarCoercing())
                            .build()
                    )
                }
                val typeResolver = TypeResolver { environment ->
                    val resolvedObject = environment?.getObject<Any?>() ?: throw RuntimeException("Null object in type resolver")
                    val simpleName = resolvedObject.javaClass.simpleName
                    environment.schema.getObjectType(simpleName)
                        ?: throw RuntimeException("No GraphQL type '$simpleName' for object: $resolvedObject")
                }
                // graphql-java's schema generator reports an error for interfaces and unions
                // without a type resolver, and for scalars without wiring, so every declared one
                // is wired before generation.
                val interfaceNames = typeRegistry.getTypes(InterfaceTypeDefinition::class.java).map { it.name }.toSet()
                val unionNames = typeRegistry.getTypes(UnionTypeDefinition::class.java).map { it.name }.toSet()
                interfaceNames.forEach { name -> type(name) { it.typeResolver(typeResolver) } }
                unionNames.forEach { name -> type(name) { it.typeResolver(typeResolver) } }
            }.build()
            val schemaGenerator = SchemaGenerator()
            // Schema validation problems thrown here propagate to the introspection handler's
            // caller.
            val graphQLSchema = schemaGenerator.makeExecutableSchema(typeRegistry, runtimeWiring)

            // Execute the introspection query
            val executionResult = GraphQL.newGraphQL(graphQLSchema).build().execute(introspectionQuery)

            @Suppress("UNCHECKED_CAST")
            val dataObject = executionResult.getData<Map<String, Any?>>()?.let(::toJsonObject)
            val errors = executionResult.errors.map { error -> error.toSpecification() }.let { specifications ->
                if (specifications.isNotEmpty()) toJsonArray(specifications) else null
            }

            val responseObject = GraphQLResponse(data = dataObject, errors = errors)
            return Json.encodeToString(GraphQLResponse.serializer(), responseObject)
        }

        /**
         * Keeps only the stub contracts whose paths are GraphQL files.
         */
        private fun selectGraphQLContracts(source: ContractSource): List<ContractSourceEntry> {
            return source.stubContracts.filter { isGraphQlFile(it.path) }
        }
    }

    /**
     * Builds a CTRF report from the stub's recorded test results and the parsed specs, writes it
     * under the reports path's stub directory, and only then closes the stub.
     */
    override fun close() {
        val report = CtrfMockReport(GraphQLReportDirs.baseDirectory())
        report.addTestResults(GraphQLTestResultRecord.fromTestResultRecords(stub.ctrfTestResultRecords()))
        report.addSpecifications(specs)
        val reportPath = GraphQLReportDirs.reportsPath(GraphQLReportDirs.baseDirectory()).resolve("stub")
        generateMockUsageCtrfReport(reportPath, report.build(), insightsReportOptions)
        stub.close()
    }

    /**
     * Delegates to the stub: the host and port pairs it is bound to.
     */
    fun getServerBinds(): Set<Pair<String, Int>> {
        return stub.getServerBinds()
    }

    /**
     * Closes the stub without generating the usage report that close() produces.
     */
    fun stop() {
        stub.close()
    }
}
