/*
 * Carries whether a join succeeded, with an optional error message.
 */
package io.ralraro.arazzo.internal.flow

internal data class JoinResult(private val success: Boolean, private val error: String? = null) {
    fun isSuccess(): Boolean = success
    fun errorMessage(): String? = error
}
