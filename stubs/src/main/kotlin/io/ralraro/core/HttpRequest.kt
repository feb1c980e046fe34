// Stand-in for the missing shared library: io.ralraro.core.HttpRequest, QueryParameters, MultiPartFormDataValue,
// getCaseInsensitive (written from their callers).
package io.ralraro.core

import io.ralraro.core.value.BinaryValue
import io.ralraro.core.value.EmptyString
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/** Query parameters of a request, in order; a name may repeat. */
data class QueryParameters(val paramPairs: List<Pair<String, String>> = emptyList()) {
    constructor(map: Map<String, String>) : this(map.toList())

    val keys: Set<String> get() = paramPairs.map { it.first }.toSet()

    fun isEmpty(): Boolean = paramPairs.isEmpty()
    fun isNotEmpty(): Boolean = paramPairs.isNotEmpty()
    fun containsKey(key: String): Boolean = paramPairs.any { it.first == key }
    fun getValues(key: String): List<String> = paramPairs.filter { it.first == key }.map { it.second }
    operator fun get(key: String): String? = paramPairs.lastOrNull { it.first == key }?.second

    /** Last value of each name. */
    fun asMap(): Map<String, String> = paramPairs.toMap()

    /** Each name to a string value, or a list of string values when it repeats. */
    fun asValueMap(): Map<String, Value> =
        paramPairs.groupBy({ it.first }, { it.second }).mapValues { (_, values) ->
            if (values.size == 1) StringValue(values.single()) else JSONArrayValue(values.map { StringValue(it) })
        }

    fun asJsonMap(): JSONObjectValue = JSONObjectValue(asValueMap())

    fun plus(pair: Pair<String, String>): QueryParameters = QueryParameters(paramPairs + pair)
    fun plus(map: Map<String, String>): QueryParameters = QueryParameters(paramPairs + map.toList())
    fun minus(name: String): QueryParameters = QueryParameters(paramPairs.filterNot { it.first == name })
    fun withParam(name: String, value: String): QueryParameters = QueryParameters(paramPairs.filterNot { it.first == name } + (name to value))

    fun toLine(): String = paramPairs.joinToString("&") { (k, v) -> "${encode(k)}=${encode(v)}" }

    companion object {
        private fun encode(s: String) = URLEncoder.encode(s, StandardCharsets.UTF_8)

        fun parse(query: String?): QueryParameters =
            if (query.isNullOrBlank()) QueryParameters()
            else QueryParameters(query.split("&").filter { it.isNotEmpty() }.map {
                val name = it.substringBefore("=")
                val value = if ("=" in it) it.substringAfter("=") else ""
                URLDecoder.decode(name, StandardCharsets.UTF_8) to URLDecoder.decode(value, StandardCharsets.UTF_8)
            })
    }
}

/** One part of a multipart/form-data body. */
data class MultiPartFormDataValue(
    val name: String,
    val content: Value,
    val contentType: String? = null,
    val filename: String? = null,
) {
    fun toJSONObject(): JSONObjectValue = JSONObjectValue(
        listOfNotNull(
            "name" to StringValue(name),
            "content" to content,
            contentType?.let { "contentType" to StringValue(it) },
            filename?.let { "filename" to StringValue(it) },
        ).toMap()
    )
}

/** An HTTP request as the program sends, receives and stores it. */
data class HttpRequest(
    val method: String? = null,
    val path: String? = null,
    val headers: Map<String, String> = emptyMap(),
    val body: Value = NoBodyValue,
    val queryParams: QueryParameters = QueryParameters(),
    val formFields: Map<String, String> = emptyMap(),
    val multiPartFormData: List<MultiPartFormDataValue> = emptyList(),
) {
    constructor(
        method: String? = null,
        path: String? = null,
        headers: Map<String, String> = emptyMap(),
        body: Value = NoBodyValue,
        queryParams: Map<String, String>,
        formFields: Map<String, String> = emptyMap(),
        multiPartFormData: List<MultiPartFormDataValue> = emptyList(),
    ) : this(method, path, headers, body, QueryParameters(queryParams), formFields, multiPartFormData)

    fun contentType(): String? = getCaseInsensitive(headers, "Content-Type")?.value

    fun updateMethod(method: String): HttpRequest = copy(method = method.uppercase())
    fun updateBody(body: Value): HttpRequest = copy(body = body)
    fun updateBody(body: String?): HttpRequest = copy(body = body?.let { parseBody(it) } ?: NoBodyValue)
    fun updateHeader(name: String, value: String): HttpRequest =
        copy(headers = headers.filterKeys { !it.equals(name, ignoreCase = true) } + (name to value))
    fun withoutHeader(name: String): HttpRequest = copy(headers = headers.filterKeys { !it.equals(name, ignoreCase = true) })
    /** Drops transport headers (Host, Content-Length, Connection ...) that say nothing about the API. */
    fun dropIrrelevantHeaders(): HttpRequest = copy(headers = headers.filterKeys { it.lowercase() !in transportHeaderNames })
    fun updateQueryParam(name: String, value: String): HttpRequest = copy(queryParams = queryParams.withParam(name, value))
    fun updateQueryParams(params: Map<String, String>): HttpRequest = copy(queryParams = queryParams.plus(params))

    /** Sets the path; a full URL or a path with a query string is split into path and query. */
    fun updatePath(path: String): HttpRequest {
        val uri = try { URI(path) } catch (e: Exception) { return copy(path = path) }
        val newPath = if (uri.isAbsolute) uri.rawPath.ifEmpty { "/" } else uri.rawPath ?: path
        val query = uri.rawQuery
        return if (query == null) copy(path = newPath)
        else copy(path = newPath, queryParams = queryParams.plus(QueryParameters.parse(query).asMap()))
    }

    fun isRequestExpectingAcceptedResponse(): Boolean =
        getCaseInsensitive(headers, "Prefer")?.value?.contains("respond-async", ignoreCase = true) == true

    /** Path with the query string, as sent on the wire. */
    fun pathWithQuery(): String = (path ?: "/").let { p -> if (queryParams.isEmpty()) p else "$p?${queryParams.toLine()}" }

    fun getURL(baseURL: String?): String = "${baseURL.orEmpty().trimEnd('/')}${pathWithQuery()}"

    fun toJSON(): JSONObjectValue {
        val map = mutableMapOf<String, Value>()
        method?.let { map["method"] = StringValue(it) }
        path?.let { map["path"] = StringValue(it) }
        if (queryParams.isNotEmpty()) map["query"] = queryParams.asJsonMap()
        if (headers.isNotEmpty()) map["headers"] = JSONObjectValue(headers.mapValues { StringValue(it.value) })
        if (formFields.isNotEmpty()) map["form-fields"] = JSONObjectValue(formFields.mapValues { StringValue(it.value) })
        if (multiPartFormData.isNotEmpty()) map["multipart-formdata"] = JSONArrayValue(multiPartFormData.map { it.toJSONObject() })
        if (body !is NoBodyValue && !(body is StringValue && body.string.isEmpty() && method in listOf("GET", "DELETE", "HEAD"))) map["body"] = body
        return JSONObjectValue(map)
    }

    fun toLogString(prefix: String = ""): String {
        val lines = mutableListOf("${method ?: ""} ${pathWithQuery()}".trim())
        headers.forEach { (k, v) -> lines.add("$k: $v") }
        formFields.forEach { (k, v) -> lines.add("$k=$v") }
        multiPartFormData.forEach { lines.add("part ${it.name}${it.filename?.let { f -> " (file $f)" } ?: ""}: ${it.content.toStringLiteral()}") }
        val bodyText = body.toStringLiteral()
        if (bodyText.isNotEmpty()) {
            lines.add("")
            lines.add(bodyText)
        }
        return lines.joinToString("\n") { "$prefix$it" }
    }

    override fun toString(): String = toLogString()

    companion object {
        fun fromJSON(json: Map<String, Value>): HttpRequest = fromJSONLenient(json).also {
            if (it.method == null) throw io.ralraro.core.pattern.ContractException("Expected key named \"method\" in the request")
        }

        /** Reads a request written as JSON (method, path, query, headers, body, form-fields, multipart-formdata). */
        fun fromJSONLenient(json: Map<String, Value>): HttpRequest {
            val rawPath = json["path"]?.toStringLiteral()
            val base = HttpRequest(method = json["method"]?.toStringLiteral()?.uppercase()).let {
                if (rawPath != null) it.updatePath(rawPath) else it
            }
            val query = (json["query"] as? JSONObjectValue)?.jsonObject.orEmpty().flatMap { (k, v) ->
                if (v is JSONArrayValue) v.list.map { k to it.toStringLiteral() } else listOf(k to v.toStringLiteral())
            }
            val headers = (json["headers"] as? JSONObjectValue)?.jsonObject.orEmpty().mapValues { it.value.toStringLiteral() }
            val formFields = (json["form-fields"] as? JSONObjectValue)?.jsonObject.orEmpty().mapValues { it.value.toStringLiteral() }
            val parts = (json["multipart-formdata"] as? JSONArrayValue)?.list.orEmpty().filterIsInstance<JSONObjectValue>().map { part ->
                val o = part.jsonObject
                MultiPartFormDataValue(
                    name = o["name"]?.toStringLiteral() ?: "",
                    content = o["content"] ?: EmptyString,
                    contentType = o["contentType"]?.toStringLiteral(),
                    filename = o["filename"]?.toStringLiteral(),
                )
            }
            return base.copy(
                headers = headers,
                body = json["body"] ?: NoBodyValue,
                queryParams = QueryParameters(base.queryParams.paramPairs + query),
                formFields = formFields,
                multiPartFormData = parts,
            )
        }
    }
}

internal fun parseBody(text: String): Value {
    if (text.isEmpty()) return EmptyString
    val trimmed = text.trim()
    if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
        return try { io.ralraro.core.value.parseJsonText(trimmed) } catch (e: Exception) { StringValue(text) }
    }
    return StringValue(text)
}

internal fun bodyFromBytes(bytes: ByteArray, contentType: String?): Value =
    if (contentType != null && (contentType.startsWith("application/octet-stream") || contentType.startsWith("image/")))
        BinaryValue(bytes)
    else parseBody(String(bytes, StandardCharsets.UTF_8))

fun getCaseInsensitive(map: Map<String, String>, key: String): Map.Entry<String, String>? =
    map.entries.firstOrNull { it.key.equals(key, ignoreCase = true) }

@JvmName("getCaseInsensitiveOf")
fun Map<String, String>.getCaseInsensitive(key: String): Map.Entry<String, String>? = getCaseInsensitive(this, key)

/** Headers set by the transport rather than by the API (lower case). */
internal val transportHeaderNames = setOf(
    "host", "content-length", "transfer-encoding", "connection", "keep-alive", "date", "server",
    "user-agent", "accept-encoding", "expect", "upgrade", "proxy-connection", "te", "trailer", "vary"
)
