// Stand-in for the missing shared library: io.ralraro.core.HttpResponse (written from its callers).
package io.ralraro.core

import io.ralraro.core.value.EmptyString
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

/** An HTTP response as the program receives, serves and stores it. */
data class HttpResponse(
    val status: Int = 0,
    val headers: Map<String, String> = emptyMap(),
    val body: Value = EmptyString,
    /** The command that produced an externalised (example-file) response, if any. */
    val externalisedResponseCommand: String = "",
) {
    constructor(status: Int, body: Value) : this(status, emptyMap(), body)

    fun addHeaderIfMissing(name: String, value: String): HttpResponse =
        if (getCaseInsensitive(headers, name) != null) this else copy(headers = headers + (name to value))

    constructor(status: Int, body: String?, headers: Map<String, String> = emptyMap()) :
        this(status, headers, body?.let { parseBody(it) } ?: EmptyString)

    fun contentType(): String? = getCaseInsensitive(headers, "Content-Type")?.value

    /** Drops transport headers (Content-Length, Date, Connection ...) that say nothing about the API. */
    fun dropIrrelevantHeaders(): HttpResponse = copy(headers = headers.filterKeys { it.lowercase() !in transportHeaderNames })

    fun updateBody(body: Value): HttpResponse = copy(body = body)

    fun toJSON(): JSONObjectValue {
        val map = mutableMapOf<String, Value>("status" to NumberValue(status))
        if (headers.isNotEmpty()) map["headers"] = JSONObjectValue(headers.mapValues { StringValue(it.value) })
        if (body !is NoBodyValue) map["body"] = body
        return JSONObjectValue(map)
    }

    fun toLogString(prefix: String = ""): String {
        val lines = mutableListOf("$status ${reasonPhrase(status)}".trim())
        headers.forEach { (k, v) -> lines.add("$k: $v") }
        val bodyText = body.toStringLiteral()
        if (bodyText.isNotEmpty()) {
            lines.add("")
            lines.add(bodyText)
        }
        return lines.joinToString("\n") { "$prefix$it" }
    }

    override fun toString(): String = toLogString()

    companion object {
        val EMPTY = HttpResponse(0, emptyMap(), EmptyString)
        val OK = HttpResponse(200, emptyMap(), EmptyString)

        fun ok(body: Value): HttpResponse = HttpResponse(200, body)
        fun ok(body: String): HttpResponse = HttpResponse(200, body)

        fun fromJSON(json: Map<String, Value>): HttpResponse {
            if ("status" !in json) throw io.ralraro.core.pattern.ContractException("Expected key named \"status\" in the response")
            return fromJSONLenient(json)
        }

        /** Reads a response written as JSON (status, headers, body). */
        fun fromJSONLenient(json: Map<String, Value>): HttpResponse = HttpResponse(
            status = json["status"]?.toStringLiteral()?.trim()?.toIntOrNull() ?: 0,
            headers = (json["headers"] as? JSONObjectValue)?.jsonObject.orEmpty().mapValues { it.value.toStringLiteral() },
            body = json["body"] ?: EmptyString,
        )
    }
}

internal fun reasonPhrase(status: Int): String = when (status) {
    200 -> "OK"; 201 -> "Created"; 202 -> "Accepted"; 204 -> "No Content"
    301 -> "Moved Permanently"; 302 -> "Found"; 304 -> "Not Modified"
    400 -> "Bad Request"; 401 -> "Unauthorized"; 403 -> "Forbidden"; 404 -> "Not Found"
    405 -> "Method Not Allowed"; 409 -> "Conflict"; 415 -> "Unsupported Media Type"; 422 -> "Unprocessable Entity"
    429 -> "Too Many Requests"; 500 -> "Internal Server Error"; 502 -> "Bad Gateway"; 503 -> "Service Unavailable"
    else -> ""
}
