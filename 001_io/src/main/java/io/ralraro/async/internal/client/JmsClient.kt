/*
 * Sends and receives messages over JMS for the async client contract, all through one connection
 * created when the client is built. open takes or generates a message, publishes it through a
 * short-lived session, and reports success or failure with elapsed time as an AsyncResult. launch
 * starts a subscriber thread that opens its own session, attaches a listener, and idles until
 * interrupted; each incoming JMS message is turned into a MessageValue and passed to the handler.
 * The subscriberThreads and sessions lists are shared between subscriber threads and close, so
 * they are guarded by synchronized blocks; close shuts sessions, then threads, then the
 * connection.
 */
package io.ralraro.async.internal.client

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ralraro.async.ExecutionMode
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.constants.newLine
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.debugLogWithTag
import io.ralraro.async.internal.client.admin.JmsAdminClient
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
import jakarta.jms.BytesMessage
import jakarta.jms.Connection
import jakarta.jms.ConnectionFactory
import jakarta.jms.DeliveryMode
import jakarta.jms.Destination
import jakarta.jms.JMSException
import jakarta.jms.Message
import jakarta.jms.MessageListener
import jakarta.jms.ObjectMessage
import jakarta.jms.Session
import jakarta.jms.TextMessage
import org.joda.time.Instant
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

internal class JmsClient(
  endpoint: String,
  private val executionMode: ExecutionMode,
  private val resolver: Resolver,
  private val logTraffic: Boolean = true,
  private val waitConfig: TimeoutConfig,
  override val externalConfig: AsyncExternalConfig,
  override val clientServerConfig: AsyncClientServerConfig,
  override val protocol: AsyncProtocol = AsyncProtocol.JMS_PROTOCOL,
) : AsyncClient {

  /**
   * launch reads timeToWaitForSubscriberToBeReady from this after the readiness latch.
   */
  override val executionContext: TimeoutConfig get() = waitConfig

  private val connectionFactory: ConnectionFactory = JmsAdminClient.createConnectionFactory(endpoint, clientServerConfig, executionMode)
  /**
   * Shared by every send session and every subscriber session; only close closes it.
   */
  private val connection: Connection = JmsAdminClient.createConnection(connectionFactory, clientServerConfig)
  /**
   * Threads are added by launch only after its readiness waits, and are drained by close.
   */
  private val subscriberThreads = mutableListOf<Thread>()
  /**
   * Holds subscriber sessions so close can shut them from another thread; send sessions are not
   * tracked because sendMessage closes its own.
   */
  private val sessions = mutableListOf<Session>()

  init {
    debugLogWithTag("JMS Client initialized with endpoint: $endpoint", executionMode)
  }

  private fun logBrokerName() {
    val metadata = connection.metaData
    // Metadata may be null, in which case the provider is logged as "Unknown".
    val providerName = metadata?.jmsProviderName ?: "Unknown"
    consoleLogWithTag("Using JMS broker at: $providerName", executionMode)
  }

  override fun open(operation: Operation, exchange: OperationExchange, message: MessageValue?): AsyncResult {
    val startTime = Instant.now()
    // With no message given, one is generated from the operation through the resolver.
    val m = message ?: operation.generateMessage(resolver)

    if (logTraffic) consoleLogWithTag("Sending a message to JMS destination '${operation.topic}':\n${m.describe()}", executionMode, EnterpriseConsoleLogKind.AsyncTraffic)

    return try {
      // Called inside the try so a metadata error is reported as a failed result, not thrown.
      logBrokerName()
      sendMessage(operation.topic, m)

      // Duration is in milliseconds, e.g. a start at 1000 ms and an end at 1042 ms gives 42.
      AsyncResult(
        MessageResult.create(
          message = m,
          result = Result.Success(),
          protocol = AsyncProtocol.JMS_PROTOCOL,
          pattern = operation.messagePattern
        ),
        operationExchange = exchange,
        duration = Instant.now().millis - startTime.millis
      )

    } catch (e: Exception) {
      // The failure result carries no message pattern; its text is usually the ContractException
      // message built by sendMessage, with a fallback when the exception has no message.
      AsyncResult(
        MessageResult.create(
          message = m,
          result = Result.Failure(e.message ?: "Some error occurred while sending the message"),
          protocol = AsyncProtocol.JMS_PROTOCOL
        ),
        operationExchange = exchange,
        duration = Instant.now().millis - startTime.millis
      )
    }
  }

  override fun launch(name: String, mode: ExecutionMode, destination: String, handler: (MessageValue) -> Unit): Thread {
    consoleLogWithTag("Subscribing to the JMS destination: '$destination'...", mode)

    // Counted down by runSubscriber once the consumer exists, or by runSubscriberThread on error
    // or interruption, so launch does not wait out the full timeout.
    val latch = CountDownLatch(1)

    val thread = Thread {
      runSubscriberThread(this@JmsClient, destination, handler, latch, mode)
    }.apply { setUncaughtExceptionHandler { t, e -> logUncaughtException(mode, t, e) } }.also {
      it.start()
    }

    // The boolean result is ignored, so after 10 seconds launch continues whether or not the
    // subscriber became ready.
    latch.await(10, TimeUnit.SECONDS)
    Thread.sleep(executionContext.timeToWaitForSubscriberToBeReady)

    synchronized(subscriberThreads) { subscriberThreads.add(thread) }

    return thread
  }

  override fun close() {
    synchronized(subscriberThreads) {
      // The connection below is closed even when no subscriber was ever launched.
      if (subscriberThreads.isNotEmpty()) {
        debugLogWithTag("Shutting down ${subscriberThreads.size} JMS subscriber thread(s)...", executionMode)

        // Sessions are closed before the interrupts; each close is wrapped so one failing session
        // does not stop the rest.
        synchronized(sessions) {
          sessions.forEach { session ->
            runCatching {
              session.close()
            }
          }
          sessions.clear()
        }

        subscriberThreads.forEach { thread ->
          runCatching {
            // Interruption makes the subscriber's sleep loop end, normally by Thread.sleep
            // throwing InterruptedException.
            thread.interrupt()
          }
        }

        subscriberThreads.forEach { thread ->
          runCatching {
            // Each thread gets up to 2000 ms, so shutting down three stuck threads can take about
            // 6 seconds.
            thread.join(2000)
            if (thread.isAlive) {
              debugLogWithTag("Warning: JMS subscriber thread ${thread.name} did not terminate gracefully", executionMode)
            }
          }
        }

        subscriberThreads.clear()
        debugLogWithTag("JMS subscriber threads shutdown complete", executionMode)
      }

      // Only JMSException is caught here; other exceptions from close propagate to the caller.
      try {
        connection.close()
        debugLogWithTag("JMS connection closed", executionMode)
      } catch (e: JMSException) {
        debugLogWithTag("Error closing JMS connection: ${e.message}", executionMode)
      }
    }
  }

  private fun sendMessage(destination: String, message: MessageValue) {
    // A new non-transacted, auto-acknowledge session per send, closed in finally whatever happens.
    val session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)

    try {
      val jmsDestination = createDestination(session, destination)
      val producer = session.createProducer(jmsDestination)

      // Only String values are read; a missing or non-String value means persistent, and any
      // string other than a case-insensitive "true" means non-persistent.
      val persistent = (clientServerConfig.clientProps.producerProps["persistent"] as? String)?.toBoolean() ?: true
      producer.deliveryMode = if (persistent) DeliveryMode.PERSISTENT else DeliveryMode.NON_PERSISTENT

      (clientServerConfig.clientProps.producerProps["priority"] as? String)?.toIntOrNull()?.let {
        // Clamped to the JMS priority range, e.g. "12" becomes 9 and "-3" becomes 0; non-numeric
        // text leaves the producer default.
        producer.priority = it.coerceIn(0, 9)
      }

      (clientServerConfig.clientProps.producerProps["time.to.live"] as? String)?.toLongOrNull()?.let {
        // Time to live in milliseconds, taken as given when it parses as a Long.
        producer.timeToLive = it
      }

      val jmsMessage = createMessage(session, message)
      producer.send(jmsMessage)

      consoleLogWithTag("Message published successfully to JMS destination '$destination'", executionMode)

      producer.close()

    } catch (e: Exception) {
      val error = "Failed to send message to JMS: ${e.message}"
      consoleLogWithTag(error, executionMode)
      // Every failure is logged and rethrown as ContractException, which open turns into a failure
      // result.
      throw ContractException(error.withTag(executionMode))
    } finally {
      session.close()
    }
  }

  private fun createDestination(session: Session, destination: String): Destination {
    // Matched case-insensitively; an unknown value is logged and treated as a queue.
    val destinationType = (clientServerConfig.clientProps.producerProps["destination.type"] as? String) ?: "queue"

    return when (destinationType.lowercase()) {
      "queue" -> session.createQueue(destination)
      "topic" -> session.createTopic(destination)
      else -> {
        debugLogWithTag("Unknown destination type: $destinationType. Defaulting to queue.", executionMode)
        session.createQueue(destination)
      }
    }
  }

  private fun createMessage(session: Session, message: MessageValue): Message {
    val payload = message.payloadBytes()
    // Only "text" (any case) yields a TextMessage, decoded with the platform default charset;
    // every other value yields a BytesMessage.
    val messageType = message.headerParser["messageType"]?.toString() ?: "bytes"

    val jmsMessage: Message = when (messageType.lowercase()) {
      "text" -> session.createTextMessage(String(payload))
      "bytes" -> {
        val bytesMessage = session.createBytesMessage()
        bytesMessage.writeBytes(payload)
        bytesMessage
      }
      else -> {
        val bytesMessage = session.createBytesMessage()
        bytesMessage.writeBytes(payload)
        bytesMessage
      }
    }

    // messageType only picks the body kind and is not copied; JMSType and JMSCorrelationID go to
    // the standard header fields; every other header becomes a typed property, e.g. an Int 5 via
    // setIntProperty and a List via its toString.
    message.headerParser.headers().forEach { (key, value) ->
      when (key) {
        "messageType" -> {}
        "JMSType" -> jmsMessage.jmsType = value.toString()
        "JMSCorrelationID" -> jmsMessage.jmsCorrelationID = value.toString()
        else -> {
          when (value) {
            is String -> jmsMessage.setStringProperty(key, value)
            is Int -> jmsMessage.setIntProperty(key, value)
            is Long -> jmsMessage.setLongProperty(key, value)
            is Double -> jmsMessage.setDoubleProperty(key, value)
            is Boolean -> jmsMessage.setBooleanProperty(key, value)
            else -> jmsMessage.setStringProperty(key, value.toString())
          }
        }
      }
    }

    return jmsMessage
  }

  private fun runSubscriber(destination: String, handler: (MessageValue) -> Unit, latch: CountDownLatch) {
    // Registered in sessions before any other work so close can reach it even while setup is still
    // running.
    val session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)
    synchronized(sessions) {
      sessions.add(session)
    }

    val consumerProps = clientServerConfig.clientProps.consumerProps
    // Consumer settings come from consumerProps, separate from the producer's; unknown types
    // silently become queues here, without the log that createDestination writes.
    val destinationType = consumerProps["destination.type"] as? String ?: "queue"
    val messageSelector = consumerProps["message.selector"] as? String

    try {
      val jmsDestination = when (destinationType.lowercase()) {
        "queue" -> session.createQueue(destination)
        "topic" -> session.createTopic(destination)
        else -> session.createQueue(destination)
      }

      val consumer = if (messageSelector != null) {
        session.createConsumer(jmsDestination, messageSelector)
      } else {
        session.createConsumer(jmsDestination)
      }

      logBrokerName()
      // Released once the consumer exists, before the listener is attached.
      latch.countDown()

      consoleLogWithTag("Subscriber started listening to '$destination'", executionMode)

      // Messages are delivered on the provider's listener thread, not on this one, which only
      // idles below.
      consumer.messageListener = MessageListener { message -> onMessage(this, destination, handler, message) }

      // Keep the subscriber alive until the thread is interrupted
      while (!Thread.currentThread().isInterrupted) Thread.sleep(100)

      // Reached only when the loop ends without sleep throwing, i.e. the interrupt lands between
      // sleeps.
      consumer.close()

    } catch (e: Exception) {
      consoleLogWithTag("Error in JMS subscriber: ${e.message}", executionMode)
      // Rethrown so runSubscriberThread decides between a quiet shutdown and an error report.
      throw e
    } finally {
      session.close()
    }
  }

  companion object {
    /**
     * Runs on the subscriber thread; an InterruptedException, whether thrown directly or as a
     * cause, ends it quietly, while any other Throwable is logged with a broker hint. Each catch
     * branch counts the latch down, so a failed subscribe releases launch at once.
     */
    private fun runSubscriberThread(
      client: JmsClient, destination: String, handler: (MessageValue) -> Unit, latch: CountDownLatch, mode: ExecutionMode
    ) {
      try {
        client.runSubscriber(destination, handler, latch)
      } catch (e: InterruptedException) {
        debugLogWithTag("The subscriber thread is interrupted. Shutting down the subscriber..", mode)
        latch.countDown()
        return
      } catch (e: Throwable) {
        if (e.cause is InterruptedException) {
          debugLogWithTag("The subscriber thread is interrupted. Shutting down the subscriber. Reason/s: ${e.message}", mode)
          latch.countDown()
          return
        }

        consoleLogWithTag("Failed to subscribe to the destination '$destination':$newLine${e.message}", mode)
        consoleLogWithTag("Ensure that JMS broker is running and accessible.", mode)
        latch.countDown()
        debugLogWithTag("Subscriber thread exiting due to error: ${e.message}", mode)
      }
    }

    private fun logUncaughtException(mode: ExecutionMode, thread: Thread, e: Throwable) {
      consoleLogWithTag("Uncaught exception in subscriber thread '${thread.name}': ${e.message}", mode)
    }

    private fun onMessage(client: JmsClient, destination: String, handler: (MessageValue) -> Unit, message: Message) {
      // Logging an ObjectMessage also reads its object, so both run under the filter.
      ObjectMessageFilter.reading { debugLogWithTag("Received JMS message: $message") }

      val messageValue = try {
        ObjectMessageFilter.reading { client.fromJmsMessage(message, destination) }
      } catch (e: Exception) {
        consoleLogWithTag("Error processing JMS message: ${e.message}", client.executionMode)
        // Rethrown on the listener thread, so the handler is not called for this message.
        throw e
      }

      handler(messageValue)
    }
  }

  private fun fromJmsMessage(message: Message, destination: String): MessageValue {
    val headers = mutableMapOf<String, Any>()

    // Property read errors are swallowed, leaving the headers collected so far, rather than
    // rejecting the message.
    runCatching {
      message.propertyNames.asSequence().forEach { key ->
        val name = key as String
        headers[name] = message.getObjectProperty(name)
      }
    }

    val payload = when (message) {
      is TextMessage -> message.text.toByteArray()
      is BytesMessage -> {
        // bodyLength is a Long cut to Int; reset rewinds the body so it can be read again later.
        val bytes = ByteArray(message.bodyLength.toInt())
        message.readBytes(bytes)
        message.reset()
        bytes
      }
      is ObjectMessage -> {
        try {
          val obj = message.`object`
          if (obj != null) {
            // A new mapper is built per message; any read or serialization error falls through to
            // an empty payload.
            val json = ObjectMapper().registerKotlinModule().writeValueAsString(obj)
            debugLogWithTag("Converted ObjectMessage to JSON: $json", executionMode)
            json.toByteArray()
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
        // Other kinds, such as MapMessage or StreamMessage, produce an empty payload.
        debugLogWithTag("Unsupported JMS message type: ${message::class.java.simpleName}", executionMode)
        ByteArray(0)
      }
    }

    // The topic is the subscribed destination name, not the message's JMSDestination.
    return MessageValue.factory.create(topic = destination, headers = headers, payload = BinaryValue(payload))
  }
}
