/*
 * Sends and receives messages on an IBM MQ broker over JMS, turning the program's MessageValue
 * into JMS text or bytes messages and back again. open takes or generates a message, sends it
 * through a short-lived session on the producer connection and wraps the outcome in an AsyncResult
 * with its duration. launch starts a thread whose session on the consumer connection installs a
 * listener and then idles until interrupted. Subscriber threads and sessions sit in shared lists
 * that are guarded by locking on each list, and close interrupts and joins those threads before
 * closing both connections. Received messages are decoded under ObjectMessageFilter, which limits
 * the classes an ObjectMessage may deserialize.
 */
package io.ralraro.async.internal.client

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.debugLogWithTag
import io.ralraro.async.withTag
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.constants.newLine
import io.ralraro.async.internal.client.admin.MqConnectionProvider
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
import jakarta.jms.BytesMessage
import jakarta.jms.Connection
import jakarta.jms.ConnectionFactory
import jakarta.jms.DeliveryMode
import jakarta.jms.Destination
import jakarta.jms.Message
import jakarta.jms.MessageConsumer
import jakarta.jms.MessageListener
import jakarta.jms.ObjectMessage
import jakarta.jms.Session
import jakarta.jms.TextMessage
import org.joda.time.Instant
import java.io.ObjectInputFilter
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Both factories and both connections are created while the object is constructed, so any failure
 * from MqConnectionProvider surfaces from the constructor rather than from open or launch;
 * verboseLogging only controls the per-send description of the outgoing message.
 */
class IbmMqClient(
    endpoint: String,
    private val executionMode: ExecutionMode,
    private val resolver: Resolver,
    private val verboseLogging: Boolean = true,
    private val runtimeSettings: TimeoutConfig,
    override val externalConfig: AsyncExternalConfig,
    override val clientServerConfig: AsyncClientServerConfig,
    override val protocol: AsyncProtocol = AsyncProtocol.IBMMQ_PROTOCOL
) : AsyncClient {
    /**
     * launch reads timeToWaitForSubscriberToBeReady from this after the subscriber's latch wait.
     */
    override val executionContext: TimeoutConfig
        get() = runtimeSettings

    /**
     * The producer property map is built twice, once for the factory and once for the connection;
     * consumer properties are handled the same way.
     */
    private val producerFactory: ConnectionFactory =
        MqConnectionProvider.createConnectionFactory(endpoint, MqConnectionProvider.producerProperties(clientServerConfig))
    private val consumerFactory: ConnectionFactory =
        MqConnectionProvider.createConnectionFactory(endpoint, MqConnectionProvider.consumerProperties(clientServerConfig))
    private val producerConnection: Connection =
        MqConnectionProvider.createConnection(producerFactory, MqConnectionProvider.producerProperties(clientServerConfig))
    private val consumerConnection: Connection =
        MqConnectionProvider.createConnection(consumerFactory, MqConnectionProvider.consumerProperties(clientServerConfig))
    /**
     * launch appends threads to this list, and each subscriber thread appends its own session to
     * subscriberSessions; both are plain lists, so every access goes through a lock on the list
     * object.
     */
    private val subscriberThreads = mutableListOf<Thread>()
    private val subscriberSessions = mutableListOf<Session>()

    init {
        debugLogWithTag("IBM MQ Client initialized with endpoint: $endpoint", executionMode)
    }

    private fun logProviderName() {
        // A null metaData gives "Unknown"; this runs on every send and on every subscriber start.
        val jmsProviderName = producerConnection.metaData?.jmsProviderName ?: "Unknown"
        consoleLogWithTag("Using IBM MQ broker via JMS provider: $jmsProviderName", executionMode)
    }

    override fun open(operation: Operation, exchange: OperationExchange, messageValue: MessageValue?): AsyncResult {
        // The start time is taken before the message is generated, so the reported duration in
        // milliseconds includes generation, logging and the send.
        val startTime = Instant.now()
        // A message passed in by the caller takes precedence; only a null one is generated from
        // the operation through the resolver.
        val messageToSend = messageValue ?: operation.generateMessage(resolver)

        fun logMessageToUser() {
            val messageDescription = messageToSend.describe()
            val message =
                "Sending a message to IBM MQ destination '${operation.topic}':\n$messageDescription"
            consoleLogWithTag(message, executionMode, EnterpriseConsoleLogKind.AsyncTraffic)
        }

        if (verboseLogging) {
            logMessageToUser()
        }

        // sendMessage reports failures as ContractException, which the catch turns into a failed
        // AsyncResult, so open returns a result instead of throwing.
        return try {
            logProviderName()
            sendMessage(operation.topic, messageToSend)

            AsyncResult(
                MessageResult.create(
                    message = messageToSend,
                    result = Result.Success(),
                    protocol = protocol,
                    pattern = operation.messagePattern
                ),
                operationExchange = exchange,
                duration = Instant.now().millis - startTime.millis
            )
        } catch (e: Exception) {
            // An exception without a message still yields a readable failure text.
            val errorMessage = e.message ?: "Some error occurred while sending the message"

            AsyncResult(
                MessageResult.create(
                message = messageToSend,
                    result = Result.Failure(errorMessage),
                protocol = protocol
                ),
                operationExchange = exchange,
                duration = Instant.now().millis - startTime.millis
            )
        }
    }

    /**
     * The executionMode parameter shadows the property of the same name, so logging inside launch
     * uses the caller's mode. launch blocks until the subscriber signals readiness or 10 seconds
     * pass, then sleeps a further configured time before returning the thread.
     */
    override fun launch(
        subscriberName: String,
        executionMode: ExecutionMode,
        destination: String,
        handler: (message: MessageValue) -> Unit
    ): Thread {
        consoleLogWithTag("Subscribing to the IBM MQ destination: '$destination'...", executionMode)

        return CountDownLatch(1).let { latch ->
            val subscriberThread = Thread {
                runSubscriberThread(this, handler, destination, latch, executionMode)
            }.also { thread ->
                thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { t, throwable ->
                    logUncaughtException(executionMode, t, throwable)
                }
                thread.start()
                // The boolean from await is not checked, so after 10 seconds launch continues even
                // if the subscriber never counted the latch down.
                latch.await(10, TimeUnit.SECONDS)
                // Thread.sleep takes milliseconds, so the configured wait is read as a millisecond
                // count.
                Thread.sleep(executionContext.timeToWaitForSubscriberToBeReady)
            }

            // The thread is registered only after the waits; close sees it from then on.
            subscriberThreads.synchronizedAdd(subscriberThread)
            subscriberThread
        }
    }

    private fun runSubscriber(destination: String, handler: (message: MessageValue) -> Unit, countdownLatch: CountDownLatch) {
        // Each subscriber gets its own session on the shared consumer connection, and registers it
        // before use so that close can close it.
        val session = consumerConnection.createSession(false, Session.AUTO_ACKNOWLEDGE)
        subscriberSessions.synchronizedAdd(session)

        val consumerProps = clientServerConfig.clientProps.consumerProps
        // The type is matched case-insensitively and defaults to queue; unlike createDestination,
        // an unknown value falls back to a queue without logging.
        val destinationType = consumerProps["destination.type"] as? String ?: "queue"
        // When set, this is passed to the provider as a JMS message selector that filters which
        // messages the consumer receives.
        val messageSelector = consumerProps["message.selector"] as? String

        try {
            val jmsDestination: Destination = when (destinationType.lowercase()) {
                "topic" -> session.createTopic(destination)
                "queue" -> session.createQueue(destination)
                else -> session.createQueue(destination)
            }

            val consumer: MessageConsumer = if (messageSelector != null) {
                session.createConsumer(jmsDestination, messageSelector)
            } else {
                session.createConsumer(jmsDestination)
            }

            logProviderName()
            // The latch is released once the consumer exists, which lets launch return; the
            // listener is attached just after.
            countdownLatch.countDown()
            consoleLogWithTag("Subscriber started listening to '$destination'", executionMode)

            // The JMS provider invokes the listener, so handler runs on the provider's delivery
            // thread and not on this subscriber thread.
            consumer.messageListener = MessageListener { message ->
                onJmsMessage(destination, handler, message)
            }

            // Keep thread alive
            while (!Thread.currentThread().isInterrupted) {
                // An interrupt during the sleep throws InterruptedException, which leaves through
                // the catch and finally; the loop condition covers an interrupt that arrives
                // between sleeps, after which the consumer is closed.
                Thread.sleep(100)
            }

            consumer.close()
        } catch (e: Exception) {
            consoleLogWithTag("Error in IBM MQ subscriber: ${e.message}", executionMode)
            // The exception is rethrown so that runSubscriberThread can tell an interrupt apart
            // from a real failure.
            throw e
        } finally {
            session.close()
        }
    }

    override fun close() {
        // The lock on subscriberThreads is held for the whole shutdown, joins included, so a
        // concurrent launch blocks at its add until close finishes. With no subscribers, both
        // connections are closed and every exception is swallowed by runCatching.
        subscriberThreads.synchronized {
            when(it.isNotEmpty()) {
                true -> shutdownSubscriberConnectionAndThreads(it)
                else -> runCatching {
                    consumerConnection.close()
                    producerConnection.close()
                }
            }
        }
    }

    /**
     * Order matters: sessions are closed first, threads are then interrupted and joined, and the
     * connections are closed last. Each join waits up to 2000 ms, so three stuck threads can hold
     * close for about six seconds.
     */
    private fun shutdownSubscriberConnectionAndThreads(subscriberThreads: MutableList<Thread>) {
        debugLogWithTag("Shutting down ${subscriberThreads.size} IBM MQ subscriber thread(s)...", executionMode)

        // The block uses the property directly rather than its lambda argument; it is the same
        // list and the same lock.
        subscriberSessions.synchronized {
            subscriberSessions.forEach { runCatching { it.close() } }
            subscriberSessions.clear()
        }

        subscriberThreads.forEach { runCatching { it.interrupt() } }
        subscriberThreads.forEach { t ->
            runCatching {
                t.join(2000)
                if (t.isAlive) debugLogWithTag("Warning: IBM MQ subscriber thread ${t.name} did not terminate gracefully", executionMode)
            }
        }

        // Threads still alive after their join are dropped from the list all the same.
        subscriberThreads.clear()
        debugLogWithTag("IBM MQ subscriber threads shutdown complete", executionMode)

        // Only JMSException is caught here, whereas the no-subscriber branch of close catches
        // every exception.
        try {
            consumerConnection.close()
            producerConnection.close()
            debugLogWithTag("IBM MQ connections closed", executionMode)
        } catch (ex: jakarta.jms.JMSException) {
            debugLogWithTag("Error closing IBM MQ connections: ${ex.message}", executionMode)
        }
    }

    // Helper function to safely modify the list
    private fun <T> MutableList<T>.synchronized(action: (MutableList<T>) -> Unit) {
        // The monitor is the list object itself, the same one that synchronizedAdd locks, so
        // additions and close's iterate-and-clear cannot interleave.
        synchronized(this) {
            action(this)
        }
    }

    /**
     * Separate overloads exist for Session and Thread lists; both take the list's own lock and
     * return the same list.
     */
    private fun MutableList<Session>.synchronizedAdd(element: Session): MutableList<Session> {
        synchronized(this) {
            this.add(element)
        }
        return this
    }

    private fun MutableList<Thread>.synchronizedAdd(element: Thread): MutableList<Thread> {
        synchronized(this) {
            this.add(element)
        }
        return this
    }

    private fun sendMessage(destination: String, message: MessageValue) {
        // A new session and producer are created for each send, and the finally closes the session
        // even if the send fails.
        val session = producerConnection.createSession(false, Session.AUTO_ACKNOWLEDGE)

        try {
            // Failures here, as in the rest of the try, are rewrapped as ContractException with
            // the tagged text.
            val queue = createDestination(session, destination)
            val producer = session.createProducer(queue)

            // Configure producer properties
            val producerProps = clientServerConfig.clientProps.producerProps
            // Only a String "true" in any letter case counts as true: "yes" gives NON_PERSISTENT,
            // while an absent or non-String value gives PERSISTENT.
            producer.deliveryMode = when ((producerProps["persistent"] as? String)?.toBoolean() ?: true) {
                true -> DeliveryMode.PERSISTENT
                false -> DeliveryMode.NON_PERSISTENT
            }

            (producerProps["priority"] as? String)?.toIntOrNull()?.let {
                // Values are clamped to the JMS priority range, so "12" becomes 9 and "-3" becomes
                // 0; non-numeric text leaves the provider default in place.
                producer.priority = it.coerceIn(0, 9)
            }

            (producerProps["time.to.live"] as? String)?.toLongOrNull()?.let {
                // The value is passed on as the JMS time-to-live in milliseconds; non-numeric text
                // is ignored.
                producer.timeToLive = it
            }

            val jmsMessage = createJmsMessage(session, message)
            producer.send(jmsMessage)

            consoleLogWithTag(
                "Message published successfully to IBM MQ destination '$destination'",
                executionMode
            )

            producer.close()
        } catch (e: Exception) {
            val originalMessage = "Failed to send message to IBM MQ: ${e.message}"
            consoleLogWithTag(originalMessage, executionMode)
            throw ContractException(withTag(originalMessage, executionMode))
        } finally {
            session.close()
        }
    }

    private fun createDestination(session: Session, destination: String): Destination {
        val producerProps = clientServerConfig.clientProps.producerProps
        val destinationType = producerProps["destination.type"] as? String ?: "queue"

        // Matching ignores case, so "TOPIC" creates a topic, and any unrecognised value is logged
        // and treated as a queue.
        return when (destinationType.lowercase()) {
            "queue" -> session.createQueue(destination)
            "topic" -> session.createTopic(destination)
            else -> {
                debugLogWithTag("Unknown destination type: $destinationType. Defaulting to queue.", executionMode)
                session.createQueue(destination)
            }
        }
    }

    private fun createJmsMessage(session: Session, messageValue: MessageValue): Message {
        val payload = messageValue.payloadBytes()
        // The messageType header picks the JMS body type; a missing header or any value other than
        // "text" gives a bytes message.
        val messageType = messageValue.headerParser["messageType"]?.toString() ?: "bytes"

        val message: Message = when (messageType.lowercase()) {
            "text" -> {
                // Kotlin's String(ByteArray) decodes as UTF-8, matching the UTF-8 encoding used
                // when text bodies are received.
                val textMessage = session.createTextMessage(String(payload))
                textMessage
            }
            "bytes" -> {
                val bytesMessage = session.createBytesMessage()
                bytesMessage.writeBytes(payload)
                bytesMessage
            }
            else -> {
                // Default to bytes message
                val bytesMessage = session.createBytesMessage()
                bytesMessage.writeBytes(payload)
                bytesMessage
            }
        }

        // Set custom headers
        messageValue.headerParser.headerMap().forEach { (key, value) ->
            when (key) {
                "messageType" -> {} // Skip internal header
                "JMSType" -> message.jmsType = value.toString()
                "JMSCorrelationID" -> message.jmsCorrelationID = value.toString()
                else -> {
                    // Set as custom properties
                    when (value) {
                        is String -> message.setStringProperty(key, value)
                        is Int -> message.setIntProperty(key, value)
                        is Long -> message.setLongProperty(key, value)
                        is Double -> message.setDoubleProperty(key, value)
                        is Boolean -> message.setBooleanProperty(key, value)
                        else -> message.setStringProperty(key, value.toString())
                    }
                }
            }
        }
        // Among the headers, messageType only selects the body type and is not sent; JMSType and
        // JMSCorrelationID fill JMS header fields, and other values become typed properties, with
        // any other type, such as a Float, sent as its string form.
        return message
    }

    private fun onJmsMessage(destination: String, handler: (message: MessageValue) -> Unit, jmsMessage: Message) {
        // Logging an ObjectMessage also reads its object, so both run under the filter.
        ObjectMessageFilter.reading { debugLogWithTag("Received IBM MQ JMS message: $jmsMessage") }

        // A decoding failure is logged and rethrown to the provider, so handler runs only for
        // messages that decoded completely.
        val messageValue = try {
            ObjectMessageFilter.reading { jmsMessage.fromJmsMessage(destination) }
        } catch (e: Exception) {
            consoleLogWithTag("Error processing IBM MQ message: ${e.message}", executionMode)
            throw e
        }

        handler(messageValue)
    }

    private fun Message.fromJmsMessage(destination: String): MessageValue {
        // Extract headers
        val headers = mutableMapOf<String, Any>()

        // Custom properties
        try {
            // Each JMS property is copied through getObjectProperty; if any access throws, copying
            // stops and the headers collected so far are kept.
            val propertyNames = this.propertyNames
            while (propertyNames.hasMoreElements()) {
                val propertyName = propertyNames.nextElement() as String
                headers[propertyName] = this.getObjectProperty(propertyName)
            }
        } catch (e: Throwable) {
            // Some property access may fail
        }
        // Extract payload
        val payload: ByteArray = when (this) {
            is TextMessage -> this.text.toByteArray()
            is BytesMessage -> {
                // After readBytes fills the array, reset rewinds the body so that it can be read
                // again.
                val bytes = ByteArray(this.getBodyLength().toInt())
                this.readBytes(bytes)
                this.reset()
                bytes
            }
            is ObjectMessage -> {
                try {
                    // A class rejected by ObjectMessageFilter makes getObject throw, and the catch
                    // below turns that into an empty payload.
                    val obj = this.getObject()

                    if (obj != null) {
                        // A new ObjectMapper is created for each message, and the object is
                        // forwarded as its JSON text in UTF-8 bytes.
                        val objectMapper = ObjectMapper().registerKotlinModule()
                        val jsonString = objectMapper.writeValueAsString(obj)
                        debugLogWithTag("Converted ObjectMessage to JSON: $jsonString", executionMode)
                        jsonString.toByteArray()
                    } else {
                        debugLogWithTag("ObjectMessage contains null object", executionMode)
                        ByteArray(0)
                    }
                } catch (e: Exception) {
                    consoleLogWithTag("Failed to extract object from ObjectMessage: ${e.message}", executionMode)
                    e.printStackTrace()
                    ByteArray(0)
                }
            }
            else -> {
                // Body types other than text, bytes and object arrive with an empty payload,
                // though their properties are still copied.
                debugLogWithTag("Unsupported JMS message type: ${this.javaClass.simpleName}", executionMode)
                ByteArray(0)
            }
        }

        // The value is tagged with the destination name that was subscribed to, not with the
        // message's own JMSDestination.
        return MessageValue.factory.create(
            destination,
            headers,
            BinaryValue(payload)
        )
    }

    companion object {
        /**
         * Every exit path counts the latch down so launch stops waiting early; a countDown on a
         * latch already at zero has no effect. Interrupts, either direct or as the cause of a
         * wrapping exception, are logged at debug level, and other failures are reported on the
         * console.
         */
        private fun runSubscriberThread(
            client: IbmMqClient,
            handler: (message: MessageValue) -> Unit,
            destination: String,
            latch: CountDownLatch,
            mode: ExecutionMode
        ) {
            try {
                client.runSubscriber(destination, handler, latch)
            } catch (e: InterruptedException) {
                debugLogWithTag("The subscriber thread is interrupted. Shutting down the subscriber..", mode)
                latch.countDown()
            } catch (e: Throwable) {
                val shouldFlagInterruption = e.cause is InterruptedException
                if (shouldFlagInterruption) {
                    val reason = e.message
                    debugLogWithTag("The subscriber thread is interrupted. Shutting down the subscriber. Reason/s: $reason", mode)
                    latch.countDown()
                    return
                }

                val message = "Failed to subscribe to the destination '$destination':$newLine${e.message}"
                consoleLogWithTag(message, mode)

                consoleLogWithTag("Ensure that IBM MQ broker is running and accessible.", mode)
                latch.countDown()
                debugLogWithTag("Subscriber thread exiting due to error: ${e.message}", mode)
            }
        }

        /**
         * Used as the subscriber threads' uncaught-exception handler; it logs the thread name and
         * the message.
         */
        private fun logUncaughtException(
            mode: ExecutionMode,
            t: Thread,
            e: Throwable
        ) {
            val message = "Uncaught exception in subscriber thread '${t.name}': ${e.message}"
            consoleLogWithTag(message, mode)
        }
    }
}

/**
 * Lets the object of a received ObjectMessage be read only if made of the JDK's value and
 * collection types (java.lang, java.util, java.math, java.time): a stream naming any other class is
 * rejected before an object of it is built. The JMS provider builds its own ObjectInputStream, so
 * the filter is set JVM-wide once and applies only on a thread inside [reading].
 */
internal object ObjectMessageFilter {
    /**
     * Each "package.*" pattern allows classes directly in that package but not in its subpackages,
     * so java.util.concurrent types fall through to "!*" and are rejected.
     */
    private val allowed = ObjectInputFilter.Config.createFilter("java.lang.*;java.util.*;java.math.*;java.time.*;!*")
    /**
     * An unset value on a thread counts as inactive, so the filter applies only on a thread inside
     * reading.
     */
    private val active = ThreadLocal<Boolean>()

    init {
        // Fails only when a JVM-wide filter was already set (e.g. through jdk.serialFilter),
        // which then stays in force.
        runCatching {
            // Outside reading the JVM-wide filter answers UNDECIDED, so it does not decide other
            // deserialization in the JVM; this runs when the object is first used, on the first
            // call to reading.
            ObjectInputFilter.Config.setSerialFilter { info ->
                if (active.get() == true) allowed.checkInput(info) else ObjectInputFilter.Status.UNDECIDED
            }
        }
    }

    /**
     * The finally removes the flag even when block throws, so the thread is not left filtered.
     * Nested calls share one flag, so an inner call's finally clears it for the rest of the outer
     * block.
     */
    fun <T> reading(block: () -> T): T {
        active.set(true)
        return try {
            block()
        } finally {
            active.remove()
        }
    }
}
