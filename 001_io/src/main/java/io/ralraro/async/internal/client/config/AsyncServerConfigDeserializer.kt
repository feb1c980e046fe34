/*
 * Turns one server entry into an AsyncServerConfig, accepting the entry either bare or wrapped
 * under a "server" key. After unwrapping, the keys that are present choose the type: "$serverRef"
 * gives an AsyncServerReferenceConfig, while "host", "protocol" or "type" gives an
 * AsyncClientServerConfig. Either one is then bound by the ObjectMapper the parser carries.
 */
package io.ralraro.async.internal.client.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.TreeNode
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper

internal class AsyncServerConfigDeserializer : JsonDeserializer<AsyncServerConfig>() {
    override fun deserialize(parser: JsonParser, context: DeserializationContext): AsyncServerConfig {
        val mapper = parser.codec as ObjectMapper
        val config = mapper.readTree<TreeNode>(parser) as JsonNode
        require(!config.isNull && config.isObject) { "Server configuration entry must be an object" }

        // The "server" key is unwrapped only when it is present, and its value must itself be an
        // object, so {"server": null} fails here.
        val configuration =
            if (config.has("server")) {
                val wrappedConfiguration = config.get("server")
                require(!wrappedConfiguration.isNull && wrappedConfiguration.isObject) {
                    "Wrapped 'server' entry must be an object"
                }
                wrappedConfiguration
            } else {
                config
            }

        val hasServerRef = configuration.has("\$serverRef")
        val hasHost = configuration.has("host")
        val hasProtocol = configuration.has("protocol")

        // This checks the outer node, so a bare {"$serverRef": "#/servers/a"} with no "server"
        // wrapper is rejected.
        require(!hasServerRef || config.has("server")) {
            "Server references must use a wrapped 'server' entry"
        }

        require(!hasServerRef || (!hasHost && !hasProtocol)) {
            "Server entry cannot have both '\$serverRef' and 'host'/'protocol'"
        }

        return when {
            hasServerRef -> mapper.treeToValue(configuration, AsyncServerReferenceConfig::class.java)
            // "type" alone is enough, so a wrapped entry holding only "type" still maps to
            // AsyncClientServerConfig.
            hasHost || hasProtocol || configuration.has("type") -> {
                mapper.treeToValue(configuration, AsyncClientServerConfig::class.java)
            }
            else -> throw IllegalArgumentException("Server configuration entry is empty")
        }
    }
}
