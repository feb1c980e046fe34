/*
 * Provides an AdminClient2 for a JMS broker, picking an Artemis or a classic ActiveMQ connection
 * factory from the admin properties and the execution mode. Construction builds the factory, then
 * opens and starts one connection that isAvailable, getQueueMessageCounts and declareTopics all
 * reuse, so close should be the last call. Message counts come from browsing each configured
 * destination. Declaring topics makes a queue or topic handle for each name. Close runs the
 * connection shutdown on a separate thread and waits up to five seconds for it.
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
import org.apache.activemq.ActiveMQConnectionFactory
import org.apache.activemq.artemis.api.core.TransportConfiguration
import org.apache.activemq.artemis.api.jms.ActiveMQJMSClient
import org.apache.activemq.artemis.api.jms.JMSFactoryType
import org.apache.activemq.artemis.core.remoting.impl.netty.NettyConnectorFactory

class JmsAdminClient(
    endpoint: String, private val executionMode: ExecutionMode, override val config: AsyncClientServerConfig
) : AdminClient2 {
    
    /**
     * Properties initialize in declaration order, so the factory must exist before the connection
     * line below runs. The connection is opened and started during construction, so a failure
     * there makes the constructor throw.
     */
    private val connectionFactory: ConnectionFactory = JmsConnectionFactories.createConnectionFactory(endpoint, config, executionMode)
    private val connection = JmsConnectionFactories.createConnection(connectionFactory, config)

    init {
        debugLogWithTag("JMS Admin Client initialized with endpoint: $endpoint", executionMode)
    }
    
    override fun isAvailable(): Boolean {
        return try {
            // Any exception from reading the shared connection's metadata, for example after
            // close, is turned into false rather than passed on.
            connection.metaData != null
        } catch (e: Exception) {
            consoleLogWithTag("Failed to connect to JMS broker: ${e.message}", executionMode)
            false
        }
    }
    
    /**
     * The map holds only destinations that could be browsed. A name that fails is logged and left
     * out, and if creating the session fails the result is empty.
     */
    override fun getQueueMessageCounts(): Map<String, Int> {
        val result = mutableMapOf<String, Int>()
        try {
            val session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)
            // Names come from the "destinations" admin property. If it is missing or not a List,
            // nothing is counted. Non-String entries are dropped, so ["orders", 7] counts only
            // "orders".
            val destinations = config.adminProps["destinations"] as? List<*>
                ?: emptyList<Any>()

            destinations.filterIsInstance<String>().forEach { destinationName ->
                try {
                    val destination = session.createQueue(destinationName)
                    val browser = session.createBrowser(destination)
                    var count = 0
                    // The count walks the whole browse enumeration, so the time taken grows with
                    // queue depth. Browsing leaves the messages on the queue.
                    val enumeration = browser.enumeration
                    while (enumeration.hasMoreElements()) {
                        enumeration.nextElement()
                        count++
                    }
                    browser.close()
                    result[destinationName] = count
                } catch (e: JMSException) {
                    debugLogWithTag("Destination '$destinationName' does not exist or is not accessible: ${e.message}", executionMode)
                }
            }
            session.close()
        } catch (e: Exception) {
            consoleLogWithTag("Error fetching message counts: ${e.message}", executionMode)
        }
        return result
    }
    
    override fun declareTopics(
        topics: List<String>,
        partitions: Int,
        replicationFactor: Short
    ) {
        connection.createSession(false, Session.AUTO_ACKNOWLEDGE).use { session ->
            val destinationType = config.adminProps["destination.type"] as? String ?: "queue"

            // Declare destinations
            topics.forEach { queueName ->
                try {
                    // The type is matched case-insensitively, so "TOPIC" takes the topic branch. A
                    // missing or non-String value means "queue", and any other value logs a notice
                    // and also uses a queue.
                    when (destinationType.lowercase()) {
                        "topic" -> {
                            session.createTopic(queueName)
                            debugLogWithTag("JMS Topic '$queueName' declared", executionMode)
                        }

                        "queue" -> {
                            session.createQueue(queueName)
                            debugLogWithTag("JMS Queue '$queueName' declared", executionMode)
                        }

                        else -> {
                            consoleLogWithTag("Unknown destination type: $destinationType. Defaulting to queue.", executionMode)
                            session.createQueue(queueName)
                        }
                    }
                    consoleLogWithTag("JMS destination '$queueName' created successfully", executionMode)
                } catch (e: JMSException) {
                    // A JMSException affects only this name; the loop goes on with the next one.
                    // Other exceptions leave declareTopics, with `use` still closing the session.
                    debugLogWithTag("JMS destination '$queueName' already exists or error: ${e.message}", executionMode)
                }
            }

            // Note: JMS does not support partitions or replication factor at the API level.
            // These parameters are ignored for JMS.
        }
    }
    
    override fun close() {
        try {
            // The close runs on its own thread, so a blocking connection close cannot hold the
            // caller longer than the join timeout.
            val closeThread = Thread {
                closeConnection()
            }

            closeThread.start()
            closeThread.join(5000) // Wait max 5 seconds

            if (closeThread.isAlive) {
                // After the timeout the thread is interrupted and close returns anyway. Whether
                // the connection is then actually closed depends on the JMS client's reaction to
                // the interrupt.
                closeThread.interrupt()
                debugLogWithTag("JMS Admin Client close operation timed out after 5 seconds", executionMode)
            } else {
                debugLogWithTag("JMS Admin Client connection closed", executionMode)
            }
        } catch (e: Exception) {
            consoleLogWithTag("Error closing JMS Admin Client: ${e.message}", executionMode)
        }
    }

    /**
     * Exceptions are caught here because they occur on the close thread, where the catch in close
     * would never see them.
     */
    private fun closeConnection() {
        try {
            connection.close()
        } catch (e: Exception) {
            debugLogWithTag("Exception during JMS connection close: ${e.message}", executionMode)
        }
    }

    /**
     * The constructor calls these factory functions through the companion's name before any
     * instance state exists.
     */
    companion object JmsConnectionFactories {

        fun createConnection(
            connectionFactory: ConnectionFactory,
            config: AsyncClientServerConfig
        ): Connection {
            // Credentials are used only when both username and password are non-blank Strings.
            // Otherwise the connection is anonymous. The connection is started before it is
            // returned.
            val username = config.adminProps["username"] as? String ?: ""
            val password = config.adminProps["password"] as? String ?: ""
            val connection = if (username.isNotBlank() && password.isNotBlank()) {
                connectionFactory.createConnection(username, password)
            } else {
                connectionFactory.createConnection()
            }
            connection.start()
            return connection
        }

        fun createConnectionFactory(
            endpoint: String, config: AsyncClientServerConfig, executionMode: ExecutionMode
        ): ConnectionFactory {
            val (host, port) = parseBrokerAddress(endpoint)
            // Without a "broker.type" property, MOCK mode uses "classic" and every other mode uses
            // "artemis". Matching ignores case, "classic" and "activemq" both give the ActiveMQ
            // factory, and unknown values fall back to Artemis. Only the ActiveMQ factory receives
            // the raw endpoint; Artemis gets the parsed host and port.
            val brokerType = config.adminProps["broker.type"] as? String
                ?: if (executionMode == ExecutionMode.MOCK) "classic" else "artemis"
            return when (brokerType.lowercase()) {
                "artemis" -> createArtemisFactory(host, port, config)
                "classic" -> createActiveMqFactory(endpoint)
                "activemq" -> createActiveMqFactory(endpoint)
                else -> createArtemisFactory(host, port, config) // Default to Artemis
            }
        }

        private fun createActiveMqFactory(endpoint: String): ConnectionFactory {
            val factory = ActiveMQConnectionFactory()
            factory.brokerURL = when {
                endpoint.startsWith("tcp://") -> endpoint.replace("://0.0.0.0", "://localhost")
                endpoint.startsWith("jms://") -> endpoint.replaceFirst("jms://", "tcp://")
                else -> "tcp://$endpoint"
            }
            factory.setTrustAllPackages(true)
            return factory
        }

        private fun createArtemisFactory(
            host: String,
            port: Int,
            config: AsyncClientServerConfig
        ): ConnectionFactory {
            // SSL settings are added only when "ssl.enabled" is a String that parses to true,
            // ignoring case. A Boolean true value fails the String cast and is ignored. The
            // keystore path and password are added only if each is present as a String.
            val params = mutableMapOf<String, Any>("host" to host, "port" to port)

            (config.adminProps["ssl.enabled"] as? String)?.let { enabled ->
                if (enabled.toBoolean()) {
                    params["sslEnabled"] = true
                    (config.adminProps["ssl.keystore.path"] as? String)?.let {
                        params["keyStorePath"] = it
                    }
                    (config.adminProps["ssl.keystore.password"] as? String)?.let {
                        params["keyStorePassword"] = it
                    }
                }
            }

            val tc = TransportConfiguration(
                NettyConnectorFactory::class.java.name,
                params
            )
            // The factory built here has a single Netty transport and no high-availability
            // topology.
            return ActiveMQJMSClient.createConnectionFactoryWithoutHA(JMSFactoryType.CF, tc)
        }

        private fun parseBrokerAddress(endpoint: String): Pair<String, Int> {
            val cleaned = endpoint.removePrefix("jms://")
                                 .removePrefix("tcp://")
                                 .removePrefix("//")
            val parts = cleaned.split(":")
            val host = parts.getOrNull(0) ?: "localhost"
            val port = parts.getOrNull(1)?.toIntOrNull() ?: 61616
            return host to port
        }
    }
}
