/*
 * Holds one GraphQL step's example request and response as an immutable value: the
 * `with`/`without` methods each return an adjusted copy, and `toExamples` turns the result into
 * named mock stubs. `toExamples` wraps the request body in a POST request. It then inlines the
 * variables and splits the query into one request per distinct root field, pairing each request
 * with that field's slice of the response data. The companion splits a request the same way and
 * builds a response from each root field's scenario pattern. Both paths fail unless the expanded
 * request count equals the distinct root selection count.
 */
package io.ralraro.arazzo.internal.examples

import graphql.language.AstPrinter
import io.ralraro.arazzo.internal.step.GraphQLStep
import io.ralraro.arazzo.internal.step.ParameterLocation
import io.ralraro.arazzo.internal.graphql.GraphQLOperation
import io.ralraro.arazzo.internal.step.graphql.GraphQLRootField
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.graphql.extensions.GraphQLQueryExpander
import io.ralraro.mock.ScenarioStub
import io.ralraro.stub.RequestContext

data class GraphQLPartialExampleData(
    override val step: GraphQLStep,
    val requestBody: Value,
    override val contextName: String,
    val responseBody: Value,
    val responseStatusCode: Int = 200,
    val responseHeaders: Map<String, String> = emptyMap(),
    val operation: GraphQLOperation,
) : PartialExample<GraphQLStep> {

    fun withRequestBody(value: Value): GraphQLPartialExampleData = copy(requestBody = value)
    fun withResponseBody(value: Value): GraphQLPartialExampleData = copy(responseBody = value)
    /**
     * Only the VARIABLE location is accepted. If `variables` is missing or not an object it starts
     * empty, and a variable with the same name is replaced. For example, `withVariable("id", 5)`
     * on `{"query":q}` gives `{"query":q,"variables":{"id":5}}`.
     */
    fun withVariable(name: String, value: Value, location: ParameterLocation): GraphQLPartialExampleData {
        if (location != ParameterLocation.VARIABLE) throw ContractException("GraphQL parameter '$name' uses unsupported location '${location.name.lowercase()}'; only 'variable' is supported", step.stepId)
        // Any other body type fails here, before the variables are read.
        val requestObject = requestBody as? JSONObjectValue ?: throw ContractException("GraphQL request body must be an object", step.stepId)
        val variables = requestObject.jsonObject["variables"] as? JSONObjectValue ?: JSONObjectValue()
        return withRequestBody(requestObject.copy(jsonObject = requestObject.jsonObject + ("variables" to variables.copy(jsonObject = variables.jsonObject + (name to value)))))
    }
    fun withResponseHeader(name: String, value: Value, location: ParameterLocation): GraphQLPartialExampleData {
        if (location != ParameterLocation.HEADER) throw ContractException("GraphQL response parameter '${location.name.lowercase()}' is not supported", step.stepId)
        // The header value is stored as its unformatted string, and a header with the same name is
        // overwritten.
        return copy(responseHeaders = responseHeaders + (name to value.toUnformattedString()))
    }
    fun withoutResponseHeader(name: String, location: ParameterLocation): GraphQLPartialExampleData {
        if (location != ParameterLocation.HEADER) throw ContractException("GraphQL response parameter '${location.name.lowercase()}' is not supported", step.stepId)
        // Removing a header name that is absent leaves the headers unchanged.
        return copy(responseHeaders = responseHeaders - name)
    }
    /**
     * `toInt` drops any fraction, so 200.7 becomes 200.
     */
    fun withResponseStatusCode(value: NumberValue): GraphQLPartialExampleData = copy(responseStatusCode = value.nativeValue.toInt())

    override fun toExamples(exampleName: String): List<StepExample<GraphQLStep>> {
        // Fails if the request splits into a different number of requests than there are distinct
        // root fields.
        val rootRequests = matchExamplesToRequests(operation, buildRequest(requestBody), step.stepId)
        val responseObject = responseBody as? JSONObjectValue ?: throw ContractException("GraphQL response body must be an object", step.stepId)
        // Each stub is named from the example and field, for example "login_user" for example
        // "login" and field "user".
        val stubs = rootRequests.mapIndexed { index, (rootField, request) ->
            ScenarioStub(
                request = request,
                response = HttpResponse(
                    responseStatusCode,
                    responseHeaders,
                    // Only the first root field's stub carries the response errors
                    buildResponseBody(rootField, responseObject, index == 0),
                ),
            ).withName("${exampleName}_${rootField.fieldName}")
        }
        return listOf(StepExample.GraphQLExample(exampleName, stubs, step))
    }

    /**
     * When data is an object, the value under the alias is moved under the plain field name. For
     * example, alias "me" of field "user" turns `{"data":{"me":x}}` into `{"data":{"user":x}}`.
     * Non-object data such as null passes through unchanged.
     */
    private fun buildResponseBody(rootField: GraphQLRootField, response: JSONObjectValue, includeErrors: Boolean): JSONObjectValue {
        val data = response.jsonObject["data"] ?: throw ContractException("Generated GraphQL response is missing the 'data' field", step.stepId)
        return JSONObjectValue(
            buildMap {
                put("data", when (data) {
                    is JSONObjectValue -> {
                        JSONObjectValue(mapOf(rootField.fieldName to (data.jsonObject[rootField.aliasOrName] ?: throw ContractException("Generated GraphQL response is missing root field '${rootField.aliasOrName}'", step.stepId))))
                    }
                    else -> data
                })
                // Errors are copied only when requested and present in the source response.
                if (includeErrors) response.jsonObject["errors"]?.let { put("errors", it) }
            },
        )
    }

    private fun buildRequest(requestBody: Value): HttpRequest {
        // Every example request uses this fixed method, path and JSON content type.
        return HttpRequest("POST", "/graphql", mapOf("Content-Type" to "application/json"), requestBody)
    }

    companion object ExampleFactory {
        /**
         * Generates a value per split request and merges the values under each root field's alias
         * or name. With duplicate keys, the last pair kept by `associate` wins.
         */
        fun buildExampleResponse(operation: GraphQLOperation, request: HttpRequest, stepId: String): JSONObjectValue {
            return JSONObjectValue(
                mapOf("data" to JSONObjectValue(
                    matchExamplesToRequests(operation, request, stepId).associate { (rootField, rootRequest) -> rootField.resolveRootField(rootRequest) },
                )),
            )
        }

        private fun GraphQLRootField.resolveRootField(request: HttpRequest): Pair<String, Value> {
            // The resolver receives the split request as context, so generated values can depend
            // on it. A non-object result becomes null and fails the next check.
            val generated = scenario.httpResponsePattern.body.generate(scenario.resolver.copy(context = RequestContext(request))) as? JSONObjectValue
            val data = generated?.jsonObject?.get("data") as? JSONObjectValue ?: throw ContractException("Generated response for GraphQL root field '$fieldName' must contain an object at 'data'")
            // Reads the generated value by field name and returns it keyed by alias, the reverse
            // of `buildResponseBody`.
            return aliasOrName to (data.jsonObject[fieldName] ?: throw ContractException("Generated GraphQL response is missing root field '$fieldName'"))
        }

        private fun matchExamplesToRequests(operation: GraphQLOperation, request: HttpRequest, stepId: String): List<Pair<GraphQLRootField, HttpRequest>> {
            val expandedRequests = request.expandQueryRequests()
            // Root fields are deduplicated by their printed AST, so a repeated identical selection
            // counts once, keeping the first occurrence's position.
            val rootFields = operation.rootFields.distinctBy { AstPrinter.printAst(it.field) }
            if (expandedRequests.size != rootFields.size) throw ContractException("GraphQL mock examples require one request per unique direct root selection", stepId)
            // `zip` pairs by position, so the expander's request order must match the order of
            // `operation.rootFields`.
            return rootFields.zip(expandedRequests)
        }

        // Inlines the variables into the query and splits a multi-field query into one request per root field
        private fun HttpRequest.expandQueryRequests(): List<HttpRequest> {
            val requestObject = body as? JSONObjectValue ?: throw ContractException("GraphQL request body must be a JSON object")
            val query = requestObject.findFirstChildByPath("query") as? StringValue ?: throw ContractException("GraphQL request is missing a query")
            // A missing or non-object `variables` entry is treated as no variables.
            val variables = requestObject.jsonObject["variables"] as? JSONObjectValue ?: JSONObjectValue()
            // Variables are inlined before splitting, so each split request carries a complete
            // query without needing the variables map.
            val inlinedQuery = GraphQLQueryExpander(query.string).inlineVariables(variables.jsonObject)
            val body = requestObject.copy(jsonObject = requestObject.jsonObject + ("query" to StringValue(inlinedQuery)))
            val updatedRequest = copy(body = body)
            val expander = GraphQLQueryExpander(inlinedQuery)
            return if (expander.hasMultipleFields) {
                // The split requests are taken in the order of the map returned by
                // `createRequests`.
                expander.createRequests(body, updatedRequest).values.toList()
            } else listOf(updatedRequest)
        }
    }
}
