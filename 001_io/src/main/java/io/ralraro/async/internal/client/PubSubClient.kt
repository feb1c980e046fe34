/*
 * Publishes messages to Google Cloud Pub/Sub and subscribes to its topics, against an emulator
 * when a non-blank address is given and against the cloud with credentials from
 * GooglePubSubAdminClient otherwise. open publishes one message through a per-topic cached
 * Publisher and wraps the outcome and elapsed time in an AsyncResult. launch starts a thread that
 * creates a new subscription, runs a Subscriber on it and passes each message to the handler,
 * acking on success and nacking on an exception. Threads, subscribers, publishers and emulator
 * channels are kept in lists, each guarded by its own monitor, and close takes them down in that
 * order.
 */
package io.ralraro.async.internal.client

import com.google.api.gax.core.NoCredentialsProvider
import com.google.api.gax.grpc.GrpcTransportChannel
import com.google.api.gax.rpc.FixedTransportChannelProvider
import com.google.cloud.pubsub.v1.AckReplyConsumer
import com.google.cloud.pubsub.v1.MessageReceiver
import com.google.cloud.pubsub.v1.Publisher
import com.google.cloud.pubsub.v1.Subscriber
import com.google.cloud.pubsub.v1.SubscriptionAdminClient
import com.google.cloud.pubsub.v1.SubscriptionAdminSettings
import com.google.protobuf.ByteString
import com.google.pubsub.v1.ProjectSubscriptionName
import com.google.pubsub.v1.PubsubMessage
import com.google.pubsub.v1.PushConfig
import com.google.pubsub.v1.Subscription
import com.google.pubsub.v1.TopicName
import io.grpc.ManagedChannel
import io.grpc.ManagedChannelBuilder
import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.debugLogWithTag
import io.ralraro.async.withTag
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.constants.newLine
import io.ralraro.async.internal.client.admin.GooglePubSubAdminClient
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
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * AsyncClient for the GOOGLE_PUBSUB_PROTOCOL; `mode` and `logTraffic` decide where and whether
 * traffic is logged.
 */
class PubSubClient(
    emulatorAddress: String,
    private val mode: ExecutionMode,
    private val resolver: Resolver,
    private val logTraffic: Boolean = true,
    private val settings: TimeoutConfig,
    override val externalConfig: AsyncExternalConfig,
    private val serverConfig: AsyncClientServerConfig,
    override val protocol: AsyncProtocol = AsyncProtocol.GOOGLE_PUBSUB_PROTOCOL
) : AsyncClient {
    override val executionContext: TimeoutConfig
        get() = settings

    override val clientServerConfig: AsyncClientServerConfig
        get() = serverConfig

    /**
     * Uses the admin property "project.id" only when it is a String; a missing or non-String value
     * falls back to the fixed default.
     */
    private val projectId: String =
        (serverConfig.adminProps["project.id"] as? String) ?: "test-project"

    // Keep track of resources to close during close()
    private val publishers = mutableMapOf<String, Publisher>()
    /**
     * Threads returned by launch; close interrupts, joins and clears them.
     */
    private val subscriberThreads = mutableListOf<Thread>()
    private val subscribers = mutableListOf<Subscriber>()
    /**
     * Emulator channels opened for publishers and subscribers, shut down last in close; the admin
     * channel from ensureSubscription is not tracked here because that method shuts it down
     * itself.
     */
    private val channels = mutableListOf<ManagedChannel>()

    /**
     * A blank or whitespace-only address becomes null, which sends every builder down the
     * cloud-credentials branch instead of the plaintext emulator channel.
     */
    private val emulatorHost: String? = emulatorAddress.takeIf { it.isNotBlank() }

    init {
        debugLogWithTag("Google Pub/Sub Client initialized with project: $projectId", mode)
    }

    private fun logTopicUsage(topic: String) {
        val endpoint = emulatorHost ?: "Google Cloud"
        consoleLogWithTag("Using Pub/Sub topic: $topic at $endpoint", mode)
    }

    override fun open(operation: Operation, exchange: OperationExchange, message: MessageValue?): AsyncResult {
        val start = Instant.now()
        // With no message supplied, one is generated from the operation through the resolver.
        val messageToSend = message ?: operation.generateMessage(resolver)

        if (logTraffic) consoleLogWithTag(
            "Publishing a message to Pub/Sub topic '${operation.topic}':\n" + messageToSend.describe(),
            mode,
            EnterpriseConsoleLogKind.AsyncTraffic
        )

        // publishMessage reports any failure as a ContractException, which is caught below, so a
        // publish error becomes a Failure result rather than propagating out of open.
        return try {
            logTopicUsage(operation.topic)
            publishMessage(operation.topic, messageToSend)

            // The duration is measured from before the traffic log, so it includes logging and any
            // first-time publisher creation; for example, start at 1000 ms and return at 1250 ms
            // gives 250.
            AsyncResult(
                MessageResult.create(
                    messageToSend,
                    Result.Success(),
                    AsyncProtocol.GOOGLE_PUBSUB_PROTOCOL,
                    operation.messagePattern
                ),
                null,
                null,
                null,
                exchange,
                Instant.now().millis - start.millis,
                null,
                null
            )
        } catch (e: Exception) {
            // Falls back to a fixed text when the exception carries no message, so the Failure
            // result always has a reason.
            val failureReason = e.message ?: "Some error occurred while publishing the message"
            AsyncResult(
                MessageResult.create(
                    messageToSend,
                    Result.Failure(failureReason),
                    AsyncProtocol.GOOGLE_PUBSUB_PROTOCOL
                ),
                null,
                null,
                null,
                exchange,
                Instant.now().millis - start.millis,
                null,
                null
            )
        }
    }

    override fun launch(
        name: String,
        mode: ExecutionMode,
        topic: String,
        handler: (MessageValue) -> Unit
    ): Thread {
        consoleLogWithTag("Subscribing to Pub/Sub topic: '$topic'...", mode)

        // The latch is released either by runSubscriber once the subscriber is registered or by
        // subscriberThreadBody on every error path, so launch normally waits only as long as setup
        // takes.
        val subscriberReadyLatch = CountDownLatch(1)

        val subscriberThread = Thread {
            subscriberThreadBody(topic, handler, subscriberReadyLatch, mode)
        }
        subscriberThread.uncaughtExceptionHandler =
            Thread.UncaughtExceptionHandler { thread: Thread, e: Throwable -> logUncaughtException(mode, thread, e) }
        subscriberThread.start()

        // The boolean result is not checked: after 10 seconds launch returns the thread whether or
        // not the subscriber became ready.
        subscriberReadyLatch.await(10, TimeUnit.SECONDS)

        synchronized(subscriberThreads) { subscriberThreads.add(subscriberThread) }
        return subscriberThread
    }

    override fun close() {
        // Locks are taken in a fixed order: subscriberThreads, then subscribers, then publishers,
        // then channels.
        synchronized(subscriberThreads) {
            debugLogWithTag("Shutting down ${subscriberThreads.size} PubSub subscriber thread(s)...", mode)
            // Interrupting first makes a thread still blocked inside subscription setup stop there
            // instead of going on to start a subscriber.
            subscriberThreads.forEach { thread ->
                runCatching { thread.interrupt() }
            }
            synchronized(subscribers) {
                // stopAsync releases the awaitTerminated call in runSubscriber, so the threads can
                // finish before the join below.
                subscribers.forEach { subscriber -> runCatching { subscriber.stopAsync() } }
            }

            subscriberThreads.forEach { thread ->
                runCatching {
                    // Each join waits at most 2 seconds; a thread still running afterwards is only
                    // logged and is dropped from the list anyway.
                    thread.join(2000)
                    if (thread.isAlive) {
                        debugLogWithTag("Warning: PubSub subscriber thread ${thread.name} did not terminate gracefully", mode)
                    }
                }
            }

            subscriberThreads.clear()

            // Shutdown all subscribers we've tracked
            synchronized(subscribers) {
                debugLogWithTag("Shutting down ${subscribers.size} PubSub subscriber(s)...", mode)
                subscribers.forEach { subscriber ->
                    try {
                        // stopAsync is called again so this also works for subscribers added after
                        // the first pass; awaitTerminated then waits up to 5 seconds, and any
                        // error is logged and skipped.
                        subscriber.stopAsync().awaitTerminated(5, TimeUnit.SECONDS)
                    } catch (e: Exception) {
                        debugLogWithTag("Error stopping subscriber: ${e.message}", mode)
                    }
                }
                subscribers.clear()
                debugLogWithTag("PubSub subscribers shutdown complete", mode)
            }

            synchronized(publishers) {
                publishers.values.forEach { publisher ->
                    try {
                        // shutdown lets pending publishes finish, and awaitTermination waits up to
                        // 5 seconds for that before the publisher is dropped.
                        publisher.shutdown()
                        publisher.awaitTermination(5, TimeUnit.SECONDS)
                    } catch (e: Exception) {
                        debugLogWithTag("Error shutting down publisher: ${e.message}", mode)
                    }
                }
                publishers.clear()
            }

            synchronized(channels) {
                // Channels are shut down only after the publishers and subscribers that use them
                // have stopped.
                channels.forEach { channel -> runCatching { channel.shutdown() } }
                channels.clear()
            }
        }
    }

    /**
     * Runs on the thread started by launch and blocks until the subscriber terminates.
     */
    private fun runSubscriber(topic: String, handler: (MessageValue) -> Unit, subscriberReadyLatch: CountDownLatch) {
        val topicName = TopicName.of(projectId, topic)
        logTopicUsage(topic)
        // The timestamp makes each call use a new subscription; for example, topic "orders" gives
        // "ralraro-<mode name>-orders-<millis>". Pub/Sub delivers only messages published after a
        // subscription is created.
        val subscriptionId = "ralraro-${mode.name}-${topic}-${System.currentTimeMillis()}"
        val subscriptionName = ProjectSubscriptionName.of(projectId, subscriptionId)

        // Ensure subscription exists
        ensureSubscription(subscriptionName, topicName)

        // The subscriber calls this receiver for each pulled message, on its own threads rather
        // than this one.
        val receiver = MessageReceiver { message, consumer ->
            processMessage(topic, handler, message, consumer)
        }

        // Build and start the subscriber
        val subscriber = Subscriber.newBuilder(subscriptionName, receiver).also { builder ->
            if (emulatorHost != null) {
                // Registered in `channels` at once, so close shuts it down even if building or
                // starting the subscriber fails.
                val channel = ManagedChannelBuilder.forTarget(emulatorHost).usePlaintext().build()
                synchronized(channels) { channels.add(channel) }
                val channelProvider = FixedTransportChannelProvider.create(GrpcTransportChannel.create(channel))
                builder.setChannelProvider(channelProvider)
                builder.setCredentialsProvider(NoCredentialsProvider.create())
            } else {
                builder.setCredentialsProvider(GooglePubSubAdminClient.getCredentialsProvider())
            }
        }.build()

        // The subscriber is recorded before the latch is released, so once launch returns close
        // can reach it and stop it.
        synchronized(subscribers) { subscribers.add(subscriber) }
        subscriberReadyLatch.countDown()
        consoleLogWithTag("Subscriber started listening to Pub/Sub topic '$topic' via subscription '$subscriptionId'", mode)
        // startAsync returns at once; awaitTerminated then holds this thread until close calls
        // stopAsync, and a failed subscriber makes it throw into subscriberThreadBody.
        subscriber.startAsync()
        subscriber.awaitTerminated()
        consoleLogWithTag("Stopped listening to Pub/Sub topic: $topic", mode)
    }

    /**
     * Attempts to create the subscription with a 10-second ack deadline and the default (pull)
     * push config.
     */
    private fun ensureSubscription(subscriptionName: ProjectSubscriptionName, topicName: TopicName) {
        var adminChannel: ManagedChannel? = null
        val subscriptionAdminSettings =
            SubscriptionAdminSettings.newBuilder().also { builder ->
                if (emulatorHost != null) {
                    val channel = ManagedChannelBuilder.forTarget(emulatorHost).usePlaintext().build()
                    val channelProvider = FixedTransportChannelProvider.create(GrpcTransportChannel.create(channel))
                    adminChannel = channel
                    builder.setTransportChannelProvider(channelProvider)
                    builder.setCredentialsProvider(NoCredentialsProvider.create())
                } else {
                    builder.setCredentialsProvider(GooglePubSubAdminClient.getCredentialsProvider())
                }
            }.build()

        // `use` closes the admin client even when creation throws.
        SubscriptionAdminClient.create(subscriptionAdminSettings).use { subscriptionAdminClient ->
            try {
                val subscription = Subscription.newBuilder().setName(subscriptionName.toString())
                    .setTopic(topicName.toString()).setPushConfig(PushConfig.getDefaultInstance())
                    .setAckDeadlineSeconds(10).build()
                subscriptionAdminClient.createSubscription(subscription)
                debugLogWithTag("Created subscription: ${subscriptionName.subscription}", mode)
            } catch (e: Exception) {
                // Any creation error, such as an existing subscription, is logged at debug level
                // only, and the caller goes on to subscribe anyway.
                debugLogWithTag("Subscription creation info: ${e.message}", mode)
            }
        }
        // The emulator admin channel is shut down only after the admin client is closed; in cloud
        // mode it stays null.
        adminChannel?.shutdown()
    }

    private fun publishMessage(topic: String, message: MessageValue) {
        val publisher = getPublisher(topic)
        try {
            // Create message
            val payload = ByteString.copyFrom(message.payloadBytes())
            // Header entries, when present, become Pub/Sub message attributes; the payload bytes
            // become the message data.
            val pubsubMessage =
                PubsubMessage.newBuilder().setData(payload).also { builder ->
                    if (message.headerParser.hasHeaders()) message.headerParser.headers()
                        .forEach { (key, value) -> builder.putAttributes(key, value) }
                }.build()

            val future = publisher.publish(pubsubMessage)
            // get blocks until the server returns a message id or the publish fails; the failure
            // is rethrown below as a ContractException.
            val messageId = future.get()

            consoleLogWithTag("Message published successfully to Pub/Sub topic. MessageId: $messageId", mode)
        } catch (e: Exception) {
            val errorMsg = "Failed to publish message to Pub/Sub topic: ${e.message}"
            consoleLogWithTag(errorMsg, mode)
            throw ContractException(withTag(errorMsg, mode))
        }
    }

    private fun getPublisher(topic: String): Publisher {
        // Holding the lock makes concurrent calls for the same topic build only one Publisher;
        // createPublisher then takes `channels` inside it, the same publishers-then-channels order
        // close uses.
        return synchronized(publishers) {
            publishers.getOrPut(topic) {
                createPublisher(topic)
            }
        }
    }

    private fun createPublisher(topic: String): Publisher {
        val topicName = TopicName.of(projectId, topic)
        val publisherBuilder = Publisher.newBuilder(topicName)
        if (emulatorHost != null) {
            // A new plaintext channel per topic, tracked so close shuts it down after the
            // publisher.
            val channel = ManagedChannelBuilder.forTarget(emulatorHost).usePlaintext().build()
            val channelProvider = FixedTransportChannelProvider.create(GrpcTransportChannel.create(channel))
            synchronized(channels) { channels.add(channel) }
            publisherBuilder.setChannelProvider(channelProvider)
            publisherBuilder.setCredentialsProvider(NoCredentialsProvider.create())
        } else {
            publisherBuilder.setCredentialsProvider(GooglePubSubAdminClient.getCredentialsProvider())
        }
        return publisherBuilder.build()
    }

    private fun subscriberThreadBody(
        topic: String,
        handler: (MessageValue) -> Unit,
        subscriberReadyLatch: CountDownLatch,
        mode: ExecutionMode
    ) {
        // Every exit path below counts the latch down, so launch is never held waiting on a failed
        // setup.
        try {
            runSubscriber(topic, handler, subscriberReadyLatch)
        } catch (_: InterruptedException) {
            debugLogWithTag("The subscriber thread is interrupted. Shutting down the subscriber..", mode)
            subscriberReadyLatch.countDown()
        } catch (e: Throwable) {
            // An interrupt wrapped as the cause of another exception is treated like a direct one
            // and is not reported as a subscribe failure.
            if (e.cause is InterruptedException) {
                debugLogWithTag("The subscriber thread is interrupted. Shutting down the subscriber. Reason/s: ${e.message}", mode)
                subscriberReadyLatch.countDown()
                return
            }

            val errorMsg = "Failed to subscribe to Pub/Sub topic '$topic':${newLine}${e.message}"
            consoleLogWithTag(errorMsg, mode)
            consoleLogWithTag("Ensure that Google Pub/Sub is accessible at the specified endpoint.", mode)
            subscriberReadyLatch.countDown()
            debugLogWithTag("Subscriber thread exiting due to error: ${e.message}", mode)
        }
    }

    /**
     * Installed on each subscriber thread in launch; it only logs the thread name and the error
     * message.
     */
    private fun logUncaughtException(mode: ExecutionMode, thread: Thread, error: Throwable) {
        consoleLogWithTag(
            "Uncaught exception in subscriber thread '${thread.name}': ${error.message}",
            mode
        )
    }

    private fun processMessage(
        topic: String, handler: (MessageValue) -> Unit, message: PubsubMessage, consumer: AckReplyConsumer
    ) {
        try {
            // Attributes are copied into a plain Map and become the headers of the MessageValue;
            // the data bytes become a BinaryValue payload.
            val attributesMap: Map<String, String> = message.attributesMap.toMap()
            val bytes = message.data.toByteArray()
            val messageValue = MessageValue.create(
                topic = topic,
                headers = attributesMap,
                payload = BinaryValue(bytes)
            )

            handler(messageValue)
            // The ack is sent only after the handler returns normally, so a message is confirmed
            // only once it has been handled.
            consumer.ack()
        } catch (e: Exception) {
            consoleLogWithTag("Error processing Pub/Sub message: ${e.message}", mode)
            // Any exception from conversion or the handler nacks the message, which asks Pub/Sub
            // to redeliver it.
            consumer.nack()
        }
    }
}
