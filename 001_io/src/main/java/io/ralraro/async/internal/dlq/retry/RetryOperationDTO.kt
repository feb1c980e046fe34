/*
 * Jackson-bound form of a retry definition, with the channel and messages as AsyncAPI references
 * and a polymorphically decoded strategy.
 */
package io.ralraro.async.internal.dlq.retry

import com.asyncapi.schemas.asyncapi.Reference
import com.fasterxml.jackson.annotation.JsonProperty

data class RetryOperationDTO(
    @JsonProperty("maxAttempts")
    val maxAttempts: Int,
    @JsonProperty("strategy")
    val strategy: RetryStrategy,
    @JsonProperty("channel")
    val channel: Reference,
    @JsonProperty("messages")
    val messages: List<Reference>,
)
