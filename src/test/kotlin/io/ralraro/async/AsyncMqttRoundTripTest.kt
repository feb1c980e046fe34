/*
 * Runs the async mock and MqttAsyncClient against a Moquette MQTT broker started anew in each test
 * on a free port, with its data under the test's temporary directory. The first test rewrites the
 * Kafka orders spec to use the MQTT broker and protocol, publishes an order with a Paho client and
 * checks the mock's reply. It then calls assertContractTestPassesAgainst with the same mock and
 * directory. The second test checks that two subscriptions on one MqttAsyncClient each get only
 * their own topic's messages. Nested try/finally blocks stop the clients, then the mock, then the
 * broker, in reverse order of starting.
 */
package io.ralraro.async

import com.fasterxml.jackson.databind.ObjectMapper
import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.internal.client.MqttAsyncClient
import io.ralraro.async.internal.client.config.AsyncClientServerConfig
import io.ralraro.async.internal.messages.MessageValue
import io.ralraro.async.internal.report.TimeoutConfig
import io.ralraro.async.mock.AsyncMock
import io.ralraro.core.Resolver
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.ServerSocket
import java.nio.file.Path
import java.util.Properties
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

/** The mock and the contract test on MQTT topics of a Moquette broker on a picked port. */
class AsyncMqttRoundTripTest {
    /**
     * Port 0 lets the OS choose; the socket is closed and only the number is kept.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    private fun resource(name: String) = AsyncMqttRoundTripTest::class.java.getResource("/async/$name")!!.readText()

    /** A Moquette broker on the port of [brokerUri], keeping its data under [dir]. */
    private fun startBroker(brokerUri: String, dir: Path) = Server().apply {
        startServer(MemoryConfig(Properties().apply {
            setProperty("host", "localhost")
            setProperty("port", brokerUri.substringAfterLast(":"))
            setProperty("allow_anonymous", "true")
            // With persistence and telemetry off and anonymous access allowed, the broker needs no
            // credentials and keeps no state between tests.
            setProperty("persistence_enabled", "false")
            setProperty("telemetry_enabled", "false")
            setProperty("data_path", dir.resolve("moquette").toString())
        }))
    }

    @Test
    fun `the mock on MQTT replies with the example's reply and the contract test passes against it`(@TempDir dir: Path) {
        val brokerUri = "tcp://localhost:${freePort()}"
        val broker = startBroker(brokerUri, dir)
        try {
            val spec = dir.resolve("orders.yaml").toFile().apply {
                // The whole broker URI, scheme included, replaces "localhost:KAFKA_PORT", and the
                // protocol becomes mqtt, so the mock connects to this broker.
                writeText(resource("orders.yaml").replace("localhost:KAFKA_PORT", brokerUri).replace("protocol: kafka", "protocol: mqtt"))
            }
            File(dir.toFile(), "orders_examples").mkdirs()
            File(dir.toFile(), "orders_examples/place-pen.json").writeText(resource("examples/valid.json"))

            // The control API also gets a free port so it cannot clash with other tests.
            val mock = AsyncMock.asyncMockFrom("mqtt", listOf(SpecExecutionInfo.from(spec)), apiServerPort = freePort())
            mock.start()
            try {
                val replies = ArrayBlockingQueue<String>(10)
                MqttClient(brokerUri, "round-trip-test", MemoryPersistence()).apply { connect() }.run {
                    try {
                        // The client subscribes before publishing, because MQTT does not deliver
                        // an earlier non-retained message to a later subscriber.
                        subscribe("order-accepted", 1) { _, message -> replies.add(String(message.payload)) }
                        publish("place-order", MqttMessage("""{"id": 7, "item": "pen"}""".toByteArray()).apply { qos = 1 })
                        // Null after 20 seconds makes the comparison fail against the expected
                        // map.
                        val reply = replies.poll(20, TimeUnit.SECONDS)
                        assertEquals(mapOf("id" to 7, "status" to "ACCEPTED"), reply?.let { ObjectMapper().readValue(it, Map::class.java) })
                    } finally {
                        // Disconnect comes before close, so the client can still be closed in this
                        // order.
                        disconnect()
                        close()
                    }
                }

                assertContractTestPassesAgainst(mock, dir)
            } finally {
                mock.stop(false)
            }
        } finally {
            broker.stopServer()
        }
    }

    @Test
    fun `two subscribers on one MQTT client each get the messages of their own topic`(@TempDir dir: Path) {
        val brokerUri = "tcp://localhost:${freePort()}"
        val broker = startBroker(brokerUri, dir)
        try {
            val client = MqttAsyncClient(
                brokerUri, ExecutionMode.TEST, Resolver(), settings = TimeoutConfig(),
                externalConfig = AsyncExternalConfig(), clientServerConfig = AsyncClientServerConfig(brokerUri, "mqtt"),
            )
            try {
                val orders = ArrayBlockingQueue<MessageValue>(10)
                val payments = ArrayBlockingQueue<MessageValue>(10)
                // Both subscriptions share one client; each callback must receive only the
                // messages of its own topic.
                client.launch("orders", ExecutionMode.TEST, "orders") { orders.add(it) }
                client.launch("payments", ExecutionMode.TEST, "payments") { payments.add(it) }
                MqttClient(brokerUri, "two-subscribers-test", MemoryPersistence()).apply { connect() }.run {
                    try {
                        publish("orders", MqttMessage("""{"id": 1}""".toByteArray()).apply { qos = 1 })
                        publish("payments", MqttMessage("""{"id": 2}""".toByteArray()).apply { qos = 1 })
                    } finally {
                        disconnect()
                        close()
                    }
                }
                // Each queue holds exactly its own topic's message.
                assertEquals("orders", orders.poll(10, TimeUnit.SECONDS)?.topic)
                assertEquals("payments", payments.poll(10, TimeUnit.SECONDS)?.topic)
                // No messages are left over, so neither topic was delivered twice or to the other
                // subscriber.
                assertEquals(0, orders.size + payments.size)
            } finally {
                client.close()
            }
        } finally {
            broker.stopServer()
        }
    }
}
