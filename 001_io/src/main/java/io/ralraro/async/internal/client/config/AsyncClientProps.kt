/*
 * Holds an async client's consumer and producer property maps, read from the JSON keys "consumer"
 * and "producer"; each map is empty when its key is absent.
 */
package io.ralraro.async.internal.client.config

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class AsyncClientProps(
    @JsonProperty("consumer")
    val consumerProps: Map<String, Any> = emptyMap(),

    @JsonProperty("producer")
    val producerProps: Map<String, Any> = emptyMap(),
)
