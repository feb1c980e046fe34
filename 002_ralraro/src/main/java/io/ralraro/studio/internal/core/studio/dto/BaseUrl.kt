/*
 * Wraps a single URL string in a data class that kotlinx.serialization can encode and decode.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class BaseUrl(val url: String)
