package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

/**
 * resiliencyTests defaults to null, so serialized input may omit that field.
 */
@Serializable
internal data class ProvidedSpec(
    val specification: String,
    val baseUrl: String,
    val resiliencyTests: ResiliencyTests? = null
)
