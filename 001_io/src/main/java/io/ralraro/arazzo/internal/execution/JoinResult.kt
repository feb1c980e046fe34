/*
 * Outcome of joining async work: success flag and optional error text.
 */
package io.ralraro.arazzo.internal.execution

internal data class JoinResult(
    val success: Boolean,
    val error: String? = null
)
