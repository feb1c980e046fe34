/*
 * Builds an AWS SDK SQS client from config and an optional endpoint, then uses it to check
 * reachability, read approximate queue depths and create missing queues. getQueueMessageCounts
 * lists the queues and asks each one for its approximate message count. declareTopics treats each
 * requested name as a queue name, skips names already listed and creates the rest through
 * createQueue. Names ending in ".fifo" become FIFO queues with content-based deduplication.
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
import software.amazon.awssdk.services.sqs.SqsClient
import software.amazon.awssdk.services.sqs.model.CreateQueueRequest
import software.amazon.awssdk.services.sqs.model.GetQueueAttributesRequest
import software.amazon.awssdk.services.sqs.model.QueueAttributeName
import software.amazon.awssdk.services.sqs.model.QueueNameExistsException

class SqsAdminClient(endpoint: String, private val executionMode: ExecutionMode, override val config: AsyncClientServerConfig) : AdminClient {
    private val sqsClient: SqsClient

    /**
     * The region falls back to US_EAST_1 only when adminProps has no String "region". A blank
     * endpoint keeps the SDK default, and a malformed one is logged and ignored.
     */
    init {
        val builder = SqsClient.builder()

        (config.adminProps["region"] as? String)?.let { region ->
            builder.region(Region.of(region))
        } ?: builder.region(Region.US_EAST_1)

        if (endpoint.isNotBlank()) {
            try {
                builder.endpointOverride(URI.create(endpoint))
            } catch (e: Exception) {
                consoleLogWithTag("Invalid endpoint URI: $endpoint. Using default endpoint.", executionMode)
            }
        }

        builder.credentialsProvider(AwsClientSupport.createCredentialsProvider(config))
        sqsClient = builder.build()
        debugLogWithTag("SQS Admin Client initialized with endpoint: $endpoint", executionMode)
    }

    override fun isAvailable(): Boolean {
        return try {
            // Any successful call counts as available. The queue list itself is discarded.
            sqsClient.listQueues()
            consoleLogWithTag("SQS server is accessible at the specified endpoint.", executionMode)
            true
        } catch (e: Exception) {
            consoleLogWithTag("Unable to connect to SQS server: ${e.message}", executionMode)
            false
        }
    }

    override fun getQueueMessageCounts(): Map<String, Int> {
        return try {
            val listQueuesResponse = sqsClient.listQueues()
            // Keys are full queue URLs, not queue names. A queue whose lookup fails maps to 0, so
            // it looks the same as an empty queue.
            listQueuesResponse.queueUrls().associateWith { queueUrl ->
                try {
                    val attributesResponse = sqsClient.getQueueAttributes(
                        GetQueueAttributesRequest.builder()
                            .queueUrl(queueUrl)
                            .attributeNames(QueueAttributeName.APPROXIMATE_NUMBER_OF_MESSAGES)
                            .build()
                    )
                    // A missing or non-numeric attribute also gives 0. SQS reports this count as
                    // approximate.
                    attributesResponse.attributes()[QueueAttributeName.APPROXIMATE_NUMBER_OF_MESSAGES]?.toIntOrNull() ?: 0
                } catch (e: Exception) {
                    debugLogWithTag("Failed to get message count for queue $queueUrl: ${e.message}", executionMode)
                    0
                }
            }
        } catch (e: Exception) {
            consoleLogWithTag("Failed to get message counts: ${e.message}", executionMode)
            // If listing the queues fails, the whole result is an empty map rather than an
            // exception.
            emptyMap()
        }
    }

    override fun declareTopics(topics: List<String>, partitions: Int, replicationFactor: Short) {
        try {
            // List existing queues to avoid duplicates
            val existingQueueNames = sqsClient.listQueues().queueUrls()
                .map { it.substringAfterLast("/") }
                .toSet()

            // Existing names are the last URL path segment, so ".../123456789012/orders" gives
            // "orders".
            topics.forEach { queueName ->
                if (queueName in existingQueueNames) {
                    debugLogWithTag("Queue '$queueName' already exists, skipping creation.", executionMode)
                } else {
                    createQueue(queueName)
                    consoleLogWithTag("Queue '$queueName' created successfully.", executionMode)
                }
            }
        } catch (e: Exception) {
            consoleLogWithTag("Error creating queues: ${e.message}", executionMode)
            // Rethrown after logging. Queues created before the failure remain.
            throw e
        }
    }

    private fun createQueue(queueName: String) {
        try {
            // "jobs.fifo" gets FIFO_QUEUE and CONTENT_BASED_DEDUPLICATION, while "jobs" is created
            // as a standard queue.
            val isFifo = queueName.endsWith(".fifo")
            val createQueueRequestBuilder = CreateQueueRequest.builder().queueName(queueName)

            if (isFifo) {
                createQueueRequestBuilder.attributes(
                    mapOf(
                        QueueAttributeName.FIFO_QUEUE to "true",
                        QueueAttributeName.CONTENT_BASED_DEDUPLICATION to "true"
                    )
                )
            }

            sqsClient.createQueue(createQueueRequestBuilder.build())
        } catch (e: QueueNameExistsException) {
            debugLogWithTag("Queue '$queueName' already exists.", executionMode)
        } catch (e: Exception) {
            // Any other failure is wrapped with the queue name and rethrown through declareTopics.
            throw ContractException("Failed to create queue '$queueName': ${e.message}")
        }
    }

    override fun close() {
        try {
            // Errors while closing are only logged at debug level and never reach the caller.
            sqsClient.close()
        } catch (e: Exception) {
            debugLogWithTag("Error closing SQS Admin Client: ${e.message}", executionMode)
        }
    }
}
