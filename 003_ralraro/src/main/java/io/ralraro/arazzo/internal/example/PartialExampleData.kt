/*
 * Sets out the edits that a partial example supports for a step type T. Each with-method returns a
 * PartialExampleData<T>, so edits are chained and toValue renders the final result. The interface
 * is sealed, so its implementations must be in this package and module.
 */
package io.ralraro.arazzo.internal.example

import io.ralraro.arazzo.internal.async.ArazzoStep
import io.ralraro.arazzo.internal.async.ParameterType
import io.ralraro.core.value.Value

sealed interface PartialExampleData<T : ArazzoStep> {
    val step: T
    val contextName: String

    val requestBody: Value
    val responseBody: Value

    fun withRequestBody(value: Value): PartialExampleData<T>

    fun withRequestParameter(name: String, value: Value, type: ParameterType): PartialExampleData<T>

    fun withResponseBody(value: Value): PartialExampleData<T>

    fun withResponseParameter(name: String, value: Value, type: ParameterType): PartialExampleData<T>

    fun withDefaults(): PartialExampleData<T>

    fun toValue(): Value
}
