package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

/**
 * Describes a consumed [specification] together with its [port].
 */
@Serializable
data class ConsumedSpec(
    val specification: String,
    val port: Int,
    val asyncProtocol: String? = null,
    val asyncInMemoryBroker: Boolean = false
)
