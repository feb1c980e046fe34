/*
 * Holds either a resolved node with its kind, or a failure message.
 */
package io.ralraro.enterprise.json.template

sealed interface ParseResult<out N> {
    data class Success<N>(val value: N, val kind: JsonLikeType) : ParseResult<N>
    data class Failure(val message: String) : ParseResult<Nothing>
}
