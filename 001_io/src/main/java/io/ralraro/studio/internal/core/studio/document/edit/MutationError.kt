/*
 * Pairs an ErrorCode with a free-text message; equality compares both code and message.
 */
package io.ralraro.studio.internal.core.studio.document.edit

data class MutationError(
    val code: ErrorCode,
    val message: String,
)
