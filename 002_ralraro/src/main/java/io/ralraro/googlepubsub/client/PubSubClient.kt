/*
 * Wraps the Google Cloud Pub/Sub client library to create and delete topics and subscriptions,
 * publish messages and subscribe to topics. When read("PUB_SUB_EMULATOR_HOST") returns a host, one
 * plaintext gRPC channel is built for that host. Every publisher, subscriber and admin client made
 * here then uses that channel without credentials, and otherwise uses the library defaults.
 * Subscription ids come from topic names with a fixed prefix, so subscribe attaches to the
 * subscriptions that createSubscriptions makes. Subscribers started on a background thread go into
 * a shared list, which shutdownSubscriber stops and clears; stopEmulatorChannel then shuts the
 * shared channel.
 */
package io.ralraro.googlepubsub.client

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.google.api.gax.core.NoCredentialsProvider
import com.google.api.gax.grpc.GrpcTransportChannel
import com.google.api.gax.rpc.FixedTransportChannelProvider
import com.google.cloud.pubsub.v1.AckReplyConsumer
import com.google.cloud.pubsub.v1.MessageReceiver
import com.google.cloud.pubsub.v1.Publisher
import com.google.cloud.pubsub.v1.Subscriber
import com.google.cloud.pubsub.v1.SubscriptionAdminClient
import com.google.cloud.pubsub.v1.SubscriptionAdminSettings
import com.google.cloud.pubsub.v1.TopicAdminClient
import com.google.cloud.pubsub.v1.TopicAdminSettings
import com.google.protobuf.ByteString
import com.google.pubsub.v1.ProjectName
import com.google.pubsub.v1.ProjectSubscriptionName
import com.google.pubsub.v1.ProjectTopicName
import com.google.pubsub.v1.PubsubMessage
import com.google.pubsub.v1.Subscription
import com.google.pubsub.v1.TopicName
import io.grpc.ManagedChannel
import io.grpc.ManagedChannelBuilder
import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.constants.read
import io.ralraro.async.core.correlation.MessageEntry
import io.ralraro.async.core.engine.correlation.PatternUtils
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

class PubSubClient(private val projectId: String, private val executionMode: ExecutionMode) {
    /**
     * When this is null, emulatorChannel is null too and every factory below uses the library's
     * default endpoint and credentials.
     */
    private val emulatorHost: String? = read("PUB_SUB_EMULATOR_HOST")
    /**
     * Built once per PubSubClient and shared by every client created here; only
     * stopEmulatorChannel shuts it down.
     */
    private val emulatorChannel: ManagedChannel? =
        emulatorHost?.let { ManagedChannelBuilder.forTarget(it).usePlaintext().build() }
    private val objectMapper = ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT)
    /**
     * Holds only the thread from the latest subscribe call.
     */
    private var subscriberThread: Thread? = null
    /**
     * Filled from the subscriber thread while shutdownSubscriber may iterate it from another
     * thread, so it uses a copy-on-write list.
     */
    private val subscribers = CopyOnWriteArrayList<Subscriber>()

    fun createTopic(topicId: String) {
        // Any failure is logged and swallowed, an already existing topic included, so callers
        // never see an exception from here.
        try {
            // use closes the admin client after the call, even when the call fails.
            createTopicAdminClient().use { client ->
                val topicName = TopicName.of(projectId, topicId)
                client.createTopic(topicName)
            }
        } catch (t: Throwable) {
            consoleLogWithTag("Error while creating topic: ${t.message}", executionMode)
        }
    }

    fun createSubscriptions(topics: List<String>) {
        for (topic in topics) {
            // The subscription id comes from the topic name. For example, topic "orders" gives
            // "projects/<projectId>/subscriptions/ralraro-google-pub-sub-subscription-orders".
            // subscribeTopics builds the same name, so the two must stay in step.
            val subscriptionName =
                ProjectSubscriptionName.format(
                    projectId,
                    "ralraro-google-pub-sub-subscription-$topic",
                )
            // The full topic path, "projects/<projectId>/topics/orders" for topic "orders", is the
            // form Subscription.setTopic expects.
            val topicName =
                ProjectTopicName.format(
                    projectId,
                    topic,
                )
            consoleLogWithTag("Creating subscription $subscriptionName for topic $topicName", executionMode)
            // Checks the subscription exists first, so running this again for the same topics
            // creates nothing new.
            ensureSubscription(topicName, subscriptionName)
        }
    }

    fun publish(
        topic: String,
        message: MessageEntry,
    ) {
        // Stays null if building the publisher fails, so the finally block only shuts down a
        // publisher that was created.
        var publisher: Publisher? = null
        try {
            val topicName = TopicName.of(projectId, topic)
            // Each call builds and tears down its own publisher, so no publisher lives between
            // messages.
            publisher = createPublisher(topicName)
            val data = ByteString.copyFromUtf8(message.payloadAsString())
            val pubsubMessage =
                PubsubMessage
                    .newBuilder()
                    .setData(data)
                    .putAllAttributes(message.headersAsStringMap())
                    .build()
            val messageIdFuture = publisher.publish(pubsubMessage)
            // get blocks until the server returns the message id. A failure surfaces as an
            // exception that reaches the caller once the finally block has run.
            val messageId = messageIdFuture.get()
            consoleLogWithTag(
                "Ralraro has published a message with ID: $messageId on topic: $topic: ${message.toDisplayString(patternUtils = PatternUtils(payloadLabel = "Data", headersLabel = "Attributes"))}",
                executionMode,
            )
        } finally {
            if (publisher != null) {
                publisher.shutdown()
                // Waits up to one minute for the publisher to finish pending work before the call
                // returns.
                publisher.awaitTermination(1, TimeUnit.MINUTES)
            }
        }
    }

    fun subscribe(
        topics: List<String>,
        onMessageReception: (payload: String, attributes: Map<String, String>) -> Unit,
    ): Thread {
        // The thread only starts one subscriber per topic and then ends. The Subscriber objects
        // are kept so shutdownSubscriber can stop them.
        val thread = Thread { subscribeTopics(topics, this, onMessageReception) }
        thread.start()
        // A second subscribe overwrites this reference, but its subscribers still go into the
        // shared list.
        subscriberThread = thread
        return thread
    }

    fun shutdownSubscriber() {
        // The interrupt only affects a thread still starting subscribers. Subscribers that already
        // started are stopped through the list below, and stopAsync does not wait for them to
        // finish.
        subscriberThread?.interrupt()
        subscribers.forEach { it.stopAsync() }
        // Clearing the list lets a later subscribe start from an empty list.
        subscribers.clear()
    }

    fun deleteTopic(topicId: String) {
        try {
            // As in createTopic, every failure, a missing topic included, is only logged.
            createTopicAdminClient().use { client ->
                val topicName = TopicName.format(projectId, topicId)
                consoleLogWithTag("Deleting topic: $topicName", executionMode)
                client.deleteTopic(topicName)
            }
        } catch (e: Throwable) {
            consoleLogWithTag("Error deleting topic: ${e.message}", executionMode)
        }
    }

    fun deleteSubscription(subscriptionId: String) {
        // Here only Exception is caught, inside use, so the admin client is closed either way.
        createSubscriptionAdminClient().use { client ->
            try {
                val subscriptionName = ProjectSubscriptionName.format(projectId, subscriptionId)
                client.deleteSubscription(subscriptionName)
                consoleLogWithTag("Subscription $subscriptionId deleted.", executionMode)
            } catch (e: Exception) {
                consoleLogWithTag("Error deleting subscription: ${e.message}", executionMode)
            }
        }
    }

    fun stopEmulatorChannel() {
        // gRPC rejects new calls after shutdown, so later publishes, subscriptions or admin calls
        // through the emulator channel fail.
        emulatorChannel?.shutdown()
    }

    private fun startSubscriber(
        subscriptionId: String,
        onMessageReception: (payload: String, attributes: Map<String, String>) -> Unit,
    ): Subscriber {
        val subscriber =
            createSubscriber(subscriptionId) { message, consumer ->
                consoleLogWithTag(
                    "Subscriber received a message: ${message.data.toStringUtf8()}, ${message.attributesMap}",
                    executionMode,
                )
                // The message is acked before the callback runs, so it is not redelivered even if
                // onMessageReception throws.
                consumer.ack()
                onMessageReception(message.data.toStringUtf8(), message.attributesMap)
            }

        try {
            // awaitRunning blocks until the subscriber runs or fails. On failure, such as a
            // missing subscription, it is logged and stopped, but it is still returned and added
            // to subscribers.
            subscriber.startAsync().awaitRunning()
            consoleLogWithTag("Listening for messages on subscription: $subscriptionId", executionMode)
        } catch (t: Throwable) {
            consoleLogWithTag("Exception for $subscriptionId: ${t.message}", executionMode)
            subscriber.stopAsync()
        }

        return subscriber
    }

    private fun createSubscriber(
        subscriptionId: String,
        onMessage: (message: PubsubMessage, consumer: AckReplyConsumer) -> Unit,
    ): Subscriber {
        // With an emulator channel the subscriber uses that fixed channel and no credentials;
        // otherwise it uses the builder's defaults.
        return emulatorChannel?.let {
            val channelProvider =
                FixedTransportChannelProvider.create(GrpcTransportChannel.create(it))
            val credentialsProvider = NoCredentialsProvider.create()
            Subscriber
                .newBuilder(subscriptionId, MessageReceiver { message, consumer ->
                    onMessage(message, consumer)
                }).setChannelProvider(channelProvider)
                .setCredentialsProvider(credentialsProvider)
                .build()
        } ?: Subscriber.newBuilder(subscriptionId, MessageReceiver { message, consumer -> onMessage(message, consumer) }).build()
    }

    private fun createTopicAdminClient(): TopicAdminClient {
        // Same emulator or default choice as createSubscriber, for topic admin calls.
        return emulatorChannel?.let {
            val channelProvider =
                FixedTransportChannelProvider.create(GrpcTransportChannel.create(it))
            val credentialsProvider = NoCredentialsProvider.create()
            TopicAdminClient.create(
                TopicAdminSettings
                    .newBuilder()
                    .setTransportChannelProvider(channelProvider)
                    .setCredentialsProvider(credentialsProvider)
                    .build(),
            )
        } ?: TopicAdminClient.create()
    }

    private fun createSubscriptionAdminClient(): SubscriptionAdminClient {
        // Same emulator or default choice, for subscription admin calls.
        return emulatorChannel?.let {
            val channelProvider =
                FixedTransportChannelProvider.create(GrpcTransportChannel.create(it))
            val credentialsProvider = NoCredentialsProvider.create()
            SubscriptionAdminClient.create(
                SubscriptionAdminSettings
                    .newBuilder()
                    .setTransportChannelProvider(channelProvider)
                    .setCredentialsProvider(credentialsProvider)
                    .build(),
            )
        } ?: SubscriptionAdminClient.create()
    }

    private fun createPublisher(topicName: TopicName): Publisher {
        // Same emulator or default choice, for the per-message publisher built in publish.
        return emulatorChannel?.let {
            val channelProvider =
                FixedTransportChannelProvider.create(GrpcTransportChannel.create(it))
            val credentialsProvider = NoCredentialsProvider.create()
            Publisher
                .newBuilder(topicName)
                .setChannelProvider(channelProvider)
                .setCredentialsProvider(credentialsProvider)
                .build()
        } ?: run {
            Publisher.newBuilder(topicName).build()
        }
    }

    private fun ensureSubscription(
        topic: String,
        subscriptionName: String,
    ) {
        // The return below exits ensureSubscription from inside the inline use block, and use
        // still closes the client.
        createSubscriptionAdminClient().use { client ->
            val projectName = ProjectName.format(projectId)
            val subscriptions = client.listSubscriptions(projectName).iterateAll()
            // Compares full names in the form "projects/<projectId>/subscriptions/<id>", which
            // matches the format createSubscriptions passes in. The check pages through every
            // subscription in the project.
            val exists = subscriptions.any { it.name == subscriptionName }
            if (exists) {
                consoleLogWithTag("Subscription already exists for $topic", executionMode)
                return
            }

            val subscription =
                client.createSubscription(
                    Subscription
                        .newBuilder()
                        .setName(subscriptionName)
                        .setTopic(topic)
                        .build(),
                )
            consoleLogWithTag("Subscription created for $topic: ${subscription.name}", executionMode)
        }
    }

    companion object {
        /**
         * Runs on the thread started by subscribe and builds each subscription name the same way
         * createSubscriptions does. Each subscriber is added to the client's shared list as soon
         * as it has started or failed.
         */
        private fun subscribeTopics(
            list: List<String>,
            client: PubSubClient,
            function: (payload: String, attributes: Map<String, String>) -> Unit,
        ) {
            for (topic in list) {
                val subscriptionName = ProjectSubscriptionName.format(client.projectId, "ralraro-google-pub-sub-subscription-$topic")
                client.subscribers.add(client.startSubscriber(subscriptionName, function))
            }
        }
    }
}
