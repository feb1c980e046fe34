/*
 * Wraps HTTP requests and responses, message values, request/response types and interceptor
 * results in one serializable record. The record holds a log-style text form (serializedValue), a
 * structured Value form (rawValue) and an optional label. The companion factories return null for
 * null input and otherwise call the matching secondary constructor. Both interceptor factories go
 * through one generic helper. It first renders the original and processed values as log strings,
 * then swaps in their full JSON forms when the result converts to a JSON object and has no errors.
 */
package io.ralraro.studio.internal.core.studio.dto.mock

import io.ralraro.arazzo.external.RequestType
import io.ralraro.arazzo.external.ResponseType
import io.ralraro.async.api.MessageValueDTO
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import io.ralraro.stub.InterceptorResult
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so IOData() with no arguments is a valid empty record.
 */
@Serializable
data class IOData(
    val serializedValue: String? = null,
    @Serializable(with = ValueJsonSerializer::class)
    val rawValue: Value? = null,
    val label: String? = null,
) {

    companion object {
        fun from(httpRequest: HttpRequest?): IOData? {
            return httpRequest?.let { IOData(it) }
        }

        fun from(httpResponse: HttpResponse?): IOData? {
            return httpResponse?.let { IOData(it) }
        }

        fun from(requestType: MessageValueDTO?): IOData? {
            return requestType?.let { IOData(it) }
        }

        fun from(requestType: RequestType?): IOData? {
            return requestType?.let { IOData(it) }
        }

        fun from(responseType: ResponseType?): IOData? {
            return responseType?.let { IOData(it) }
        }

        fun fromRequestInterceptorResult(requestInterceptorResult: InterceptorResult<HttpRequest>?): IOData? {
            return fromInterceptorResult(
                interceptorResult = requestInterceptorResult,
                toLogString = { it.toLogString() },
                toJsonValue = { it.toJSON() }
            )
        }

        fun fromResponseInterceptorResult(responseInterceptorResult: InterceptorResult<HttpResponse>?): IOData? {
            return fromInterceptorResult(
                interceptorResult = responseInterceptorResult,
                toLogString = { it.toLogString() },
                toJsonValue = { it.toJSON() },
            )
        }

        private fun <T> fromInterceptorResult(
            interceptorResult: InterceptorResult<T>?,
            toLogString: (T) -> String,
            toJsonValue: (T) -> Value,
        ): IOData? {
            // A null interceptor result yields null, not an empty IOData.
            if (interceptorResult == null) return null
            val processedValue = interceptorResult.processedValue
            val originalValue = interceptorResult.originalValue
            // The string copy lets toLogString and toValue work on text, whatever T is.
            val modifiedResult = InterceptorResult(
                name = interceptorResult.name,
                originalValue = originalValue?.let(toLogString),
                processedValue = processedValue?.let(toLogString),
                errors = interceptorResult.errors
            )
            val value = modifiedResult.toValue()
            // When the converted value is not a JSON object, or any error was recorded, the
            // string-based value is kept as rawValue unchanged.
            if (value !is JSONObjectValue || interceptorResult.errors.isNotEmpty()) {
                return IOData(
                    serializedValue = modifiedResult.toLogString(),
                    rawValue = value,
                )
            }
            // The key is the property's own name, "processedValue"; a null processedValue gives an
            // empty map, so nothing is added.
            val optionalProcessedValue = processedValue?.let { mapOf(InterceptorResult<*>::processedValue.name to toJsonValue(it)) }.orEmpty()
            val optionalOriginalValue = originalValue?.let { mapOf(InterceptorResult<*>::originalValue.name to toJsonValue(it)) }.orEmpty()
            // In Map plus, entries on the right win, so any existing entry under "processedValue"
            // or "originalValue" is replaced by the full JSON value.
            val interceptorResultValue = value.copy(value.jsonObject + optionalProcessedValue + optionalOriginalValue)
            return IOData(
                serializedValue = modifiedResult.toLogString(),
                rawValue = interceptorResultValue
            )
        }
    }

    constructor(httpRequest: HttpRequest): this(
        serializedValue = httpRequest.toLogString(),
        rawValue = httpRequest.toJSON(),
    )

    constructor(httpResponse: HttpResponse): this(
        serializedValue = httpResponse.toLogString(),
        rawValue = httpResponse.toJSON(),
    )

    constructor(requestType: MessageValueDTO): this(
        serializedValue = requestType.toStringLiteral(),
        rawValue = requestType.toValue()
    )

    /**
     * Only this constructor and the ResponseType one accept a label; the from() factories always
     * leave it null.
     */
    constructor(requestType: RequestType, label: String? = null): this(
        serializedValue = requestType.toLogString(),
        rawValue = requestType.toValue(),
        label = label
    )

    constructor(responseType: ResponseType, label: String? = null): this(
        serializedValue = responseType.toLogString(),
        rawValue = responseType.toValue(),
        label = label
    )

}
