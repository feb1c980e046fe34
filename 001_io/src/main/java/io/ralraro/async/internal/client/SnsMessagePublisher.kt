/*
 * Publishes messages to AWS SNS topics for the async client layer, and refuses to consume them.
 * The constructor builds one SnsClient from the region, an optional endpoint and credentials taken
 * from the client-server config. Each open call resolves the topic name to an ARN through a
 * per-instance cache filled by listing topics, then publishes. It turns any exception into a
 * failure MessageResult instead of throwing, and times the whole step in milliseconds. close
 * releases the shared SnsClient, so it belongs after the last open.
 */
package io.ralraro.async.internal.client

import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.debugLogWithTag
import io.ralraro.async.withTag
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.internal.client.config.AsyncClientServerConfig
import io.ralraro.async.internal.client.messaging.AwsClientSupport
import io.ralraro.async.internal.client.messaging.SnsPublishBuilder
import io.ralraro.async.internal.execution.AsyncResult
import io.ralraro.async.internal.execution.MessageResult
import io.ralraro.async.internal.execution.operation.Operation
import io.ralraro.async.internal.execution.operation.OperationExchange
import io.ralraro.async.internal.messages.MessageValue
import io.ralraro.async.internal.report.TimeoutConfig
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.enterprise.log.EnterpriseConsoleLogKind

import java.net.URI

import org.joda.time.Instant

import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.sns.SnsClient
import software.amazon.awssdk.services.sns.model.NotFoundException

class SnsMessagePublisher(
    endpoint: String,
    private val executionMode: ExecutionMode,
    private val resolver: Resolver,
    private val logTraffic: Boolean = true,
    override val executionContext: TimeoutConfig,
    override val externalConfig: AsyncExternalConfig,
    override val clientServerConfig: AsyncClientServerConfig,
    override val protocol: AsyncProtocol = AsyncProtocol.SNS_PROTOCOL
) : AsyncClient {

    /**
     * Assigned once in init; every publish and topic lookup goes through this single client.
     */
    private val snsClient: SnsClient
    /**
     * Maps a plain topic name to its full ARN; entries are added only after a successful lookup,
     * so a missing topic is looked up again on each call.
     */
    private val topicArnCache: MutableMap<String, String> = mutableMapOf()

    private fun logTopicUsage(topic: String) {
        consoleLogWithTag("Using SNS topic: $topic", executionMode)
    }

    init {
        AwsClientSupport.configureAwsLogging("sns", logTraffic)
        // A missing region, or one that is not a String, falls back to us-east-1.
        val regionString = clientServerConfig.adminProps["region"] as? String
        val region = Region.of(regionString ?: "us-east-1")

        val builder = SnsClient.builder().region(region)
        if (endpoint.isNotBlank()) {
            // URI.create throws on malformed input; the catch keeps the SDK's default endpoint
            // rather than failing construction.
            try {
                builder.endpointOverride(URI.create(endpoint))
            } catch (e: Exception) {
                consoleLogWithTag("Invalid SNS endpoint URI: $endpoint. Using default endpoint.", executionMode)
            }
        }
        builder.credentialsProvider(AwsClientSupport.createCredentialsProvider(clientServerConfig))

        snsClient = builder.build()
        debugLogWithTag("SNS Client initialized with endpoint: $endpoint", executionMode)
    }

    override fun open(
        operation: Operation,
        exchange: OperationExchange,
        message: MessageValue?
    ): AsyncResult {
        val startedAt = Instant.now()
        // When the caller supplies no message, one is generated from the operation using the
        // resolver.
        val messageToPublish = message ?: operation.generateMessage(resolver)
        if (logTraffic) {
            consoleLogWithTag("Publishing a message to SNS topic '${operation.topic}':\n${messageToPublish.describe()}", executionMode, EnterpriseConsoleLogKind.AsyncTraffic)
        }

        // Exceptions from both the lookup and the publish land in the catch below, so open reports
        // failures through the returned result rather than throwing.
        try {
            val topicArn = resolveTopicArn(operation.topic)
            logTopicUsage(topicArn)
            sendMessage(topicArn, messageToPublish)
            val result = MessageResult.create(messageToPublish, Result.Success(), AsyncProtocol.SNS_PROTOCOL, operation.messagePattern)
            // Duration is wall-clock milliseconds since startedAt; for example, a start of 1000
            // and an end of 1250 gives 250.
            return AsyncResult(result, operationExchange = exchange, duration = Instant.now().millis - startedAt.millis)
        } catch (e: Exception) {
            // An exception with no message still yields a failure result, with generic text.
            val failureMessage = e.message ?: "Some error occurred while publishing the message"
            val result = MessageResult.create(messageToPublish, Result.Failure(failureMessage), AsyncProtocol.SNS_PROTOCOL)
            return AsyncResult(result, operationExchange = exchange, duration = Instant.now().millis - startedAt.millis)
        }
    }

    override fun launch(
        topic: String,
        mode: ExecutionMode,
        group: String,
        handler: (MessageValue) -> Unit
    ): Thread {
        // Always throws, whatever the arguments, so this client can only publish.
        throw UnsupportedOperationException("Subscription is not supported for SNS in Ralraro Async. SNS is a push-based notification service and does not support polling/subscribing like Kafka or SQS. SNS can only be used for publishing messages. If you need to consume messages, consider using SQS with an SNS-to-SQS subscription in your AWS infrastructure.")
    }

    override fun close() {
        snsClient.close()
    }

    private fun sendMessage(topicArn: String, message: MessageValue) {
        // Any publish error is logged and rethrown as a ContractException carrying the
        // execution-mode tag, which open then turns into a failure result.
        try {
            val request = SnsPublishBuilder().buildRequest(topicArn, message)
            val result = snsClient.publish(request)
            consoleLogWithTag("Message published successfully to SNS topic. MessageId: ${result.messageId()}", executionMode)
        } catch (e: Exception) {
            val msg = "Failed to publish message to SNS topic: ${e.message}"
            consoleLogWithTag(msg, executionMode)
            throw ContractException(withTag(msg, executionMode))
        }
    }

    // Finds the topic ARN whose name suffix matches, caching it per topic name
    private fun resolveTopicArn(topicName: String): String {
        // A cache hit returns at once without calling SNS.
        topicArnCache[topicName]?.let { return it }
        return try {
            val response = snsClient.listTopics()
            // Matching on a colon plus the name at the end of the ARN avoids picking a topic whose
            // name merely ends with the same letters; the first match in listing order wins.
            response.topics().firstOrNull { it.topicArn().endsWith(":$topicName") }?.topicArn()
                ?: throw ContractException("Topic '$topicName' does not exist. Please create it first.")
        } catch (e: NotFoundException) {
            throw ContractException("Topic '$topicName' does not exist. Please create it first.")
        } catch (e: Exception) {
            throw ContractException("Failed to get topic ARN for '$topicName': ${e.message}")
        }.also {
            topicArnCache[topicName] = it
        }
    }
}
