/*
 * Pairs the raw header map with its contract-facing JSON object view.
 */
package io.ralraro.async.internal.messages

import io.ralraro.core.value.JSONObjectValue

data class ParsedMessageHeaders(
    val rawHeaders: Map<String, Any?>,
    val contractHeaders: JSONObjectValue,
)
