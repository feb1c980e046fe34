/*
 * Lets an implementer rewrite a JSON object, with a null result from modify making intercept
 * report passthrough rather than success.
 */
package io.ralraro.openapi.internal.plugins

import io.ralraro.core.value.JSONObjectValue
import io.ralraro.stub.InterceptorResult

interface JsonObjectInterceptor {
    fun modify(value: JSONObjectValue): JSONObjectValue?

    fun intercept(value: JSONObjectValue): InterceptorResult<JSONObjectValue> = modify(value)?.let {
        InterceptorResult.success(it)
    } ?: InterceptorResult.passthrough()
}
