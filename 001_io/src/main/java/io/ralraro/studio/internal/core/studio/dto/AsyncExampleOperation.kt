/*
 * Serializable record identifying one operation by its direction, topic and operation name, all
 * plain strings.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class AsyncExampleOperation(
    val direction: String,
    val topic: String,
    val operationName: String
)
