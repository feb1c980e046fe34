/*
 * Opens one JMS connection to IBM MQ at construction, built from the endpoint and adminProps, and
 * every method shares it. isAvailable reads the connection metadata. getQueueMessageCounts browses
 * each queue named in the "destinations" property and counts its messages without consuming them.
 * declareTopics creates queue or topic handles inside a session, which the broker does not
 * provision. close shuts the connection down on a helper thread and waits at most five seconds.
 */
package io.ralraro.async.internal.client.admin

import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.debugLogWithTag
import io.ralraro.async.internal.client.config.AsyncClientServerConfig
import jakarta.jms.Connection
import jakarta.jms.ConnectionFactory
import jakarta.jms.JMSException
import jakarta.jms.Session

/**
 * IBM MQ implementation of AdminClient2.
 * Declares queue and topic handles and browses queue depths via a JMS connection.
 */
class IbmMqAdminClient(
    endpoint: String,
    private val executionMode: ExecutionMode,
    override val config: AsyncClientServerConfig,
) : AdminClient2 {
    private val connectionFactory: ConnectionFactory
    private val connection: Connection

    init {
        // The factory must exist before the connection, because the connection is created from it.
        // Failures in either call propagate out of the constructor.
        this.connectionFactory = MqConnectionProvider.createConnectionFactory(
            url = endpoint, props = config.adminProps
        )
        this.connection = MqConnectionProvider.createConnection(
            factory = connectionFactory, props = config.adminProps
        )
        debugLogWithTag("IBM MQ Admin Client initialized with endpoint: $endpoint", executionMode)
    }

    override fun isAvailable(): Boolean {
        return try {
            connection.metaData != null
        } catch (e: Exception) {
            consoleLogWithTag("Failed to connect to IBM MQ broker: ${e.message}", executionMode)
            false
        }
    }

    override fun getQueueMessageCounts(): Map<String, Int> {
        val counts = mutableMapOf<String, Int>()
        try {
            val session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)
            // Only a List under "destinations" is used, and its non-String entries are dropped.
            // Anything else yields an empty list and so an empty result map.
            val destinations = (config.adminProps["destinations"] as? List<*>)?.filterIsInstance<String>()
                ?: emptyList()
            for (destName in destinations) {
                try {
                    val queue = session.createQueue(destName)
                    val browser = session.createBrowser(queue)
                    var count = 0
                    val enumeration = browser.enumeration
                    // The browser's enumeration is walked to the end, so a queue holding 3
                    // messages gives 3. Browsing leaves the messages on the queue.
                    while (enumeration.hasMoreElements()) { enumeration.nextElement(); count++ }
                    browser.close()
                    counts[destName] = count
                } catch (e: JMSException) {
                    // A destination that fails is left out of the map rather than mapped to 0, so
                    // a missing key is not the same as an empty queue.
                    debugLogWithTag("Destination '$destName' does not exist or is not accessible: ${e.message}", executionMode)
                }
            }
            session.close()
        } catch (e: Exception) {
            // Any other failure keeps the counts gathered so far and returns them.
            consoleLogWithTag("Error fetching IBM MQ message counts: ${e.message}", executionMode)
        }
        return counts
    }

    override fun declareTopics(topics: List<String>, partitions: Int, replicationFactor: Short) {
        // use closes the session even when the loop throws. An exception from createSession itself
        // propagates to the caller.
        connection.createSession(false, Session.AUTO_ACKNOWLEDGE).use { session ->
            val destinationType = config.adminProps["destination.type"] as? String ?: "queue"
            for (topicName in topics) {
                try {
                    when (destinationType.lowercase()) {
                        "topic" -> { session.createTopic(topicName); debugLogWithTag("IBM MQ Topic handle '$topicName' declared", executionMode) }
                        "queue" -> { session.createQueue(topicName); debugLogWithTag("IBM MQ Queue handle '$topicName' declared", executionMode) }
                        else -> { consoleLogWithTag("Unknown destination type: $destinationType. Defaulting to queue.", executionMode); session.createQueue(topicName) }
                    }
                    consoleLogWithTag("IBM MQ destination handle '$topicName' created successfully (this does not provision broker objects)", executionMode)
                } catch (e: JMSException) {
                    // A JMSException is logged per name and the loop moves on. Other exception
                    // types propagate out of use.
                    debugLogWithTag("IBM MQ destination '$topicName' already exists or error: ${e.message}", executionMode)
                }
            }
        }
    }

    override fun close() {
        try {
            val closeThread = Thread { closeConnection() }
            closeThread.start()
            // Closing runs on a separate thread so that a hung close blocks the caller for at most
            // 5000 ms.
            closeThread.join(5000)
            if (closeThread.isAlive) {
                // interrupt only asks the thread to stop. It is not joined again, so the
                // connection may still be closing after close returns.
                closeThread.interrupt()
                debugLogWithTag("IBM MQ Admin Client close operation timed out after 5 seconds", executionMode)
            } else {
                debugLogWithTag("IBM MQ Admin Client connection closed", executionMode)
            }
        } catch (e: Exception) {
            consoleLogWithTag("Error closing IBM MQ Admin Client: ${e.message}", executionMode)
        }
    }

    /**
     * The exception is caught here because, thrown on the helper thread, it would never reach
     * close's catch block.
     */
    private fun closeConnection() {
        try {
            connection.close()
        } catch (e: Exception) {
            debugLogWithTag("Exception during IBM MQ connection close: ${e.message}", executionMode)
        }
    }
}
