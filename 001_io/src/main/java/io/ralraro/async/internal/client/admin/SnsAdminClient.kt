/*
 * Builds an AWS SDK SNS client from config and an optional endpoint, then uses it to check
 * reachability and create missing topics. declareTopics lists the existing topics once, compares
 * them by name and sends only the new names to createTopic. Names ending in ".fifo" become FIFO
 * topics with content-based deduplication. Creation errors come back wrapped in ContractException
 * and are rethrown after logging. Message counts are always empty.
 */
package io.ralraro.async.internal.client.admin

import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.debugLogWithTag
import io.ralraro.async.internal.client.config.AsyncClientServerConfig
import io.ralraro.async.internal.client.messaging.AwsClientSupport
import io.ralraro.core.pattern.ContractException
import java.net.URI
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.sns.SnsClient
import software.amazon.awssdk.services.sns.model.CreateTopicRequest

class SnsAdminClient(endpoint: String, private val executionMode: ExecutionMode, override val config: AsyncClientServerConfig) : AdminClient {
    private val snsClient: SnsClient

    init {
        // The region comes from adminProps as a String. The default US_EAST_1 applies only when it
        // is missing or not a String, because the let block returns the non-null builder.
        val builder = SnsClient.builder()

        (config.adminProps["region"] as? String)?.let { region ->
            builder.region(Region.of(region))
        } ?: builder.region(Region.US_EAST_1)

        if (endpoint.isNotBlank()) {
            try {
                // URI.create throws on a malformed string, such as one containing a space. The
                // error is logged and the SDK's default endpoint is kept.
                builder.endpointOverride(URI.create(endpoint))
            } catch (e: Exception) {
                consoleLogWithTag("Invalid endpoint URI: $endpoint. Using default endpoint.", executionMode)
            }
        }

        builder.credentialsProvider(AwsClientSupport.createCredentialsProvider(config))
        snsClient = builder.build()
        // The endpoint string is logged as passed in, even when it was blank or rejected.
        debugLogWithTag("SNS Admin Client initialized with endpoint: $endpoint", executionMode)
    }

    override fun isAvailable(): Boolean {
        return try {
            // Any successful call counts as available. The topic list itself is discarded.
            snsClient.listTopics()
            consoleLogWithTag("SNS server is accessible at the specified endpoint.", executionMode)
            true
        } catch (e: Exception) {
            consoleLogWithTag("Unable to connect to SNS server: ${e.message}", executionMode)
            false
        }
    }

    override fun getQueueMessageCounts(): Map<String, Int> {
        debugLogWithTag("SNS topics don't maintain message counts (pub/sub model)", executionMode)
        return emptyMap()
    }

    override fun declareTopics(topics: List<String>, partitions: Int, replicationFactor: Short) {
        try {
            // The name is the last ARN segment, so "arn:aws:sns:us-east-1:123456789012:orders"
            // gives "orders".
            val existingTopicNames = snsClient.listTopics().topics()
                .map { it.topicArn().substringAfterLast(":") }
                .toSet()

            topics.forEach { topicName ->
                if (topicName in existingTopicNames) {
                    debugLogWithTag("Topic '$topicName' already exists, skipping creation.", executionMode)
                } else {
                    createTopic(topicName)
                    consoleLogWithTag("Topic '$topicName' created successfully.", executionMode)
                }
            }
        } catch (e: Exception) {
            consoleLogWithTag("Error creating topics: ${e.message}", executionMode)
            // Rethrown after logging. Topics created before the failure are left in place.
            throw e
        }
    }

    private fun createTopic(topicName: String) {
        try {
            // "orders.fifo" gets the FIFO and deduplication attributes, while "orders" is created
            // as a standard topic.
            val isFifo = topicName.endsWith(".fifo")
            val createTopicRequestBuilder = CreateTopicRequest.builder().name(topicName)

            if (isFifo) {
                createTopicRequestBuilder.attributes(
                    mapOf(
                        "FifoTopic" to "true",
                        "ContentBasedDeduplication" to "true"
                    )
                )
            }

            snsClient.createTopic(createTopicRequestBuilder.build())
        } catch (e: Exception) {
            // Only the original message is carried into the ContractException, which declareTopics
            // then logs and rethrows.
            throw ContractException("Failed to create topic '$topicName': ${e.message}")
        }
    }

    override fun close() {
        try {
            snsClient.close()
        } catch (e: Exception) {
            debugLogWithTag("Error closing SNS Admin Client: ${e.message}", executionMode)
        }
    }
}
