/*
 * Publishes messages to an AWS EventBridge event bus as an AsyncClient that can only send, never
 * subscribe. Construction configures SDK logging and then builds one EventBridgeClient from the
 * region in adminProps, an optional endpoint override and shared credentials. open() takes or
 * generates a message and hands it to sendEvent, which derives source, detail type and resources
 * from the headers and sends a single-entry PutEvents request. Any failure surfaces as a
 * ContractException that open() turns into a Failure AsyncResult. The client is shared by every
 * open() call and released by close(), which should come last.
 */
package io.ralraro.async.internal.client

import io.ralraro.async.ExecutionMode
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.debugLogWithTag
import io.ralraro.async.internal.client.config.AsyncClientServerConfig
import io.ralraro.async.internal.client.messaging.AwsClientSupport
import io.ralraro.async.internal.execution.AsyncResult
import io.ralraro.async.internal.execution.MessageResult
import io.ralraro.async.internal.execution.operation.Operation
import io.ralraro.async.internal.execution.operation.OperationExchange
import io.ralraro.async.internal.messages.MessageValue
import io.ralraro.async.internal.report.TimeoutConfig
import io.ralraro.async.withTag
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.ContractException
import io.ralraro.enterprise.log.EnterpriseConsoleLogKind
import java.net.URI
import org.joda.time.Instant
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.eventbridge.EventBridgeClient
import software.amazon.awssdk.services.eventbridge.model.PutEventsRequest
import software.amazon.awssdk.services.eventbridge.model.PutEventsRequestEntry

/**
 * The endpoint is used only during construction and is not kept as a property; verboseLogging
 * defaults to true and controls both AWS SDK logging and the payload and traffic logs.
 */
class EventBridgePublisher(
    endpoint: String,
    private val executionMode: ExecutionMode,
    private val resolver: Resolver,
    private val verboseLogging: Boolean = true,
    override val executionContext: TimeoutConfig,
    override val externalConfig: AsyncExternalConfig,
    override val clientServerConfig: AsyncClientServerConfig,
    override val protocol: AsyncProtocol = AsyncProtocol.EVENTBRIDGE_PROTOCOL,
) : AsyncClient {
    /**
     * Init blocks run in textual order, so AWS logging is configured before the client in the next
     * block is built.
     */
    init {
        // Configure AWS logging based on verbosity
        AwsClientSupport.configureAwsLogging("eventbridge", verboseLogging)
    }

    /**
     * Assigned once in the init block below, then used by sendEvent for every publish and by
     * close().
     */
    private val eventBridgeClient: EventBridgeClient

    init {
        // Use region from config or default to us-east-1
        val regionSetting = clientServerConfig.adminProps["region"] as? String
        // The as? cast turns a missing or non-String region setting, such as a number, into null,
        // so the default region is used.
        val regionName = regionSetting ?: "us-east-1"
        val region = Region.of(regionName)

        val builder = EventBridgeClient.builder().region(region)

        // Set custom endpoint if provided
        if (endpoint.isNotBlank()) {
            // A malformed endpoint such as one containing a space makes URI.create throw; the
            // exception is caught and the builder keeps its default endpoint, so construction
            // still succeeds.
            try {
                builder.endpointOverride(URI.create(endpoint))
            } catch (e: Exception) {
                consoleLogWithTag("Invalid EventBridge endpoint URI: $endpoint. Using default endpoint.", executionMode)
            }
        }

        // Configure credentials using shared utility
        builder.credentialsProvider(AwsClientSupport.createCredentialsProvider(clientServerConfig))

        eventBridgeClient = builder.build()
        // This logs the endpoint string as given, even when the override above was rejected.
        debugLogWithTag("EventBridge Client initialized with endpoint: $endpoint", executionMode)
    }

    private fun logEventBusName(eventBusName: String) {
        consoleLogWithTag("Using EventBridge event bus: $eventBusName", executionMode)
    }

    override fun open(
        apiOperation: Operation,
        exchange: OperationExchange,
        message: MessageValue?,
    ): AsyncResult {
        val startTime = Instant.now()
        // Shadows the parameter, so the resolver-generated message is used only when the caller
        // passed null.
        val message = message ?: apiOperation.generateMessage(resolver)

        if (verboseLogging)
            consoleLogWithTag(
                "Publishing an event to EventBridge event bus '${apiOperation.topic}':\n${message.describe()}",
                executionMode,
                EnterpriseConsoleLogKind.AsyncTraffic,
            )

        // Any exception from sendEvent is caught here and returned as a Failure result instead of
        // propagating to the caller.
        return try {
            val eventBusName = apiOperation.topic
            logEventBusName(eventBusName)
            sendEvent(eventBusName, message)

            // Duration is wall-clock milliseconds from before message generation to after the
            // send; for example, a start of 1000 and an end of 1250 give 250.
            AsyncResult(
                actualMessageResult =
                    MessageResult.create(
                        message = message,
                        result = io.ralraro.core.Result.Success(),
                        protocol = AsyncProtocol.EVENTBRIDGE_PROTOCOL,
                        pattern = apiOperation.messagePattern,
                    ),
                operationExchange = exchange,
                duration = Instant.now().millis - startTime.millis,
            )
        } catch (e: Exception) {
            // If the exception has no message, the fixed fallback text becomes the failure reason.
            AsyncResult(
                actualMessageResult =
                    MessageResult.create(
                        message = message,
                        result =
                            io.ralraro.core.Result.Failure(
                                e.message ?: "Some error occurred while publishing the event",
                            ),
                        protocol = AsyncProtocol.EVENTBRIDGE_PROTOCOL,
                    ),
                operationExchange = exchange,
                duration = Instant.now().millis - startTime.millis,
            )
        }
    }

    /**
     * EventBridge does not support subscription/polling.
     * This method throws an UnsupportedOperationException as EventBridge is a push-based event bus service.
     * If subscription is needed, consider using EventBridge rules to route events to SQS/Lambda.
     */
    override fun launch(
        topic: String,
        mode: ExecutionMode,
        group: String,
        handler: (MessageValue) -> Unit,
    ): Thread {
        // Thrown on every call, so code that starts subscribers must not select this client for
        // consuming.
        throw UnsupportedOperationException(
            "Subscription is not supported for EventBridge in Ralraro Async. " +
                "EventBridge is a push-based event bus service and does not support polling/subscribing like Kafka or SQS. " +
                "EventBridge can only be used for publishing events. " +
                "If you need to consume events, consider configuring EventBridge rules to route events to SQS queues, Lambda functions, or other targets in your AWS infrastructure.",
        )
    }

    /**
     * After this the shared client is closed, so later open() calls fail and return Failure
     * results.
     */
    override fun close() {
        eventBridgeClient.close()
    }

    private fun sendEvent(
        eventBusName: String,
        message: MessageValue,
    ) {
        // The catch at the end wraps every error from this block, including the ContractException
        // thrown for failed entries, so a rejected entry reads "Failed to publish event to
        // EventBridge event bus: Failed to publish event: X".
        try {
            // Extract payload from message body
            val payload = String(message.payloadBytes(), java.nio.charset.StandardCharsets.UTF_8)

            // Extract metadata from message headers
            val headers = message.headerParser.toStringMap()

            // Extract 'source' field
            // Priority: header "source" (case-insensitive) > default "ralraro.async"
            val source =
                headers.entries.firstOrNull { (key, _) ->
                    key.equals("source", ignoreCase = true) || key.equals("Source", ignoreCase = true)
                }?.value
                    ?: "ralraro.async"

            // Extract 'detailType' field
            // Priority: header "detailType" (case-insensitive) > default "RalraroAsyncEvent"
            val detailType =
                headers.entries.firstOrNull { (key, _) ->
                    key.equals("detailType", ignoreCase = true) ||
                        key.equals("DetailType", ignoreCase = true) ||
                        key.equals("detail-type", ignoreCase = true)
                }?.value
                    ?: "RalraroAsyncEvent"

            // Extract 'resources' field if available (optional)
            // Priority: header "resources" (case-insensitive) > "resources" list value from the headers > empty list
            val resourceEntry = headers.entries.firstOrNull { (key, _) -> key.equals("resources", ignoreCase = true) }
            // A string "resources" header becomes a one-element list. Otherwise a List returned by
            // headerValue is used with null elements dropped, so ["arn:a", null] becomes
            // ["arn:a"]. Any other case gives an empty list.
            val resources: List<String> =
                resourceEntry?.value?.let { listOf(it) }
                    ?: (message.headerParser.headerValue("resources") as? List<*>)?.mapNotNull { it?.toString() }
                    ?: emptyList()

            // Always log what is being used
            consoleLogWithTag(
                "EventBridge event - Source: '$source', DetailType: '$detailType', EventBusName: '$eventBusName'",
                executionMode,
            )

            // Log payload if verbose
            if (verboseLogging) {
                // The payload is logged at debug level, and only when verbose logging is on,
                // whereas the source and detail-type line above is always logged.
                debugLogWithTag("EventBridge event Detail payload: $payload", executionMode)
            }

            // Build PutEventsRequestEntry
            val entryBuilder =
                PutEventsRequestEntry
                    .builder()
                    .eventBusName(eventBusName)
                    .source(source)
                    .detailType(detailType)
                    .detail(payload)

            // Add resources if available
            if (resources.isNotEmpty()) {
                // Resources are set only when present, so an empty list leaves the field off the
                // entry entirely.
                entryBuilder.resources(resources)
            }

            val entry = entryBuilder.build()
            // The request carries exactly one entry, so the first response entry always belongs to
            // this event.
            val request =
                PutEventsRequest
                    .builder()
                    .entries(entry)
                    .build()

            // The call is synchronous; network and service errors surface as SDK exceptions and
            // are caught by the catch block below.
            val response = eventBridgeClient.putEvents(request)

            // Check for failed entries
            if (response.failedEntryCount() > 0) {
                // With a single entry, the first response entry is the failed one; a null error
                // message becomes "Unknown error".
                val failedEntry = response.entries().firstOrNull()
                val errorMessage = failedEntry?.errorMessage() ?: "Unknown error"
                throw ContractException("Failed to publish event: $errorMessage")
            }

            // Log successful event ID
            val successEntry = response.entries().firstOrNull()
            // If the response has no entries, the event ID prints as null.
            consoleLogWithTag("Event published successfully to EventBridge. EventId: ${successEntry?.eventId()}", executionMode)
        } catch (e: Exception) {
            val errorMessage = "Failed to publish event to EventBridge event bus: ${e.message}"
            consoleLogWithTag(errorMessage, executionMode)
            // The rethrown exception reaches open(), which records it as a Failure rather than
            // letting it escape.
            throw ContractException(withTag(errorMessage, executionMode))
        }
    }
}
