/*
 * Adapts a request-side JSON rewrite into an InterceptorResult, where a non-null modifyRequest
 * result becomes success and null becomes passthrough.
 */
package io.ralraro.openapi.internal.plugins

import io.ralraro.core.value.JSONObjectValue
import io.ralraro.stub.InterceptorResult

interface JsonObjectRequestInterceptor {
    fun modifyRequest(value: JSONObjectValue): JSONObjectValue?

    fun interceptRequest(value: JSONObjectValue): InterceptorResult<JSONObjectValue> = modifyRequest(value)?.let {
        InterceptorResult.success(it)
    } ?: InterceptorResult.passthrough()
}
