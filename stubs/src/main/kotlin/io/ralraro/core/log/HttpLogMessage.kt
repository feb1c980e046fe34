// Stand-in for the missing shared library: io.ralraro.core.log.HttpLogMessage (written from its callers).
package io.ralraro.core.log

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.stub.HttpStubResponse
import java.time.Instant

/** One HTTP exchange as a log entry: the request and response, with the times they were seen. */
class HttpLogMessage(
    var requestTime: Instant? = null,
    var request: HttpRequest? = null,
    var responseTime: Instant? = null,
    var response: HttpResponse? = null,
) : LogMessage {
    fun addRequest(httpRequest: HttpRequest, requestTime: Instant = Instant.now()) {
        this.requestTime = requestTime
        this.request = httpRequest
    }

    fun addRequestWithCurrentTime(httpRequest: HttpRequest): Unit = addRequest(httpRequest, Instant.now())

    fun addResponse(httpResponse: HttpResponse, responseTime: Instant = Instant.now()) {
        this.responseTime = responseTime
        this.response = httpResponse
    }

    fun addResponseWithCurrentTime(httpResponse: HttpResponse): Unit = addResponse(httpResponse, Instant.now())

    /** The response a stub served. */
    fun addResponse(stubResponse: HttpStubResponse): Unit = addResponse(stubResponse.response)

    override fun toLogString(): String {
        val lines = mutableListOf<String>()
        request?.let { lines += "--------------------"; lines += "Request at ${requestTime ?: ""}".trim(); lines += it.toLogString("  ") }
        response?.let {
            lines += ""
            lines += "Response at ${responseTime ?: ""}".trim()
            lines += it.toLogString("  ")
        }
        return lines.joinToString(System.lineSeparator())
    }

    override fun toJSONObject(): JSONObjectValue {
        val fields = linkedMapOf<String, Value>()
        request?.let { fields["http-request"] = it.toJSON() }
        requestTime?.let { fields["requestTime"] = StringValue(it.toString()) }
        response?.let { fields["http-response"] = it.toJSON() }
        responseTime?.let { fields["responseTime"] = StringValue(it.toString()) }
        return JSONObjectValue(fields)
    }
}
