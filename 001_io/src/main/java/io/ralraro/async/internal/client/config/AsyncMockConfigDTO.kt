/*
 * Jackson maps the raw configuration onto this DTO, and toAsyncMockConfig then builds the runtime
 * config from it.
 */
package io.ralraro.async.internal.client.config

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Unknown keys are skipped, so extra settings don't fail conversion.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class AsyncMockConfigDTO(
    @JsonProperty("inMemoryBroker")
    val inMemoryBroker: InMemoryBrokerMockConfig? = null,
    @JsonProperty("servers")
    val servers: List<AsyncServerConfig> = emptyList(),
    @JsonProperty("schemaRegistry")
    val schemaRegistryProps: SchemaRegistryProps? = null,
) {
    /**
     * Parsed servers are discarded in favour of the caller's list.
     */
    fun toAsyncMockConfig(resolvedServers: List<AsyncClientServerConfig>): AsyncMockConfig {
        return AsyncMockConfig(
            inMemoryBroker = inMemoryBroker,
            servers = resolvedServers,
            schemaRegistryProps = schemaRegistryProps,
        )
    }
}
