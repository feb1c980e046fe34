// Stand-in for the missing shared library: io.ralraro.stub Ktor conversions and helpers (ktorHttpRequestToHttpRequest,
// respondToKtorHttpResponse, receiveText, badRequest, internalServerError, CouldNotParseRequest,
// endPointFromHostAndPort, extractPort) (written from their callers).
package io.ralraro.stub

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.http.content.streamProvider
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.contentType
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.receive
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.header
import io.ktor.server.response.respondBytes
import io.ktor.util.toMap
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.MultiPartFormDataValue
import io.ralraro.core.NoBodyValue
import io.ralraro.core.QueryParameters
import io.ralraro.core.bodyFromBytes
import io.ralraro.core.getCaseInsensitive
import io.ralraro.core.value.BinaryValue
import io.ralraro.core.value.EmptyString
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import kotlinx.coroutines.delay
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

/** The request could not be read into an [HttpRequest]. */
class CouldNotParseRequest(cause: Throwable) : Exception(cause.message ?: "Could not parse request", cause)

/** Reads a Ktor call into an [HttpRequest]: method, path, headers, query, and the body (form fields and multipart parts apart). */
suspend fun ktorHttpRequestToHttpRequest(call: ApplicationCall): HttpRequest {
    try {
        val headers = call.request.headers.toMap().mapValues { it.value.joinToString(",") }
        val queryParams = QueryParameters(call.request.queryParameters.toMap().flatMap { (name, values) -> values.map { name to it } })
        val base = HttpRequest(
            method = call.request.httpMethod.value,
            path = call.request.path(),
            headers = headers,
            queryParams = queryParams,
        )
        val contentType = call.request.contentType()
        return when {
            contentType.match(ContentType.MultiPart.FormData) -> {
                val parts = mutableListOf<MultiPartFormDataValue>()
                call.receiveMultipart().forEachPart { part ->
                    when (part) {
                        is PartData.FormItem -> parts.add(MultiPartFormDataValue(part.name ?: "", StringValue(part.value), part.contentType?.toString()))
                        is PartData.FileItem -> parts.add(
                            MultiPartFormDataValue(part.name ?: "", BinaryValue(part.streamProvider().use { it.readBytes() }), part.contentType?.toString(), part.originalFileName)
                        )
                        else -> {}
                    }
                    part.dispose()
                }
                base.copy(multiPartFormData = parts)
            }
            contentType.match(ContentType.Application.FormUrlEncoded) -> {
                val text = call.receive<ByteArray>().toString(StandardCharsets.UTF_8)
                val fields = text.split("&").filter { it.isNotEmpty() }.associate {
                    URLDecoder.decode(it.substringBefore("="), StandardCharsets.UTF_8) to
                        URLDecoder.decode(it.substringAfter("=", ""), StandardCharsets.UTF_8)
                }
                base.copy(formFields = fields)
            }
            else -> {
                val bytes = call.receive<ByteArray>()
                base.copy(body = if (bytes.isEmpty()) NoBodyValue else bodyFromBytes(bytes, getCaseInsensitive(headers, "Content-Type")?.value))
            }
        }
    } catch (e: Throwable) {
        throw CouldNotParseRequest(e)
    }
}

private val unsafeResponseHeaders = setOf("content-type", "content-length", "transfer-encoding", "connection")

internal fun bodyBytes(body: Value): ByteArray = when (body) {
    is BinaryValue -> body.byteArray
    is NoBodyValue -> ByteArray(0)
    else -> if (body === EmptyString) ByteArray(0) else body.toStringLiteral().toByteArray()
}

internal fun contentTypeOf(response: HttpResponse): ContentType? {
    val declared = response.contentType()
    if (declared != null) return runCatching { ContentType.parse(declared) }.getOrNull()
    return when (response.body) {
        is JSONObjectValue, is JSONArrayValue -> ContentType.Application.Json
        is BinaryValue -> ContentType.Application.OctetStream
        is NoBodyValue -> null
        else -> if (response.body === EmptyString) null else ContentType.Text.Plain
    }
}

/** Sends [response] on the call, after waiting [delayInMilliSeconds] when given. */
suspend fun respondToKtorHttpResponse(call: ApplicationCall, response: HttpResponse, delayInMilliSeconds: Long? = null) {
    if (delayInMilliSeconds != null && delayInMilliSeconds > 0) delay(delayInMilliSeconds)
    response.headers.filterKeys { it.lowercase() !in unsafeResponseHeaders }.forEach { (name, value) ->
        call.response.header(name, value)
    }
    call.respondBytes(bodyBytes(response.body), contentTypeOf(response), HttpStatusCode.fromValue(response.status))
}

suspend fun receiveText(call: ApplicationCall): String = call.receive<ByteArray>().toString(StandardCharsets.UTF_8)

@JvmName("receiveTextOfCall")
suspend fun ApplicationCall.receiveText(): String = receiveText(this)

fun badRequest(message: String?): HttpResponse =
    HttpResponse(400, mapOf("Content-Type" to "text/plain", RALRARO_RESULT_HEADER to "failure"), StringValue(message ?: "Bad request"))

fun internalServerError(message: String?): HttpResponse =
    HttpResponse(500, mapOf("Content-Type" to "text/plain", RALRARO_RESULT_HEADER to "failure"), StringValue(message ?: "Internal server error"))

const val RALRARO_RESULT_HEADER = "X-Ralraro-Result"
const val RALRARO_TYPE_HEADER = "X-Ralraro-Type"
const val RALRARO_EMPTY_HEADER = "X-Ralraro-Empty"

/** The base URL of a server on [host] and [port]: https when key data (for TLS) is given. */
fun endPointFromHostAndPort(host: String, port: Int?, keyData: Any?): String {
    val scheme = if (keyData != null) "https" else "http"
    val hostPart = if (host.contains(":") && !host.startsWith("[")) "[$host]" else host
    return if (port == null) "$scheme://$hostPart" else "$scheme://$hostPart:$port"
}

/** The port written in [url], or -1 when it names none. */
fun extractPort(url: String): Int = runCatching { URI(url).port }.getOrDefault(-1)
