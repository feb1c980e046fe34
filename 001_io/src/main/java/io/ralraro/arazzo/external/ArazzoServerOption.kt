/*
 * Immutable pairing of a required server URL with an optional description.
 */
package io.ralraro.arazzo.external

data class ArazzoServerOption(
    val description: String?,
    val url: String
)
