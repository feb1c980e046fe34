// Stand-in for the missing shared library: io.ralraro.test HttpClient, LegacyHttpClient, TestExecutor (written from their callers).
package io.ralraro.test

import io.ktor.client.plugins.timeout
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.readBytes
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.content.ByteArrayContent
import io.ktor.http.content.TextContent
import io.ktor.util.toMap
import io.ralraro.commons.net.createHttpClient
import io.ralraro.core.getCaseInsensitive
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.NoBodyValue
import io.ralraro.core.Scenario
import io.ralraro.core.bodyFromBytes
import io.ralraro.core.log.HttpLogMessage
import io.ralraro.core.value.BinaryValue
import io.ralraro.core.value.EmptyString
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import java.io.Closeable
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.Instant
import kotlinx.coroutines.runBlocking

/** Sends a request to the system under test and gives its response. */
interface TestExecutor {
    fun execute(request: HttpRequest): HttpResponse

    /** Called before the request of a scenario is sent. */
    fun preExecuteScenario(scenario: Scenario, request: HttpRequest) {}
}

/**
 * Sends [HttpRequest]s to [baseURL] (Ktor client, CIO) and reads the responses back into
 * [HttpResponse]s. Each exchange is written to [log] and, when given, into [logMessage].
 * [keyData] (client certificates for mTLS) is accepted and kept; this stand-in uses the JVM's
 * default TLS settings.
 */
open class HttpClient(
    val baseURL: String,
    val timeoutInMilliseconds: Long = DEFAULT_TIMEOUT_IN_MILLISECONDS,
    private val log: (String) -> Unit = {},
    private val logMessage: HttpLogMessage? = null,
    val keyData: Any? = null,
) : TestExecutor, Closeable {
    private val client = createHttpClient()

    override fun execute(request: HttpRequest): HttpResponse = runBlocking {
        val requestTime = Instant.now()
        logMessage?.addRequest(request, requestTime)
        log(request.toLogString())
        val response = send(request)
        logMessage?.addResponse(response, Instant.now())
        log(response.toLogString())
        response
    }

    private suspend fun send(request: HttpRequest): HttpResponse {
        val contentTypeHeader = request.contentType()
        val ktorResponse = client.request {
            url(request.getURL(baseURL))
            method = HttpMethod.parse(request.method ?: "GET")
            timeout { requestTimeoutMillis = timeoutInMilliseconds; socketTimeoutMillis = timeoutInMilliseconds }
            request.headers.filterKeys { it.lowercase() !in skippedHeaders }.forEach { (name, value) -> header(name, value) }
            when {
                request.multiPartFormData.isNotEmpty() -> setBody(MultiPartFormDataContent(formData {
                    request.multiPartFormData.forEach { part ->
                        val partHeaders = Headers.build {
                            part.contentType?.let { append(HttpHeaders.ContentType, it) }
                            part.filename?.let { append(HttpHeaders.ContentDisposition, "filename=\"$it\"") }
                        }
                        when (val content = part.content) {
                            is BinaryValue -> append(part.name, content.byteArray, partHeaders)
                            else -> append(part.name, content.toStringLiteral(), partHeaders)
                        }
                    }
                }))
                request.formFields.isNotEmpty() -> setBody(TextContent(
                    request.formFields.entries.joinToString("&") { (k, v) -> "${encode(k)}=${encode(v)}" },
                    ContentType.Application.FormUrlEncoded,
                ))
                else -> bodyContent(request, contentTypeHeader)?.let { setBody(it) }
            }
        }
        val headers = ktorResponse.headers.toMap().mapValues { it.value.joinToString(",") }
        val bytes = ktorResponse.readBytes()
        val contentType = getCaseInsensitive(headers, HttpHeaders.ContentType)?.value
        return HttpResponse(ktorResponse.status.value, headers, if (bytes.isEmpty()) EmptyString else bodyFromBytes(bytes, contentType))
    }

    private fun bodyContent(request: HttpRequest, contentTypeHeader: String?): Any? {
        val body = request.body
        if (body is NoBodyValue || body === EmptyString) return null
        val contentType = contentTypeHeader?.let { runCatching { ContentType.parse(it) }.getOrNull() }
            ?: when (body) {
                is JSONObjectValue, is JSONArrayValue -> ContentType.Application.Json
                is BinaryValue -> ContentType.Application.OctetStream
                else -> ContentType.Text.Plain
            }
        return when (body) {
            is BinaryValue -> ByteArrayContent(body.byteArray, contentType)
            is NullValue -> TextContent("null", contentType)
            else -> TextContent(body.toStringLiteral(), contentType)
        }
    }

    override fun close() {
        client.close()
    }

    companion object {
        const val DEFAULT_TIMEOUT_IN_MILLISECONDS = 6000L
        private val skippedHeaders = setOf("content-type", "content-length", "host", "transfer-encoding")
        private fun encode(s: String) = URLEncoder.encode(s, StandardCharsets.UTF_8)
    }
}

/** The client a running mock gives for talking to it. */
class LegacyHttpClient(baseURL: String, timeoutInMilliseconds: Long = DEFAULT_TIMEOUT_IN_MILLISECONDS) :
    HttpClient(baseURL, timeoutInMilliseconds)
