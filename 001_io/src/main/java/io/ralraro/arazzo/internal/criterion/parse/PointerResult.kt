/*
 * Holds the cursor after an optional JSON Pointer fragment and that fragment's text.
 */
package io.ralraro.arazzo.internal.criterion.parse

internal data class PointerResult(val next: TokenCursor, val pointer: String?)
