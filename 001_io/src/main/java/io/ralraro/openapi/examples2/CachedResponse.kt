/*
 * Immutable record pairing a path, a JSON response body and its resource id key.
 */
package io.ralraro.openapi.examples2

import io.ralraro.core.value.JSONObjectValue

internal data class CachedResponse(val path: String, val responseBody: JSONObjectValue, val resourceIdKey: String)
