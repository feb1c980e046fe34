/*
 * Manages AWS EventBridge event buses as the broker's topics, through one SDK client built at
 * construction. The region comes from adminProps, with us-east-1 as the default. An optional
 * endpoint override comes from the constructor, and credentials come from AwsClientSupport.
 * declareTopics first pages through every existing bus name and then creates only the missing
 * ones, so repeated calls skip buses already made. Message counts are always empty.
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
import software.amazon.awssdk.services.eventbridge.EventBridgeClient
import software.amazon.awssdk.services.eventbridge.model.CreateEventBusRequest

class EventBridgeAdminClient(
    endpoint: String,
    private val mode: ExecutionMode,
    override val config: AsyncClientServerConfig
) : AdminClient2 {

    private val client: EventBridgeClient

    init {
        val builder = EventBridgeClient.builder()

        // A region value that is not a string is ignored, and the default is used.
        val region = (config.adminProps["region"] as? String) ?: "us-east-1"
        builder.region(Region.of(region))

        if (endpoint.isNotBlank()) {
            // A malformed endpoint is logged and skipped, so the client uses the SDK's default
            // endpoint for the region.
            try {
                builder.endpointOverride(URI.create(endpoint))
            } catch (e: Exception) {
                consoleLogWithTag("Invalid endpoint URI: $endpoint. Using default endpoint.", mode)
            }
        }

        // Use AwsClientSupport only to resolve credentials.
        builder.credentialsProvider(AwsClientSupport.createCredentialsProvider(config))
        client = builder.build()
        debugLogWithTag("EventBridge Admin Client initialized with endpoint: $endpoint", mode)
    }

    override fun isAvailable(): Boolean {
        return try {
            // Make a simple call to check if EventBridge is accessible
            client.listEventBuses { it.build() }
            consoleLogWithTag("EventBridge server is accessible at the specified endpoint.", mode)
            true
        } catch (e: Exception) {
            consoleLogWithTag("Unable to connect to EventBridge server: ${e.message}", mode)
            false
        }
    }

    override fun getQueueMessageCounts(): Map<String, Int> {
        // EventBridge doesn't maintain message counts like traditional queues
        // Return empty map as EventBridge is event-driven, not queue-based
        debugLogWithTag("EventBridge event buses don't maintain message counts (event-driven model)", mode)
        return emptyMap()
    }

    override fun declareTopics(topics: List<String>, partitions: Int, replicationFactor: Short) {
        try {
            // List existing event buses for idempotency
            val existing = mutableSetOf<String>()
            var nextToken: String? = null
            do {
                // Copied to a val so the request lambda sees this iteration's token; the first
                // page is requested without one.
                val token = nextToken
                val response = client.listEventBuses { b -> if (token != null) b.nextToken(token) }
                existing.addAll(response.eventBuses().map { it.name() })
                // A null or empty next token ends the paging loop.
                nextToken = response.nextToken()
            } while (!nextToken.isNullOrEmpty())

            topics.forEach { topic ->
                when {
                    // The built-in default bus is skipped before the existence check and is never
                    // created.
                    topic == "default" -> debugLogWithTag("Event bus 'default' is a system event bus, skipping creation.", mode)
                    existing.contains(topic) -> debugLogWithTag("Event bus '$topic' already exists, skipping creation.", mode)
                    else -> {
                        // A failure here stops the loop, so later topics are not created. The
                        // ContractException is logged and rethrown below.
                        createEventBus(topic)
                        consoleLogWithTag("Event bus '$topic' created successfully.", mode)
                    }
                }
            }
        } catch (e: Exception) {
            consoleLogWithTag("Error creating event buses: ${e.message}", mode)
            // Errors are rethrown after logging, so a failed listing or creation reaches the
            // caller.
            throw e
        }
    }

    private fun createEventBus(name: String) {
        try {
            val request = CreateEventBusRequest.builder().name(name).build()
            client.createEventBus(request)
        } catch (e: Exception) {
            // Wraps any SDK error so callers get one exception type that names the bus.
            throw ContractException("Failed to create event bus '$name': ${e.message}")
        }
    }

    override fun close() {
        try {
            // Close errors are only logged and never thrown.
            client.close()
        } catch (e: Exception) {
            debugLogWithTag("Error closing EventBridge Admin Client: ${e.message}", mode)
        }
    }
}
