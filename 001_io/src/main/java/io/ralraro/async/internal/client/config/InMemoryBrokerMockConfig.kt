/*
 * Legacy in-memory broker block read from JSON; unknown properties are ignored, and null fields
 * fall back to CLI values or defaults during resolution.
 */
package io.ralraro.async.internal.client.config

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class InMemoryBrokerMockConfig(
    @JsonProperty("logDir") val logDir: String? = null,
    @JsonProperty("host") val host: String? = null,
    @JsonProperty("port") val port: Int? = null,
)
