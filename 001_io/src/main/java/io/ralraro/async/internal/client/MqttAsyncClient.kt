/*
 * Wraps one Paho MqttClient that connects once, at construction, and is then shared by publishing
 * and by every subscriber thread. open takes or generates a message, publishes it synchronously
 * and reports success or failure, with elapsed milliseconds, as an AsyncResult instead of
 * throwing. launch starts a thread that registers a topic listener and then polls until it is
 * interrupted or the connection drops, while the caller waits on a latch for the subscription to
 * be made. close interrupts and joins every tracked thread under the list lock, then disconnects
 * and closes the client, so it belongs after all other calls.
 */
package io.ralraro.async.internal.client

import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.constants.newLine
import io.ralraro.async.debugLogWithTag
import io.ralraro.async.internal.client.config.AsyncClientServerConfig
import io.ralraro.async.internal.execution.AsyncResult
import io.ralraro.async.internal.execution.MessageResult
import io.ralraro.async.internal.execution.operation.Operation
import io.ralraro.async.internal.execution.operation.OperationExchange
import io.ralraro.async.internal.messages.MessageValue
import io.ralraro.async.internal.report.TimeoutConfig
import io.ralraro.async.withTag
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.BinaryValue
import io.ralraro.enterprise.log.EnterpriseConsoleLogKind
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.joda.time.Instant
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Publishing and every subscriber share this one connected client. Paho keeps a single callback
 * per client, so each subscription passes its own handler as that topic's message listener.
 */
internal class MqttAsyncClient(
    brokerUri: String,
    private val executionMode: ExecutionMode,
    private val resolver: Resolver,
    private val logTraffic: Boolean = true,
    private val settings: TimeoutConfig,
    override val externalConfig: AsyncExternalConfig,
    override val clientServerConfig: AsyncClientServerConfig,
    override val protocol: AsyncProtocol = AsyncProtocol.MQTT_PROTOCOL
) : AsyncClient {
    /**
     * Filled by launch and emptied by close; both touch it only while synchronized on the list
     * itself, since they can run on different threads.
     */
    private val subscriberThreads = mutableListOf<Thread>()
    private val mqttClient: MqttClient

    init {
        // The random UUID gives each instance its own client id, so two clients in the same mode
        // do not share an id at the broker.
        val clientId = "ralraro-${executionMode.name}-${UUID.randomUUID()}"
        // A blank or whitespace-only broker URI falls back to the local default port.
        val serverUri = brokerUri.ifBlank { "tcp://localhost:1883" }

        // In-flight QoS state is held in memory only, so nothing survives a restart of the
        // process.
        mqttClient = MqttClient(serverUri, clientId, MemoryPersistence())

        val options = MqttConnectOptions().apply {
            // Each admin property counts only when stored as a String; a missing or non-String
            // value takes the default, but any String other than "true" (case ignored), such as
            // "yes", yields false rather than the default.
            isCleanSession = (clientServerConfig.adminProps["clean.session"] as? String)?.toBoolean() ?: true
            isAutomaticReconnect = (clientServerConfig.adminProps["automatic.reconnect"] as? String)?.toBoolean() ?: true
            // Unparsable text takes the default too, for example "abc" gives 30; Paho reads both
            // values as seconds.
            connectionTimeout = (clientServerConfig.adminProps["connection.timeout"] as? String)?.toIntOrNull() ?: 30
            keepAliveInterval = (clientServerConfig.adminProps["keep.alive.interval"] as? String)?.toIntOrNull() ?: 60

            (clientServerConfig.adminProps["username"] as? String)?.let { username ->
                userName = username
                (clientServerConfig.adminProps["password"] as? String)?.let { password ->
                    password.toCharArray().let { this.password = it }
                }
            }
        }

        // A failed connect aborts construction, so no instance exists unless the first connect
        // succeeded.
        try {
            mqttClient.connect(options)
            debugLogWithTag("MQTT Client initialized and connected to: $serverUri", executionMode)
        } catch (e: Exception) {
            consoleLogWithTag("Failed to connect to MQTT broker: ${e.message}", executionMode)
            // Errors from close are dropped so that the connect failure is the one reported.
            runCatching { mqttClient.close() }
            throw ContractException("Failed to initialize MQTT client: ${e.message}".withTag(executionMode))
        }
    }

    override val executionContext: TimeoutConfig
        get() = settings

    private fun logBrokerUri() = consoleLogWithTag("Using MQTT broker at: ${mqttClient.serverURI}", executionMode)

    /**
     * Publish errors never escape; they come back as a failed MessageResult inside the
     * AsyncResult.
     */
    override fun open(operation: Operation, exchange: OperationExchange, message: MessageValue?): AsyncResult {
        // The start time is taken before message generation and logging, so duration covers those
        // too; with a start of 1000 ms and an end of 1042 ms, duration is 42.
        val instant: Instant = Instant.now()

        // A supplied message is sent as it is; only a null one is generated from the operation
        // through the resolver.
        val messageValue = message ?: operation.generateMessage(resolver)

        if (logTraffic) {
            consoleLogWithTag("Sending a message to MQTT topic '${operation.topic}':\n${messageValue.describe()}", executionMode, EnterpriseConsoleLogKind.AsyncTraffic)
        }

        return try {
            logBrokerUri()
            publishMessage(operation.topic, messageValue)
            AsyncResult(
                actualMessageResult = MessageResult.create(messageValue, Result.Success(), AsyncProtocol.MQTT_PROTOCOL, operation.messagePattern),
                operationExchange = exchange,
                duration = Instant.now().millis - instant.millis
            )
        } catch (e: Exception) {
            // Used when publishMessage throws; a null exception message is replaced by the generic
            // text.
            AsyncResult(
                actualMessageResult = MessageResult.create(messageValue, Result.Failure(e.message ?: "Some error occurred while sending the message"), AsyncProtocol.MQTT_PROTOCOL),
                operationExchange = exchange,
                duration = Instant.now().millis - instant.millis
            )
        }
    }

    /**
     * Blocks the caller until the subscription is in place or has failed, bounded by the latch
     * timeout, then adds the configured readiness delay.
     */
    override fun launch(subscriberName: String, mode: ExecutionMode, topic: String, onMessage: (MessageValue) -> Unit): Thread {
        consoleLogWithTag("Subscribing to the MQTT topic: '$topic'...", mode)

        val latch = CountDownLatch(1)

        val thread = Thread { subscriberThreadBody(this, topic, onMessage, latch, mode) }.also {
            // Only logs; the thread ends either way.
            it.setUncaughtExceptionHandler { t, e -> handleUncaughtException(mode, t, e) }
            it.start()
        }

        // The boolean result is ignored: after 10 seconds launch goes on and still registers the
        // thread even if no subscription was made.
        latch.await(10, TimeUnit.SECONDS)
        Thread.sleep(settings.timeToWaitForSubscriberToBeReady)

        synchronized(subscriberThreads) {
            subscriberThreads.add(thread)
        }

        return thread
    }

    /**
     * Does nothing once the list is empty and the client is disconnected, so a second call after a
     * full shutdown is a no-op.
     */
    override fun close() {
        synchronized(subscriberThreads) {
            if (subscriberThreads.isNotEmpty() || mqttClient.isConnected) {
                debugLogWithTag("Shutting down ${subscriberThreads.size} MQTT subscriber thread(s)...", executionMode)

                // First interrupt all threads
                subscriberThreads.forEach { thread ->
                    runCatching {
                        // Interrupting every thread before joining any lets them all stop at once;
                        // the interrupt wakes the 100 ms sleep in runSubscriber.
                        thread.interrupt()
                    }
                }

                // Then wait for them to terminate
                subscriberThreads.forEach { thread ->
                    runCatching {
                        // Each join waits at most 2 seconds, so shutdown time grows by up to 2
                        // seconds for each thread that is still running.
                        thread.join(2000)
                        if (thread.isAlive) {
                            debugLogWithTag("Warning: MQTT subscriber thread ${thread.name} did not terminate gracefully", executionMode)
                        }
                    }
                }

                // The list is cleared even if some threads are still alive, so close no longer
                // tracks them.
                subscriberThreads.clear()
                debugLogWithTag("MQTT subscriber threads shutdown complete", executionMode)

                // Disconnect MQTT client
                try {
                    // disconnect() runs only while connected; close() runs even if the connection
                    // was lost.
                    if (mqttClient.isConnected) {
                        mqttClient.disconnect()
                    }
                    mqttClient.close()
                    debugLogWithTag("MQTT client disconnected and closed", executionMode)
                } catch (e: Exception) {
                    debugLogWithTag("Error disconnecting MQTT client: ${e.message}", executionMode)
                }
            }
        }
    }

    private fun publishMessage(topic: String, messageValue: MessageValue) {
        try {
            // A disconnected client is reported as an error here instead of being left to Paho.
            if (!mqttClient.isConnected) {
                throw ContractException("MQTT client is not connected".withTag(executionMode))
            }

            val mqttMessage = MqttMessage().apply {
                // The defaults below apply when producer properties hold no String value for qos
                // or retained, or hold an unparsable qos.
                payload = messageValue.payloadBytes()

                // Set QoS and retained flag from properties (defaults)
                qos = (clientServerConfig.clientProps.producerProps["qos"] as? String)?.toIntOrNull() ?: 1
                isRetained = (clientServerConfig.clientProps.producerProps["retained"] as? String)?.toBoolean() ?: false
            }

            // MqttClient is the blocking Paho client, so this returns only after the delivery
            // required by the QoS completes or fails.
            mqttClient.publish(topic, mqttMessage)

            consoleLogWithTag("Message published successfully to topic '$topic' (QoS: ${mqttMessage.qos}, Retained: ${mqttMessage.isRetained})", executionMode)

        } catch (exception: Exception) {
            // Every failure, including the not-connected case above, is logged and rethrown as a
            // ContractException for open to turn into a failed result.
            val message = "Failed to send message to MQTT topic '$topic': ${exception.message}"
            consoleLogWithTag(message, executionMode)
            throw ContractException(message.withTag(executionMode))
        }
    }

    private fun runSubscriber(
        topic: String,
        onMessage: (MessageValue) -> Unit,
        latch: CountDownLatch
    ) {
        if (!mqttClient.isConnected) {
            throw ContractException("MQTT client is not connected".withTag(executionMode))
        }

        // Set QoS from properties (default)
        val qos = (clientServerConfig.clientProps.consumerProps["qos"] as? String)?.toIntOrNull() ?: 1

        // setCallback replaces whatever callback an earlier subscriber set, so connection-lost and
        // delivery logging come from the latest subscriber, while messages still reach each
        // topic's own listener.
        val callback = object : MqttCallback {
            override fun connectionLost(cause: Throwable?) {
                debugLogWithTag("MQTT connection lost: ${cause?.message}", executionMode)
            }

            override fun messageArrived(topic: String, message: MqttMessage) {
                try {
                    // The topic name goes in as the first argument to the factory, with empty
                    // headers and the raw payload bytes.
                    val messageValue = MessageValue.factory.create(topic, emptyMap(), BinaryValue(message.payload))
                    onMessage(messageValue)
                } catch (e: Exception) {
                    // Errors from the handler are logged and swallowed, so they do not propagate
                    // back into Paho's delivery.
                    consoleLogWithTag("Error processing MQTT message: ${e.message}", executionMode)
                }
            }

            override fun deliveryComplete(token: IMqttDeliveryToken?) {
                debugLogWithTag("MQTT message delivery complete", executionMode)
            }
        }
        mqttClient.setCallback(callback)

        try {
            // The method reference serves as this topic's message listener, which routes the topic
            // to this subscriber's onMessage.
            mqttClient.subscribe(topic, qos, callback::messageArrived)
            latch.countDown()
            consoleLogWithTag("Subscriber started listening to '$topic' (QoS: $qos)", executionMode)

            // Keep the thread alive until interrupted or disconnected
            while (!Thread.currentThread().isInterrupted && mqttClient.isConnected) {
                Thread.sleep(100)
            }
        } catch (e: InterruptedException) {
            debugLogWithTag("MQTT subscriber interrupted", executionMode)
            // Rethrown so that subscriberThreadBody sees the interrupt and counts down the latch.
            throw e
        } catch (e: Exception) {
            val message = "Error subscribing to MQTT topic '$topic': ${e.message}"
            consoleLogWithTag(message, executionMode)
            throw ContractException(message.withTag(executionMode))
        }
    }

    /**
     * Every failing path counts down the latch so a waiting launch is released; a countDown on a
     * latch already at zero has no effect.
     */
    private fun subscriberThreadBody(client: MqttAsyncClient, topic: String, onMessage: (MessageValue) -> Unit, latch: CountDownLatch, mode: ExecutionMode) {
        try {
            client.runSubscriber(topic, onMessage, latch)
        } catch (interruptedException: InterruptedException) {
            debugLogWithTag("The subscriber thread is interrupted. Shutting down the subscriber..", mode)
            latch.countDown()
        } catch (throwable: Throwable) {
            // A ContractException wrapping an interrupt is treated as a normal shutdown rather
            // than a subscription failure.
            when (throwable.cause) {
                is InterruptedException -> {
                    debugLogWithTag("The subscriber thread is interrupted. Shutting down the subscriber. Reason/s: ${throwable.message}", mode)
                    latch.countDown()
                }
                else -> {
                    consoleLogWithTag("Failed to subscribe to the topic '$topic':${newLine}${throwable.message}", mode)
                    consoleLogWithTag("Ensure that MQTT broker is running and accessible.", mode)
                    latch.countDown()
                    debugLogWithTag("Subscriber thread exiting due to error: ${throwable.message}", mode)
                }
            }
        }
    }

    private fun handleUncaughtException(mode: ExecutionMode, thread: Thread, throwable: Throwable) {
        consoleLogWithTag("Uncaught exception in subscriber thread '${thread.name}': ${throwable.message}", mode)
    }
}
