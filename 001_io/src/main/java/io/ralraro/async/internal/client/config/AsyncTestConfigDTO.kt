/*
 * Gives the Jackson-bound shape of the async test config section. Unknown keys are ignored, and
 * absent keys take the same property-based defaults as AsyncTestConfig.
 */
package io.ralraro.async.internal.client.config

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class AsyncTestConfigDTO(
    @JsonProperty("replyTimeout")
    val replyTimeout: Long = System.getProperty("RALRARO_ASYNC_REPLY_TIMEOUT")?.toLongOrNull() ?: 10000L,
    @JsonProperty("subscriberReadinessWaitTime")
    val subscriberReadinessWaitTime: Long = System.getProperty("RALRARO_ASYNC_TIME_TO_WAIT_FOR_SUBSCRIBER_TO_BE_READY")?.toLongOrNull() ?: 0L,
    @JsonProperty("servers")
    val servers: List<AsyncServerConfig> = emptyList(),
    @JsonProperty("schemaRegistry")
    val schemaRegistryProps: SchemaRegistryProps? = null
) {
    /**
     * Copies the timeouts and schema registry settings, but takes its server list only from
     * resolvedServers, for example the client entries filtered by the caller.
     */
    fun toAsyncTestConfig(resolvedServers: List<AsyncClientServerConfig>): AsyncTestConfig {
        return AsyncTestConfig(
            replyTimeout = replyTimeout,
            subscriberReadinessWaitTime = subscriberReadinessWaitTime,
            servers = resolvedServers,
            schemaRegistryProps = schemaRegistryProps
        )
    }
}
