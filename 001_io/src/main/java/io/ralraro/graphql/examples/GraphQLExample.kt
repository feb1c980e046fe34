/*
 * Turns a GraphQL example file into the request and response forms that the mock and the validator
 * use. fromText reads the document with a YAML mapper, requires request.query to be a string,
 * turns the response back into JSON text, and gets the operation type, name and response key from
 * GraphQLOperationFactory. httpRequest posts the query to /graphql inside a QueryRequestValue.
 * httpResponse puts the parsed response under data and the response key, with status 200.
 * toScenarioStub and toJSON are both built from those two methods.
 */
package io.ralraro.graphql.examples

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.parsedJSON
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.graphql.fieldmatch.QueryRequestValue
import io.ralraro.graphql.response.GraphQLOperationFactory
import io.ralraro.mock.ScenarioStub
import java.io.File

/**
 * An example file of a GraphQL specification, YAML or JSON:
 *
 *     request:
 *       query: "query { user(id: 1) { id name } }"
 *       headers: { X-Trace: abc }      # optional
 *     response: { "id": 1, "name": "Jane" }   # the value of the field, under data
 *
 * The operation type and name come from the query's first top-level field.
 */
data class GraphQLExample(
    val file: File?,
    val printableRequest: String,
    val headers: Map<String, String>,
    val response: String,
    val operationType: String,
    val operationName: String,
    private val responseKey: String,
) {
    /** The example's response value; blank gives null. */
    fun parsedResponseBody(pattern: Pattern? = null, resolver: Resolver? = null): Value =
        if (response.isBlank()) io.ralraro.core.value.NullValue else parsedJSON(response)

    /**
     * The body is {"query": text} wrapped in a QueryRequestValue; GraphQLExampleValidator unwraps
     * jsonValue before it matches the response.
     */
    fun httpRequest(): HttpRequest =
        HttpRequest(method = "POST", path = "/graphql", headers = headers, body = QueryRequestValue(JSONObjectValue(mapOf("query" to StringValue(printableRequest)))))

    /**
     * For example, responseKey user and response {"id":1} give {"data":{"user":{"id":1}}}; a blank
     * response puts null under the key.
     */
    fun httpResponse(): HttpResponse =
        HttpResponse(200, JSONObjectValue(mapOf("data" to JSONObjectValue(mapOf(responseKey to parsedResponseBody())))))

    /**
     * When the example was built from text with no file, filePath and name are null.
     */
    fun toScenarioStub(): ScenarioStub = ScenarioStub(httpRequest(), httpResponse(), filePath = file?.path, name = file?.nameWithoutExtension)

    /** The example in the mock example form: http-request and http-response. */
    fun toJSON(pattern: Pattern? = null, resolver: Resolver? = null): JSONObjectValue {
        val request = httpRequest()
        // The body is read from httpRequest, so both forms carry the same query object; the cast
        // holds because httpRequest always builds a QueryRequestValue.
        val requestJson = mapOf(
            "method" to StringValue("POST"),
            "path" to StringValue("/graphql"),
            "headers" to JSONObjectValue(headers.mapValues { StringValue(it.value) }),
            "body" to (request.body as QueryRequestValue).jsonValue
        )
        val responseJson = mapOf("status" to NumberValue(200), "body" to httpResponse().body)
        return JSONObjectValue(mapOf("http-request" to JSONObjectValue(requestJson), "http-response" to JSONObjectValue(responseJson)))
    }

    companion object {
        /**
         * The file extension is lowercased before this check, so a file ending in .YML also
         * passes.
         */
        private val exampleExtensions = setOf("yaml", "yml", "json")
        private val mapper = ObjectMapper()
        private val yamlMapper = ObjectMapper(YAMLFactory())

        /** A YAML or JSON file holding a request with a query. */
        fun isExampleFile(file: File): Boolean {
            // Directories and files with other extensions are rejected before any reading.
            if (!file.isFile || file.extension.lowercase() !in exampleExtensions) return false
            // Content that cannot be read as a map gives false instead of throwing.
            val content = runCatching { yamlMapper.readValue(file, Map::class.java) }.getOrNull() ?: return false
            // A missing or non-map request, or a query that is not a string, gives false.
            return (content["request"] as? Map<*, *>)?.get("query") is String
        }

        fun parseExample(file: File): GraphQLExample = fromText(file.readText(), file)

        fun fromText(text: String, file: File? = null): GraphQLExample {
            // A document that reads as null is reported as empty.
            val content = yamlMapper.readValue(text, Map::class.java)
                ?: throw ContractException("Example ${file?.path ?: ""} is empty")
            val request = content["request"] as? Map<*, *>
                ?: throw ContractException("Example ${file?.path ?: ""} has no request")
            val query = request["query"] as? String
                ?: throw ContractException("The request of example ${file?.path ?: ""} has no query")
            // Header keys and values are converted to strings, so a value of 1 becomes "1"; when
            // there are no headers, the map is empty.
            val headers = (request["headers"] as? Map<*, *>)?.entries?.associate { it.key.toString() to it.value.toString() }
                ?: emptyMap()
            // The response is turned back into compact JSON text; a missing response becomes
            // blank, and parsedResponseBody later reads that as null.
            val response = content["response"]?.let { mapper.writeValueAsString(it) } ?: ""
            // Errors from parsing the query are not caught here; SpecParser catches them and logs
            // the file.
            val operation = GraphQLOperationFactory.parse(query)
            return GraphQLExample(file, query, headers, response, operation.operationType, operation.fieldName, operation.responseKey())
        }
    }
}
