/*
 * Carries a success flag and an optional error text, which is null by default.
 */
package io.ralraro.arazzo.internal.runner

internal data class JoinResult(val success: Boolean, val error: String? = null)
