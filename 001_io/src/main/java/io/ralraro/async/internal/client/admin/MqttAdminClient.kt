/*
 * Wraps one Paho MQTT client for admin checks against a broker. The constructor builds and
 * connects it once, with options read from config.adminProps, and every later method uses that
 * shared connection. A failed connect is only logged, so construction still succeeds and
 * isAvailable is how callers see the result. Message counts are always empty and topic declaration
 * only probes subscribe access. close waits at most about six seconds for a helper thread to
 * disconnect and release the client.
 */
package io.ralraro.async.internal.client.admin

import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.debugLogWithTag
import io.ralraro.async.internal.client.config.AsyncClientServerConfig
import java.util.UUID
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

class MqttAdminClient(
    brokerUrl: String,
    private val executionMode: ExecutionMode,
    override val config: AsyncClientServerConfig
) : AdminClient {

    private val mqttClient: MqttClient

    init {
        // The random UUID gives each instance its own client id, even when two admin clients run
        // in the same execution mode.
        val clientId = "ralraro-admin-${executionMode.name}-${UUID.randomUUID()}"
        // An empty or whitespace-only brokerUrl falls back to a local broker on the default MQTT
        // port.
        val serverUri = brokerUrl.ifBlank { "tcp://localhost:1883" }
        mqttClient = MqttClient(serverUri, clientId, MemoryPersistence())

        val connectOptions = MqttConnectOptions().apply {
            // Each option must be stored as a String. A non-String value fails the cast and takes
            // the default. toBoolean is true only for "true" in any case, so "yes" gives false.
            this.isCleanSession = (config.adminProps["clean.session"] as? String)?.toBoolean() ?: true
            this.isAutomaticReconnect = (config.adminProps["automatic.reconnect"] as? String)?.toBoolean() ?: true
            // A value such as "abc" makes toIntOrNull return null, so the timeout falls back to
            // 30.
            this.connectionTimeout = (config.adminProps["connection.timeout"] as? String)?.toIntOrNull() ?: 30
            this.keepAliveInterval = (config.adminProps["keep.alive.interval"] as? String)?.toIntOrNull() ?: 60
            (config.adminProps["username"] as? String)?.let { 
                // The password is set only inside the username branch, so a password with no
                // username is ignored.
                this.userName = it
                (config.adminProps["password"] as? String)?.let { pw -> this.password = pw.toCharArray() }
            }
        }

        // Exceptions from connect are logged, not rethrown, and the client stays unconnected.
        try {
            mqttClient.connect(connectOptions)
            debugLogWithTag("MQTT Admin Client initialized and connected to: $serverUri", executionMode)
        } catch (e: Exception) {
            consoleLogWithTag("Failed to connect to MQTT broker: ${e.message}", executionMode)
        }
    }

    override fun isAvailable(): Boolean {
        return try {
            // Reports the current connection flag only. No message is sent to the broker.
            mqttClient.isConnected
        } catch (e: Exception) {
            consoleLogWithTag("Failed to check MQTT broker status: ${e.message}", executionMode)
            false
        }
    }

    override fun getQueueMessageCounts(): Map<String, Int> {
        debugLogWithTag("MQTT protocol doesn't support message count retrieval via standard client API", executionMode)
        return emptyMap()
    }

    override fun declareTopics(topics: List<String>, partitions: Int, replicationFactor: Short) {
        // MQTT topics are created automatically when publishing/subscribing
        // We can verify topic access but topic creation is handled by the broker
        debugLogWithTag("MQTT topics are created automatically on first publish/subscribe. Topics: ${topics.joinToString(", ")}", executionMode)
        
        // Verify access to each topic by subscribing and unsubscribing
        topics.forEach { topic ->
            try {
                // While disconnected, each topic is skipped without any log line.
                if (mqttClient.isConnected) {
                    // Subscribing at QoS 0 and then unsubscribing checks access without keeping a
                    // subscription.
                    mqttClient.subscribe(topic, 0)
                    mqttClient.unsubscribe(topic)
                    debugLogWithTag("Verified MQTT topic access: $topic", executionMode)
                }
            } catch (e: Exception) {
                // A failure on one topic is logged and the loop goes on to the next.
                consoleLogWithTag("Error verifying MQTT topic '$topic': ${e.message}", executionMode)
            }
        }
    }

    override fun close() {
        try {
            if (mqttClient.isConnected) {
                val closeThread = Thread {
                    try {
                        // The 5000 ms quiesce timeout sits inside the 6000 ms join below, leaving
                        // about a second for close to finish.
                        mqttClient.disconnect(5000)
                        mqttClient.close()
                    } catch (e: Exception) {
                        debugLogWithTag("Exception during MQTT client close: ${e.message}", executionMode)
                    }
                }

                closeThread.start()
                closeThread.join(6000)

                if (closeThread.isAlive) {
                    // Interrupting only signals the helper thread. It is not waited for again, so
                    // it may finish later.
                    closeThread.interrupt()
                    debugLogWithTag("MQTT Admin Client close operation timed out after 6 seconds", executionMode)
                } else {
                    debugLogWithTag("MQTT Admin Client disconnected and closed", executionMode)
                }
            } else {
                // No quiesce time and a 1000 ms limit, since no live connection is expected here.
                mqttClient.disconnectForcibly(0, 1000)
                mqttClient.close()
                debugLogWithTag("MQTT Admin Client closed while disconnected", executionMode)
            }
        } catch (e: Exception) {
            // Exceptions from either branch are logged here and do not reach the caller.
            consoleLogWithTag("Error closing MQTT Admin Client: ${e.message}", executionMode)
        }
    }
}
