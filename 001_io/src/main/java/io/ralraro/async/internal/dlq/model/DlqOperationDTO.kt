/*
 * Holds the raw dead-letter settings read from JSON: a channel reference, message references and a
 * wait in seconds, with the same keys on constructor parameters and fields.
 */
package io.ralraro.async.internal.dlq.model

import com.asyncapi.schemas.asyncapi.Reference
import com.fasterxml.jackson.annotation.JsonProperty

data class DlqOperationDTO(
    @param:JsonProperty("channel") @field:JsonProperty("channel") val channel: Reference,
    @param:JsonProperty("messages") @field:JsonProperty("messages") val messages: List<Reference>,
    @param:JsonProperty("waitTimeInSeconds") @field:JsonProperty("waitTimeInSeconds") val waitTimeInSeconds: Int
)
