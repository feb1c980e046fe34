/*
 * Creates a Pub/Sub topic admin client once, at construction, and every method shares it. A
 * non-blank endpoint gets a plaintext gRPC channel with no credentials; a blank endpoint uses the
 * library's default credentials. isAvailable checks reachability by listing the project's topics.
 * declareTopics reads the existing topic names once and then creates only the missing ones.
 * getQueueMessageCounts always returns an empty map, and close releases the client, so nothing
 * should be called after it.
 */
package io.ralraro.async.internal.client.admin

import com.google.api.gax.core.CredentialsProvider
import com.google.api.gax.core.NoCredentialsProvider
import com.google.api.gax.grpc.GrpcTransportChannel
import com.google.api.gax.rpc.FixedTransportChannelProvider
import com.google.api.gax.rpc.TransportChannelProvider
import com.google.cloud.pubsub.v1.TopicAdminClient
import com.google.cloud.pubsub.v1.TopicAdminSettings
import com.google.pubsub.v1.ProjectName
import com.google.pubsub.v1.TopicName
import io.grpc.ManagedChannelBuilder
import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.debugLogWithTag
import io.ralraro.async.internal.client.config.AsyncClientServerConfig
import io.ralraro.core.pattern.ContractException

/**
 * Google Pub/Sub implementation of AdminClient2.
 * Manages topic creation for Pub/Sub.
 * Note: Google Pub/Sub doesn't support queue inspection at Admin layer.
 */
class GooglePubSubAdminClient(
    endpoint: String,
    private val executionMode: ExecutionMode,
    override val config: AsyncClientServerConfig,
) : AdminClient2 {
    /**
     * Used only when adminProps holds a String under "project.id"; a missing key or a non-String
     * value falls back to "test-project". Every ProjectName and TopicName below is built from this
     * value.
     */
    private val projectId: String = config.adminProps["project.id"] as? String ?: "test-project"
    private val topicAdminClient: TopicAdminClient

    init {
        val topicAdminSettingsBuilder = TopicAdminSettings.newBuilder()
        if (endpoint.isNotBlank()) {
            try {
                // If building the channel throws, neither setter below runs, so the builder keeps
                // the endpoint and credentials that TopicAdminSettings has by default.
                val channelProvider = createChannelProvider(endpoint)
                val credentialsProvider = NoCredentialsProvider.create()
                topicAdminSettingsBuilder.setTransportChannelProvider(channelProvider)
                topicAdminSettingsBuilder.setCredentialsProvider(credentialsProvider)
            } catch (_: Exception) {
                consoleLogWithTag("Invalid Pub/Sub endpoint: $endpoint. Using default endpoint.", executionMode)
            }
        } else {
            // A blank endpoint sets the library's default credentials provider explicitly; no
            // custom channel is set.
            topicAdminSettingsBuilder.setCredentialsProvider(getCredentialsProvider())
        }
        // This is not caught, so a failure to create the client makes the constructor throw.
        topicAdminClient = TopicAdminClient.create(topicAdminSettingsBuilder.build())
        debugLogWithTag("Google Pub/Sub Admin Client initialized with project: $projectId", executionMode)
    }

    override fun isAvailable(): Boolean {
        return try {
            val projectName = ProjectName.of(projectId)
            // Calling hasNext forces the first page request, so a connection or permission failure
            // shows up as an exception. Its result is ignored, so a project with zero topics still
            // counts as available.
            topicAdminClient.listTopics(projectName).iteratePages().iterator().hasNext()
            consoleLogWithTag("Google Pub/Sub server is accessible.", executionMode)
            true
        } catch (exception: Exception) {
            consoleLogWithTag("Unable to connect to Google Pub/Sub: ${exception.message}", executionMode)
            false
        }
    }

    override fun getQueueMessageCounts(): Map<String, Int> {
        debugLogWithTag("Pub/Sub topics don't maintain message counts (pub/sub model)", executionMode)
        return emptyMap()
    }

    override fun declareTopics(topics: List<String>, partitions: Int, replicationFactor: Short) {
        try {
            val projectName = ProjectName.of(projectId)
            // Listed names are full resource paths such as "projects/p/topics/orders";
            // substringAfterLast('/') reduces that to "orders" so it can be compared with the
            // short names passed in. iterateAll walks every page.
            val existingTopics = topicAdminClient.listTopics(projectName).iterateAll().map { it.name.substringAfterLast('/') }
                .toSet()

            for (topicName in topics) {
                // The set is taken before the loop and is not updated as topics are created. A
                // missing name that appears twice in topics is therefore passed to createTopic
                // twice.
                if (topicName in existingTopics) {
                    debugLogWithTag("Topic '$topicName' already exists, skipping creation.", executionMode)
                } else {
                    createTopic(topicName)
                    consoleLogWithTag("Topic '$topicName' created successfully.", executionMode)
                }
            }
        } catch (e: Exception) {
            consoleLogWithTag("Error creating topics: ${e.message}", executionMode)
            // Rethrowing stops the loop at the first failure, and topics created before it stay in
            // place.
            throw e
        }
    }

    private fun createTopic(topicName: String) {
        try {
            val fullTopicName = TopicName.of(projectId, topicName)
            topicAdminClient.createTopic(fullTopicName)
        } catch (exception: Exception) {
            // Any failure is wrapped in a ContractException carrying the short topic name.
            // declareTopics then logs it and rethrows it.
            throw ContractException("Failed to create topic '$topicName': ${exception.message}")
        }
    }

    override fun close() {
        try {
            // Errors on close are only logged at debug level and never reach the caller.
            topicAdminClient.close()
        } catch (e: Exception) {
            debugLogWithTag("Error closing GooglePubSub Admin Client: ${e.message}", executionMode)
        }
    }

    companion object {
        private fun createChannelProvider(ralraroTopicUrl: String): TransportChannelProvider {
            // The channel has no TLS. The fixed provider makes the client reuse this single
            // channel for every call.
            val managedChannel = ManagedChannelBuilder.forTarget(ralraroTopicUrl).usePlaintext().build()
            return FixedTransportChannelProvider.create(GrpcTransportChannel.create(managedChannel))
        }

        fun getCredentialsProvider(): CredentialsProvider {
            return TopicAdminSettings.defaultCredentialsProviderBuilder().build()
        }
    }
}
