// Stand-in for the missing shared library: io.ralraro.core.utilities.openApiFromTraffic (written from its callers).
package io.ralraro.core.utilities

import io.ralraro.core.NamedStub
import io.ralraro.core.NoBodyValue
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.Operation
import io.swagger.v3.oas.models.PathItem
import io.swagger.v3.oas.models.Paths
import io.swagger.v3.oas.models.headers.Header
import io.swagger.v3.oas.models.info.Info
import io.swagger.v3.oas.models.media.ArraySchema
import io.swagger.v3.oas.models.media.BooleanSchema
import io.swagger.v3.oas.models.media.Content
import io.swagger.v3.oas.models.media.IntegerSchema
import io.swagger.v3.oas.models.media.MediaType
import io.swagger.v3.oas.models.media.NumberSchema
import io.swagger.v3.oas.models.media.ObjectSchema
import io.swagger.v3.oas.models.media.Schema
import io.swagger.v3.oas.models.media.StringSchema
import io.swagger.v3.oas.models.parameters.HeaderParameter
import io.swagger.v3.oas.models.parameters.QueryParameter
import io.swagger.v3.oas.models.parameters.RequestBody
import io.swagger.v3.oas.models.responses.ApiResponse
import io.swagger.v3.oas.models.responses.ApiResponses

private val ignoredHeaders = setOf("content-type", "content-length", "host", "connection", "accept-encoding", "transfer-encoding", "date")

/** Schema of a JSON value, as seen in recorded traffic. */
private fun schemaOf(value: Value): Schema<*> = when (value) {
    is JSONObjectValue -> ObjectSchema().also { schema ->
        value.jsonObject.forEach { (key, child) -> schema.addProperty(key, schemaOf(child)) }
        schema.required = value.jsonObject.filterValues { it != NullValue }.keys.toList().ifEmpty { null }
    }
    is JSONArrayValue -> ArraySchema().items(value.list.firstOrNull()?.let { schemaOf(it) } ?: StringSchema())
    is NumberValue -> if (value.number.toString().let { it.contains('.') || it.contains('e', true) }) NumberSchema() else IntegerSchema()
    is BooleanValue -> BooleanSchema()
    NullValue -> StringSchema().also { it.nullable = true }
    else -> StringSchema()
}

private fun contentOf(body: Value, contentType: String?): Content? {
    if (body is NoBodyValue) return null
    if (body is StringValue && body.string.isEmpty()) return null
    val mediaType = contentType?.substringBefore(";")?.trim()?.takeIf { it.isNotEmpty() }
        ?: if (body is JSONObjectValue || body is JSONArrayValue) "application/json" else "text/plain"
    return Content().addMediaType(mediaType, MediaType().schema(schemaOf(body)))
}

/**
 * An OpenAPI document describing recorded request/response pairs: one operation per path and
 * method, one response per status, schemas inferred from the bodies. Null when there is no traffic.
 */
fun openApiFromTraffic(title: String, namedStubs: List<NamedStub>): OpenAPI? {
    if (namedStubs.isEmpty()) return null
    val paths = Paths()
    namedStubs.groupBy { it.stub.request.path?.substringBefore("?").orEmpty().ifEmpty { "/" } }.forEach { (path, stubsForPath) ->
        val pathItem = PathItem()
        stubsForPath.groupBy { it.stub.request.method?.uppercase() ?: "GET" }.forEach { (method, stubs) ->
            val operation = Operation().responses(ApiResponses())
            stubs.forEach { named ->
                val request = named.stub.request
                val response = named.stub.response
                request.queryParams.keys.forEach { name ->
                    if (operation.parameters.orEmpty().none { it.name == name && it.`in` == "query" })
                        operation.addParametersItem(QueryParameter().name(name).schema(StringSchema()))
                }
                request.headers.keys.filter { it.lowercase() !in ignoredHeaders }.forEach { name ->
                    if (operation.parameters.orEmpty().none { it.name.equals(name, true) && it.`in` == "header" })
                        operation.addParametersItem(HeaderParameter().name(name).schema(StringSchema()))
                }
                if (operation.requestBody == null) {
                    contentOf(request.body, request.contentType())?.let { operation.requestBody(RequestBody().content(it)) }
                }
                val status = response.status.toString()
                if (operation.responses[status] == null) {
                    val apiResponse = ApiResponse().description(named.name.ifBlank { "Response $status" })
                    val contentType = response.contentType()
                    contentOf(response.body, contentType)?.let { apiResponse.content(it) }
                    response.headers.keys.filter { it.lowercase() !in ignoredHeaders }.forEach { name ->
                        apiResponse.addHeaderObject(name, Header().schema(StringSchema()))
                    }
                    operation.responses.addApiResponse(status, apiResponse)
                }
            }
            pathItem.operation(PathItem.HttpMethod.valueOf(method), operation)
        }
        paths.addPathItem(path, pathItem)
    }
    return OpenAPI().info(Info().title(title).version("1")).paths(paths)
}
