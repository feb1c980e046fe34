/*
 * Manages RabbitMQ topology and health checks over one connection that is opened when the object
 * is built and held until close. The constructor fills a ConnectionFactory from the endpoint URI
 * or, if that fails, from parsed host and port values, then adds credentials and timeouts from
 * adminProps. Each topic becomes an exchange and a queue of the same name, bound with that name as
 * the routing key. Per-item broker operations run on fresh channels, so one failed declare leaves
 * the rest unaffected. Closing runs on a helper thread and is bounded to five seconds.
 */
package io.ralraro.async.internal.client.admin

import com.rabbitmq.client.Connection
import com.rabbitmq.client.ConnectionFactory
import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.debugLogWithTag
import io.ralraro.async.internal.client.config.AsyncClientServerConfig
import java.io.IOException
import java.net.URI

class AmqpAdminClient(
    endpoint: String,
    private val mode: ExecutionMode,
    override val config: AsyncClientServerConfig
) : AdminClient2 {

    /**
     * Opened in init; if newConnection throws, construction fails and no client object exists.
     */
    private val connection: Connection

    init {
        val factory = ConnectionFactory()
        // All settings must be on the factory before newConnection is called on the next line.
        configureConnection(factory, endpoint, config.adminProps)
        connection = factory.newConnection()
        debugLogWithTag("AMQP Admin Client initialized with endpoint: $endpoint", mode)
    }

    override fun isAvailable(): Boolean {
        return try {
            if (connection.isOpen) {
                // A broker that accepts a new channel counts as available; use closes that channel
                // again.
                connection.createChannel().use {
                    it.isOpen
                }
            } else {
                false
            }
        } catch (e: Exception) {
            consoleLogWithTag("Failed to connect to AMQP broker: ${e.message}", mode)
            false
        }
    }

    override fun getQueueMessageCounts(): Map<String, Int> {
        val result = mutableMapOf<String, Int>()
        try {
            connection.createChannel().use { channel ->
                val queues = config.adminProps["queues"] as? List<*> ?: emptyList<Any>()
                // Queue names come only from adminProps["queues"]; a missing or non-list value
                // gives an empty result, and non-string entries are dropped.
                queues.filterIsInstance<String>().forEach { queueName ->
                    try {
                        // A failed passive declare closes its channel, so each queue uses its own.
                        val declareOk = connection.createChannel().use { it.queueDeclarePassive(queueName) }
                        result[queueName] = declareOk.messageCount
                    } catch (e: IOException) {
                        debugLogWithTag("Queue '$queueName' does not exist or is not accessible", mode)
                    }
                }
            }
        } catch (e: Exception) {
            // Other failures return whatever counts were gathered up to that point.
            consoleLogWithTag("Error fetching message counts: ${e.message}", mode)
        }
        return result
    }

    override fun declareTopics(topics: List<String>, partitions: Int, replicationFactor: Short) {
        connection.createChannel().use { channel ->
            val exchangeType = (config.adminProps["exchange.type"] as? String) ?: "topic"
            // The exchange type defaults to topic, and flags are read only as strings, so "false"
            // gives false. A Boolean value in props fails the cast and falls back to the default.
            val durable = (config.adminProps["durable"] as? String)?.toBoolean() ?: true
            val autoDelete = (config.adminProps["auto.delete"] as? String)?.toBoolean() ?: false
            val internal = (config.adminProps["internal"] as? String)?.toBoolean() ?: false

            // Only IOException is caught per topic, so any other exception stops the remaining
            // topics and propagates to the caller.
            topics.forEach { topic ->
                try {
                    // A failed declare closes its channel, so each topic uses its own.
                    connection.createChannel().use { channel ->
                        // Declare exchange (name == topic)
                        channel.exchangeDeclare(topic, exchangeType, durable, autoDelete, internal, null)
                        debugLogWithTag("Exchange '$topic' declared (type: $exchangeType)", mode)

                        // Declare queue (name == topic)
                        channel.queueDeclare(topic, durable, false, autoDelete, null)
                        debugLogWithTag("Queue '$topic' declared", mode)

                        // Bind queue to exchange with routing key = topic
                        channel.queueBind(topic, topic, topic)
                        debugLogWithTag("Queue '$topic' bound to exchange '$topic'", mode)

                        consoleLogWithTag("AMQP topic (exchange+queue) '$topic' created successfully", mode)
                    }
                } catch (e: IOException) {
                    // Falls back to the cause's message when the exception's own message is null.
                    consoleLogWithTag("AMQP topic '$topic' could not be declared: ${e.message ?: e.cause?.message}", mode)
                }
            }
        }
    }

    override fun close() {
        try {
            // A connection that is already closed is skipped, so repeated close calls do nothing.
            if (connection.isOpen) {
                // Closing on a separate thread limits how long close() blocks, here to 5000 ms.
                val closeThread = Thread {
                    try {
                        connection.close()
                    } catch (e: Exception) {
                        debugLogWithTag("Exception during AMQP connection close: ${e.message}", mode)
                    }
                }
                closeThread.start()
                closeThread.join(5000) // 5 second timeout

                if (closeThread.isAlive) {
                    // A close that is still running is interrupted, and close() returns without
                    // waiting further.
                    closeThread.interrupt()
                    debugLogWithTag("AMQP Admin Client close operation timed out after 5 seconds", mode)
                } else {
                    debugLogWithTag("AMQP Admin Client connection closed", mode)
                }
            }
        } catch (e: Exception) {
            consoleLogWithTag("Error closing AMQP Admin Client: ${e.message}", mode)
        }
    }

    private fun configureConnection(factory: ConnectionFactory, uri: String, props: Map<String, Any?>) {
        // A full URI applied through setUri wins; a blank or rejected URI falls back to manual
        // host and port parsing.
        val uriApplied = if (uri.isNotBlank()) {
            runCatching { factory.setUri(uri) }
                .onFailure { error ->
                    consoleLogWithTag(
                        "Invalid AMQP URI: $uri. Error: ${error.message}. Using fallback configuration.",
                        mode
                    )
                }
                .isSuccess
        } else {
            false
        }

        if (!uriApplied) {
            // Both fallbacks may set host and port; a valid connName is applied second and
            // overrides the URI's values.
            applyUri(factory, uri)
            applyHostPort(factory, props["connName"]?.toString())
        }

        // Credentials and tuning props apply on every path and override anything setUri took from
        // the URI. A blank username or vhost is ignored, but the password is set whenever it is
        // present.
        props["username"]?.toString()?.takeIf { it.isNotBlank() }?.let { factory.username = it }
        props["password"]?.toString()?.let { factory.password = it }
        props["virtualHost"]?.toString()?.takeIf { it.isNotBlank() }?.let { factory.virtualHost = it }
        // Timeout and heartbeat apply only when their string form parses as an Int.
        props["connection.timeout"]?.toString()?.toIntOrNull()?.let { factory.connectionTimeout = it }
        props["requested.heartbeat"]?.toString()?.toIntOrNull()?.let { factory.requestedHeartbeat = it }
    }

    private fun applyUri(factory: ConnectionFactory, uri: String) {
        if (uri.isBlank()) return
        // Parse AMQP URI (amqp://host:port)
        val parsed = runCatching { URI(uri) }.getOrNull() ?: return
        parsed.host?.takeIf { it.isNotBlank() }?.let { factory.host = it }
        // URI.port is -1 when no port is given, so the factory's default port stays in place.
        val port = parsed.port
        if (port > 0) {
            factory.port = port
        }
    }

    // Parses a connection name of the form "host(port)"
    private fun applyHostPort(factory: ConnectionFactory, raw: String?) {
        val s = raw?.trim().orEmpty()
        if (s.isBlank()) return
        // "broker (5672)" yields host "broker" and port 5672. Because the first group is greedy,
        // "a(1)(2)" yields host "a(1)" and port 2.
        val regex = Regex("^(.+)\\((\\d+)\\)$")
        val match = regex.matchEntire(s) ?: return
        val host = match.groupValues[1].trim()
        // Digits too large for an Int give null, and then nothing is set.
        val port = match.groupValues[2].toIntOrNull()
        if (port != null && host.isNotBlank()) {
            factory.host = host
            factory.port = port
        }
    }
}
