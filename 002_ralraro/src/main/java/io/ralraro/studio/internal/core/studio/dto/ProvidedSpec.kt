package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.core.ResiliencyTestSuite
import kotlinx.serialization.Serializable

/**
 * baseUrl and resiliencyTests have defaults, so serialized input may omit them.
 */
@Serializable
data class ProvidedSpec(
    val specification: String,
    val baseUrl: String? = null,
    val resiliencyTests: ResiliencyTestSuite = ResiliencyTestSuite.all,
    val exclusions: List<TestDataRequest> = emptyList()
)
