/*
 * Holds the protocol, address and log directory for an in-memory broker.
 */
package io.ralraro.async.internal.client.config

data class InMemoryBrokerConfig(
    val protocol: String,
    val host: String,
    val port: Int,
    val logDir: String
)
