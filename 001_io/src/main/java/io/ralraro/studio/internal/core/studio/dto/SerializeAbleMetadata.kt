/*
 * Holds an operation's tags, summary, description and operationId in a form kotlinx.serialization
 * can encode; any field absent on decode becomes empty.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.conversions.OperationMetadata
import kotlinx.serialization.Serializable

/** The serializable form of an operation's metadata. */
@Serializable
data class SerializeAbleMetadata(
    val tags: List<String> = emptyList(),
    val summary: String = "",
    val description: String = "",
    val operationId: String = "",
) {
    /**
     * Takes the four fields from the metadata in their declared order.
     */
    constructor(metadata: OperationMetadata) : this(metadata.tags, metadata.summary, metadata.description, metadata.operationId)
}
