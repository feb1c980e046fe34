/*
 * Holds a server entry that points at a named server of the spec instead of giving host and
 * protocol. Unknown keys fail binding, and the init block rejects any serverRef not shaped like
 * "#/servers/<name>".
 */
package io.ralraro.async.internal.client.config

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

/**
 * JsonDeserializer.None makes Jackson bind this class with its default bean deserializer.
 */
@JsonDeserialize(using = JsonDeserializer.None::class)
@JsonIgnoreProperties(ignoreUnknown = false)
internal data class AsyncServerReferenceConfig(
    @JsonProperty("\$serverRef") val serverRef: String,
    @JsonProperty("type") val type: BrokerType? = null,
    @JsonProperty("adminCredentials") val adminProps: Map<String, Any?> = emptyMap(),
    @JsonProperty("client") val client: AsyncClientProps? = null
) : AsyncServerConfig {
    init {
        // "#/servers/kafka" passes, while "#/servers/a/b" and "#/channels/x" fail.
        require(Regex("^#/servers/[^/]+$").matches(serverRef)) { "Invalid server reference: $serverRef" }
    }
}
