package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

/** An AsyncAPI operation that can be tested: its id (or channel), channel and action. */
@Serializable
data class AsyncTestOperationDTO(
    val operation: String,
    val channel: String,
    val action: String
)
