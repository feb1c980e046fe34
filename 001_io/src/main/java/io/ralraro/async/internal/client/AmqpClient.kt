/*
 * Publishes messages to, and consumes messages from, an AMQP broker over one RabbitMQ connection
 * that is opened when the object is built. open publishes one message on a short-lived channel and
 * turns the outcome and elapsed time into an AsyncResult; any exception becomes a failure result
 * instead of propagating. launch starts a subscriber thread that declares or binds a queue,
 * signals readiness through a latch, then polls until its channel closes or the thread is
 * interrupted, while each delivery is turned into a MessageValue and passed to the handler.
 * Subscriber threads and their channels are kept in synchronized lists so that close can shut them
 * down before closing the connection.
 */
package io.ralraro.async.internal.client

import com.rabbitmq.client.AMQP
import com.rabbitmq.client.Channel
import com.rabbitmq.client.Connection
import com.rabbitmq.client.ConnectionFactory
import com.rabbitmq.client.DefaultConsumer
import com.rabbitmq.client.Envelope
import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.debugLogWithTag
import io.ralraro.async.withTag
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.constants.newLine
import io.ralraro.async.internal.client.config.AsyncClientServerConfig
import io.ralraro.async.internal.execution.AsyncResult
import io.ralraro.async.internal.execution.MessageResult
import io.ralraro.async.internal.execution.operation.Operation
import io.ralraro.async.internal.execution.operation.OperationExchange
import io.ralraro.async.internal.messages.MessageValue
import io.ralraro.async.internal.report.TimeoutConfig
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.BinaryValue
import io.ralraro.enterprise.log.EnterpriseConsoleLogKind
import org.joda.time.Instant
import java.io.IOException
import java.net.URI
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The connection is opened in init, so building an instance fails with the factory's exception
 * when the broker cannot be reached.
 */
class AmqpClient(
    url: String,
    private val mode: ExecutionMode,
    private val resolver: Resolver,
    private val logTraffic: Boolean = true,
    override val executionContext: TimeoutConfig,
    override val externalConfig: AsyncExternalConfig,
    override val clientServerConfig: AsyncClientServerConfig,
    override val protocol: AsyncProtocol = AsyncProtocol.AMQP_PROTOCOL
) : AsyncClient {

    /**
     * Guarded by synchronizing on the list itself; launch appends to it and close drains it.
     */
    private val subscriberThreads = mutableListOf<Thread>()
    /**
     * Consumer channels registered by runSubscriber, so close can close them and end each
     * subscriber's polling loop.
     */
    private val channels = mutableListOf<Channel>()
    private val connection: Connection

    init {
        val factory = ConnectionFactory()
        // Map addition lets later maps win on duplicate keys: a "username" in both admin and
        // producer props takes the producer value.
        val connectionProps = buildConnectionProperties()
        
        // Must run before newConnection, because the factory settings are read when the connection
        // is created.
        configureFactory(factory, url, connectionProps)
        
        connection = factory.newConnection()
        debugLogWithTag("AMQP Client initialized with endpoint: $url", mode)
    }

    private fun logBrokerAddress() {
        val address = connection.address
        val port = connection.port
        consoleLogWithTag("Using AMQP broker at: $address:$port", mode)
    }

    /**
     * The start time is taken before the message is generated, so the duration covers generation,
     * logging and publishing. The failure result is built without the message pattern.
     */
    override fun open(operation: Operation, exchange: OperationExchange, message: MessageValue?): AsyncResult {
        val start = Instant.now()
        val messageValue = message ?: operation.generateMessage(resolver)

        if (logTraffic) {
            consoleLogWithTag("Sending a message to AMQP exchange/queue '${operation.topic}':" + "\n" + messageValue.describe(), mode, EnterpriseConsoleLogKind.AsyncTraffic)
        }

        return try {
            logBrokerAddress()
            publishMessage(operation.topic, messageValue)
            AsyncResult(
                actualMessageResult = MessageResult.create(
                    message = messageValue,
                    result = Result.Success(),
                    protocol = protocol,
                    pattern = operation.messagePattern
                ),
                operationExchange = exchange,
                duration = Instant.now().millis - start.millis
            )
        } catch (e: Exception) {
            // Used when the exception carries no message, so the failure reason is never null.
            val reason = e.message ?: "Some error occurred while sending the message"
            AsyncResult(
                actualMessageResult = MessageResult.create(
                    message = messageValue,
                    result = Result.Failure(reason),
                    protocol = protocol
                ),
                operationExchange = exchange,
                duration = Instant.now().millis - start.millis
            )
        }
    }

    /**
     * The mode parameter shadows the field, so this method's logs use the caller's mode.
     */
    override fun launch(name: String, mode: ExecutionMode, destination: String, handler: (MessageValue) -> Unit): Thread {
        consoleLogWithTag("Subscribing to the AMQP queue/exchange: '$destination'...", mode)
        // Counted down by runSubscriber once the queue is ready, or by runSubscriberThread on any
        // failure, so a failed subscribe does not hold launch for the full timeout.
        val latch = CountDownLatch(1)
        val subscriberThread = Thread { runSubscriberThread(this, destination, handler, latch, mode) }

        subscriberThread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { thread, e ->
            consoleLogWithTag("Uncaught exception in subscriber thread '${thread.name}': ${e.message}", mode)
        }
        subscriberThread.start()

        // The boolean result is ignored: after 10 seconds launch goes on even if the subscriber
        // never became ready.
        latch.await(10, TimeUnit.SECONDS)
        // Also covers the gap between the latch countdown and basicConsume in runSubscriber.
        Thread.sleep(executionContext.timeToWaitForSubscriberToBeReady)

        // The thread is recorded only after the wait, so a close called during the wait will not
        // see it.
        synchronized(subscriberThreads) {
            subscriberThreads.add(subscriberThread)
        }

        return subscriberThread
    }

    /**
     * Order matters: closing channels ends the isOpen loop in runSubscriber, interrupting wakes
     * threads blocked in sleep, and join then waits for them. The connection is closed even when
     * there are no subscribers.
     */
    override fun close() {
        synchronized(subscriberThreads) {
            if (subscriberThreads.isNotEmpty()) {
                debugLogWithTag("Shutting down ${subscriberThreads.size} AMQP subscriber thread(s)...", mode)

                synchronized(channels) {
                    channels.forEach { channel ->
                        runCatching {
                            if (channel.isOpen) {
                                channel.close()
                            }
                        }
                    }
                    channels.clear()
                }

                subscriberThreads.forEach {
                    runCatching {
                        it.interrupt()
                    }
                }

                subscriberThreads.forEach {
                    runCatching {
                        // Joins run one after another, so three stuck threads can hold close for
                        // up to 6 seconds.
                        it.join(2000)
                        if (it.isAlive) {
                            debugLogWithTag("Warning: AMQP subscriber thread ${it.name} did not terminate gracefully", mode)
                        }
                    }
                }
                subscriberThreads.clear()

                debugLogWithTag("AMQP subscriber threads shutdown complete", mode)
            }

            try {
                if (connection.isOpen) {
                    connection.close()
                    debugLogWithTag("AMQP connection closed", mode)
                }
            } catch (e: IOException) {
                debugLogWithTag("Error closing AMQP connection: ${e.message}", mode)
            }
        }
    }

    /**
     * A new channel per publish, closed by use; any failure is rethrown as ContractException,
     * which open turns into a failure result.
     */
    private fun publishMessage(name: String, message: MessageValue) {
        connection.createChannel().use { channel ->
            try {
                val messageBody = message.payloadBytes()
                
                val propertiesBuilder = AMQP.BasicProperties.Builder()
                
                // The three known headers go into AMQP properties rather than custom headers;
                // consumers map them back into headers in handleDelivery.
                val contentType = (message.headerParser.headerValue("contentType") ?: "application/octet-stream").toString()
                propertiesBuilder
                    .contentType(contentType)
                message.headerParser.headerValue("messageId")?.toString()?.let {
                    propertiesBuilder.messageId(it)
                }
                message.headerParser.headerValue("correlationId")?.toString()?.let {
                    propertiesBuilder.correlationId(it)
                }
                propertiesBuilder.timestamp(Date())
                // Only a String value counts, and toBoolean is true only for "true" in any case:
                // "false" or "yes" gives delivery mode 1, while an absent value gives 2
                // (persistent).
                val persistent = (clientServerConfig.clientProps.producerProps["persistent"] as? String)?.toBoolean() ?: true
                propertiesBuilder.deliveryMode(if (persistent) 2 else 1)
                
                val headerMap = mutableMapOf<String, Any>()
                // Keys already mapped onto properties are left out so they are not sent twice.
                val knownKeys = setOf("contentType", "messageId", "correlationId")
                message.headerParser.allHeaders().forEach { (key, value) ->
                    if (key !in knownKeys) {
                        headerMap[key] = value
                    }
                }
                if (headerMap.isNotEmpty()) {
                    propertiesBuilder.headers(headerMap)
                }

                val properties = propertiesBuilder.build()
                
                // Both names fall back to the operation topic: with no producer props, topic
                // "orders" publishes to exchange "orders" with routing key "orders".
                val routingKey = clientServerConfig.clientProps.producerProps["routing.key"] as? String ?: name
                val exchangeName = clientServerConfig.clientProps.producerProps["exchange"] as? String ?: name
                channel.basicPublish(exchangeName, routingKey, properties, messageBody)
                
                consoleLogWithTag("Message published successfully to exchange '$exchangeName' with routing key '$routingKey'", mode)
            } catch (e: Exception) {
                // This local shadows the message parameter.
                val message = "Failed to send message to AMQP: ${e.message}"
                consoleLogWithTag(message, mode)
                throw ContractException(withTag(message, mode))
            }
        }
    }

    /**
     * Runs on the subscriber thread; the channel is registered before any setup so close can end
     * it even while setup is still running.
     */
    private fun runSubscriber(destination: String, handler: (MessageValue) -> Unit, latch: CountDownLatch) {
        val channel = connection.createChannel()
        
        synchronized(channels) {
            channels.add(channel)
        }
        
        val consumerProps = clientServerConfig.clientProps.consumerProps
        // Queue, exchange and routing key each default to the destination, so with no consumer
        // props the exchange equals the queue and no binding is attempted.
        val queueName = consumerProps["queue"] as? String ?: destination
        val exchangeName = consumerProps["exchange"] as? String ?: destination
        val routingKey = consumerProps["routing.key"] as? String ?: destination
        val autoAck = (consumerProps["auto.ack"] as? String)?.toBoolean() ?: true
        // A missing or non-numeric value gives a prefetch of 1.
        val prefetchCount = (consumerProps["prefetch.count"] as? String)?.toIntOrNull() ?: 1
        
        try {
            // Set QoS
            channel.basicQos(prefetchCount)
            
            // These admin settings apply only when the queue has to be created.
            val durable = (clientServerConfig.adminProps["durable"] as? String)?.toBoolean() ?: true
            val autoDelete = (clientServerConfig.adminProps["auto.delete"] as? String)?.toBoolean() ?: false
            
            // Check whether the queue exists; declare it if it doesn't
            try {
                // A failed passive declare closes the channel it ran on, so it uses a throwaway
                // channel to keep the consumer channel usable.
                connection.createChannel().use { it.queueDeclarePassive(queueName) }
            } catch (e: IOException) {
                // Queue doesn't exist, create it
                channel.queueDeclare(queueName, durable, false, autoDelete, null)
                // The queue is declared non-exclusive with no extra arguments.
                debugLogWithTag("Queue '$queueName' created", mode)
            }
            
            // If exchange is specified and different from queue, try to bind
            if (exchangeName.isNotBlank() && exchangeName != queueName) {
                try {
                    // Bound on a separate channel for the same reason: a failed bind must not
                    // close the consumer channel.
                    connection.createChannel().use { it.queueBind(queueName, exchangeName, routingKey) }
                    debugLogWithTag("Queue '$queueName' bound to exchange '$exchangeName' with routing key '$routingKey'", mode)
                } catch (e: IOException) {
                    // Binding failed, continue with direct queue consumption
                    debugLogWithTag("Failed to bind queue to exchange: ${e.message}", mode)
                }
            }
            
            logBrokerAddress()
            // Counted down before basicConsume, so launch can resume before the consumer is
            // registered.
            latch.countDown()
            consoleLogWithTag("Subscriber started listening to '$queueName'", mode)
            
            // Start consuming
            channel.basicConsume(queueName, autoAck, AmqpConsumer(channel, queueName, handler, autoAck, this))
            
            // Keep the thread alive
            while (channel.isOpen && !Thread.currentThread().isInterrupted) {
                // Deliveries arrive on the client library's dispatch threads, so this thread only
                // waits; sleep throws InterruptedException once close interrupts it.
                Thread.sleep(100)
            }
        } catch (e: Exception) {
            consoleLogWithTag("Error in AMQP subscriber: ${e.message}", mode)
            // Rethrown so runSubscriberThread can tell interruption from real failure and release
            // the latch.
            throw e
        } finally {
            // Skipped when close has already closed the channel.
            if (channel.isOpen) {
                channel.close()
            }
        }
    }
    
    /**
     * Turns each delivery back into a MessageValue, with the queue name as topic and the raw body
     * as a binary payload.
     */
    private class AmqpConsumer(
        channel: Channel,
        private val queue: String,
        private val handler: (MessageValue) -> Unit,
        private val autoAck: Boolean,
        private val client: AmqpClient
    ) : DefaultConsumer(channel) {
        
        /**
         * Handler exceptions are caught here. With manual ack, a message whose handler always
         * throws is nacked with requeue and delivered again over and over.
         */
        override fun handleDelivery(
            consumerTag: String,
            envelope: Envelope,
            properties: AMQP.BasicProperties,
            body: ByteArray
        ) {
            try {
                // Extract standard properties as headers
                val headersMap = mutableMapOf<String, Any>()
                properties.contentType?.let { headersMap["contentType"] = it }
                properties.messageId?.let { headersMap["messageId"] = it }
                properties.correlationId?.let { headersMap["correlationId"] = it }
                // Stored as epoch milliseconds, not as a Date.
                properties.timestamp?.let { headersMap["timestamp"] = it.time }
                
                // Add custom headers with normalized values
                properties.headers?.forEach { (key, value) ->
                    ValueNormalizer.normalize(value)?.let { headersMap[key] = it }
                }
                
                // Create MessageValue
                val messageValue = MessageValue.create(
                    topic = queue,
                    headers = headersMap,
                    payload = BinaryValue(body)
                )
                
                // Runs on the consumer dispatch thread, so a slow handler delays later deliveries
                // on this channel.
                handler(messageValue)
                
                // Acknowledge message if auto-ack is disabled
                if (!autoAck) {
                    channel.basicAck(envelope.deliveryTag, false)
                }
            } catch (e: Exception) {
                consoleLogWithTag("Error processing AMQP message: ${e.message}", client.mode)
                // Reject and requeue on error
                if (!autoAck) {
                    channel.basicNack(envelope.deliveryTag, false, true)
                }
            }
        }
    }
    
    /**
     * Precedence on duplicate keys: producer props, then consumer props, then admin props.
     */
    private fun buildConnectionProperties(): Map<String, Any> {
        return clientServerConfig.adminProps + clientServerConfig.clientProps.consumerProps + clientServerConfig.clientProps.producerProps
    }
    
    /**
     * The name parameter is the merged property map, not a name.
     */
    private fun configureFactory(factory: ConnectionFactory, url: String, name: Map<String, Any>) {
        var isUriConfigured = false
        
        // Parse URL
        if (url.isNotBlank()) {
            try {
                // On success this sets host, port, credentials and virtual host from the URI; any
                // failure falls through to the manual path below.
                factory.setUri(url)
                isUriConfigured = true
            } catch (e: Throwable) {
                consoleLogWithTag("Invalid AMQP URI: $url. Error: ${e.message}. Using fallback configuration.", mode)
            }
        }
        
        // Fall back to host/port from the URL or connName if the URI couldn't be applied
        if (!isUriConfigured) {
            // connName is applied second, so a well-formed "mq.local(5672)" overrides host and
            // port taken from the URL.
            applyUriHostPort(factory, url)
            applyHostPortString(factory, name["connName"]?.toString())
        }
        
        // Override with properties if present
        name["username"]?.toString()?.takeIf { it.isNotBlank() }?.let { factory.username = it }
        // Unlike username and virtualHost, a blank password is still applied.
        name["password"]?.toString()?.let { factory.password = it }
        name["virtualHost"]?.toString()?.takeIf { it.isNotBlank() }?.let { factory.virtualHost = it }
        
        // Non-integer values are ignored, leaving the factory defaults.
        name["connection.timeout"]?.toString()?.toIntOrNull()?.let { factory.connectionTimeout = it }
        name["requested.heartbeat"]?.toString()?.toIntOrNull()?.let { factory.requestedHeartbeat = it }
    }

    private fun applyUriHostPort(factory: ConnectionFactory, url: String) {
        if (url.isBlank()) return
        // An unparsable URL is ignored; URI.port is -1 when absent, which the check below skips.
        val uri = runCatching { URI(url) }.getOrNull() ?: return
        uri.host?.takeIf { it.isNotBlank() }?.let { factory.host = it }
        uri.port.takeIf { it > 0 }?.let { factory.port = it }
    }

    // Parses a "host(port)" string
    private fun applyHostPortString(factory: ConnectionFactory, value: String?) {
        val trimmed = value?.trim().orEmpty()
        if (trimmed.isBlank()) return
        // The host group is greedy, so "a(b)(5672)" yields host "a(b)" and port 5672; digits too
        // large for Int make toIntOrNull return null, and nothing is applied.
        val match = Regex("^(.+)\\((\\d+)\\)$").matchEntire(trimmed) ?: return
        val host = match.groupValues[1].trim()
        val port = match.groupValues[2].toIntOrNull() ?: return
        if (host.isBlank()) return
        factory.host = host
        factory.port = port
    }

    private companion object {
        /**
         * Every exit path counts down the latch, so launch stops waiting once the subscriber fails
         * or is interrupted; counting down an already released latch has no effect. An exception
         * whose cause is InterruptedException is treated as a shutdown, not as a subscribe
         * failure.
         */
        private fun runSubscriberThread(
            client: AmqpClient,
            destination: String,
            handler: (MessageValue) -> Unit,
            latch: CountDownLatch,
            mode: ExecutionMode
        ) {
            try {
                client.runSubscriber(destination, handler, latch)
            } catch (e: InterruptedException) {
                debugLogWithTag("The subscriber thread is interrupted. Shutting down the subscriber..", mode)
                latch.countDown()
            } catch (e: Throwable) {
                if (e.cause is InterruptedException) {
                    debugLogWithTag("The subscriber thread is interrupted. Shutting down the subscriber. Reason/s: ${e.message}", mode)
                    latch.countDown()
                    return
                }
                consoleLogWithTag("Failed to subscribe to the queue/exchange '$destination':${newLine}${e.message}", mode)
                consoleLogWithTag("Ensure that AMQP broker is running and accessible.", mode)
                latch.countDown()
                debugLogWithTag("Subscriber thread exiting due to error: ${e.message}", mode)
            }
        }

    }

}
