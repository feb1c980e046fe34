/*
 * Defines the contract for an example being built for an Arazzo step. Every setter and
 * withDefaults returns a PartialExampleData instead of changing the receiver, so calls chain.
 * toValue renders the finished result. Because the interface is sealed, its implementations must
 * sit in this module and package.
 */
package io.ralraro.arazzo.internal.example

import io.ralraro.arazzo.internal.async.ArazzoStep
import io.ralraro.arazzo.internal.async.ParameterLocation
import io.ralraro.core.value.Value

sealed interface PartialExampleData<T: ArazzoStep> {
    fun setRequestBody(value: Value): PartialExampleData<T>
    fun setRequestParameter(
        name: String,
        value: Value,
        location: ParameterLocation,
    ): PartialExampleData<T>
    fun setResponseBody(value: Value): PartialExampleData<T>
    fun setResponseParameter(
        name: String,
        value: Value,
        location: ParameterLocation,
    ): PartialExampleData<T>
    val step: T
    fun withDefaults(): PartialExampleData<T>
    val requestBody: Value
    val responseBody: Value
    val contextName: String
    fun toValue(): Value
}
