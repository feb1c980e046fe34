/*
 * Pairs a named example value with the step it was made for, with one case for HTTP steps and one
 * for async steps. Both cases expose their step through baseStep typed as ArazzoStep.
 */
package io.ralraro.arazzo.internal.example

import io.ralraro.arazzo.internal.async.ArazzoStep
import io.ralraro.arazzo.internal.async.AsyncStep
import io.ralraro.arazzo.internal.async.HttpStep
import io.ralraro.core.value.Value

sealed interface Example<T: ArazzoStep> {
    val name: String
    val value: Value
    val baseStep: T

    data class HttpExample(override val name: String, override val value: Value, val step: HttpStep): Example<ArazzoStep> {
        override val baseStep: ArazzoStep
            get() = step
    }

    data class AsyncExample(override val name: String, override val value: Value, val step: AsyncStep): Example<ArazzoStep> {
        override val baseStep: ArazzoStep
            get() = step
    }
}
