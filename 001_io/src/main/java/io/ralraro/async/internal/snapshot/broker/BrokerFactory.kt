/*
 * Maps a protocol name to the in-process broker the async mock uses. The name is lowercased before
 * matching. Kafka yields an InMemoryKafkaBroker on the given host, ports and log directory, and
 * any other protocol throws ContractException.
 */
package io.ralraro.async.internal.snapshot.broker

import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.core.pattern.ContractException

/** Builds the in-process broker for a protocol; only Kafka has one. */
object BrokerFactory {
    fun create(protocol: String, host: String, ports: List<Int>, logDir: String): Broker =
        when (protocol.lowercase()) {
            AsyncProtocol.KAFKA_PROTOCOL.value -> InMemoryKafkaBroker(host, ports, logDir)
            else -> throw ContractException("No in-memory broker is available for protocol '$protocol'")
        }

    fun createBroker(protocol: String, host: String, ports: List<Int>, logDir: String): Broker =
        create(protocol, host, ports, logDir)
}
