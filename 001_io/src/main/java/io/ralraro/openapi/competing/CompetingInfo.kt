/*
 * Holds one compared key, its match type, values and matching sources.
 */
package io.ralraro.openapi.competing

import io.ralraro.core.value.Value

data class CompetingInfo(val key: String, val matchType: ExampleMetadata, val values: List<Value>, val sources: List<String> = emptyList())
