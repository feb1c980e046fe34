/*
 * Sends and receives Amazon SQS messages for the async execution layer through one SqsClient built
 * in the constructor from the client/server configuration. open publishes one message, generating
 * it from the operation when none is given, and turns success or failure into an AsyncResult
 * instead of throwing. launch starts a background thread that resolves the queue URL, then
 * long-polls the queue in a loop, passes each message to a callback and can delete it afterwards.
 * Queue URLs are looked up once per name and cached. close interrupts and joins the subscriber
 * threads before closing the shared client.
 */
package io.ralraro.async.internal.client

import io.ralraro.async.ExecutionMode
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.constants.newLine
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.debugLogWithTag
import io.ralraro.async.withTag
import io.ralraro.async.internal.client.config.AsyncClientServerConfig
import io.ralraro.async.internal.client.messaging.AwsClientSupport
import io.ralraro.async.internal.client.messaging.MessageAttributeCodec
import io.ralraro.async.internal.client.messaging.SqsSendBuilder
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
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.joda.time.Instant
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.sqs.SqsClient
import software.amazon.awssdk.services.sqs.model.DeleteMessageRequest
import software.amazon.awssdk.services.sqs.model.GetQueueUrlRequest
import software.amazon.awssdk.services.sqs.model.Message
import software.amazon.awssdk.services.sqs.model.QueueDoesNotExistException
import software.amazon.awssdk.services.sqs.model.ReceiveMessageRequest

/**
 * logTraffic controls both the SDK logging setup and whether each outgoing message is echoed to
 * the console.
 */
class SqsMessageClient(
    endpoint: String,
    private val executionMode: ExecutionMode,
    private val resolver: Resolver,
    private val logTraffic: Boolean = true,
    override val executionContext: TimeoutConfig,
    override val externalConfig: AsyncExternalConfig,
    override val clientServerConfig: AsyncClientServerConfig,
    override val protocol: AsyncProtocol = AsyncProtocol.SQS_PROTOCOL
) : AsyncClient {
    /**
     * Maps queue name to queue URL; it is concurrent because open and subscriber threads resolve
     * URLs from different threads.
     */
    private val queueUrlCache = ConcurrentHashMap<String, String>()
    /**
     * Holds the threads started by launch; access is synchronized on the list itself so launch and
     * close do not race.
     */
    private val subscriberThreads = mutableListOf<Thread>()
    /**
     * One client shared by publishing, polling and deleting; it is assigned once in init and
     * closed in close.
     */
    private val sqsClient: SqsClient

    init {
        AwsClientSupport.configureAwsLogging("sqs", logTraffic)

        val clientBuilder = SqsClient.builder()
        // The region comes from the admin property "region" when it is a String; a missing or
        // non-String value falls back to us-east-1.
        val region = clientServerConfig.adminProps["region"] as? String ?: "us-east-1"
        clientBuilder.region(Region.of(region))

        // A blank endpoint skips the override, so the SDK uses its default endpoint for the
        // region; an unparseable one is logged and likewise ignored, so construction does not fail
        // on it.
        if (endpoint.isNotBlank()) {
            try {
                val uri = URI.create(endpoint)
                clientBuilder.endpointOverride(uri)
            } catch (e: Exception) {
                consoleLogWithTag("Invalid endpoint URI: $endpoint. Using default endpoint.", executionMode)
            }
        }

        clientBuilder.credentialsProvider(AwsClientSupport.createCredentialsProvider(clientServerConfig))

        sqsClient = clientBuilder.build()
        debugLogWithTag("SQS Client initialized with endpoint: $endpoint", executionMode)
    }

    private fun logUsingServer(serverUrl: String) {
        consoleLogWithTag("Using SQS server: $serverUrl", executionMode)
    }

    /**
     * Send failures do not escape: queue lookup and publish errors arrive as ContractException,
     * which the catch below turns into a failed MessageResult.
     */
    override fun open(operation: Operation, exchange: OperationExchange, message: MessageValue?): AsyncResult {
        val startTime = Instant.now()
        // A message supplied by the caller wins; otherwise one is generated from the operation
        // through the resolver.
        val messageToUse = message ?: operation.generateMessage(resolver)
        if (logTraffic) {
            consoleLogWithTag(
                "Sending a message to queue '${operation.topic}':\n${messageToUse.describe()}",
                executionMode, EnterpriseConsoleLogKind.AsyncTraffic
            )
        }

        return try {
            val queueUrl = resolveQueueUrl(operation.topic)
            logUsingServer(queueUrl)
            publishMessage(queueUrl, messageToUse)

            // Duration is wall-clock milliseconds measured from before message generation, e.g. a
            // start at 1000 ms and an end at 1250 ms gives 250.
            AsyncResult(
                actualMessageResult = MessageResult.create(
                    messageToUse,
                    Result.Success(),
                    protocol = AsyncProtocol.SQS_PROTOCOL,
                    pattern = operation.messagePattern
                ),
                operationExchange = exchange,
                duration = Instant.now().millis - startTime.millis
            )
        } catch (e: Exception) {
            // Uses a fixed text when the exception carries no message.
            val errorMessage = e.message ?: "Some error occurred while sending the message"
            AsyncResult(
                actualMessageResult = MessageResult.create(messageToUse, Result.Failure(errorMessage), protocol = AsyncProtocol.SQS_PROTOCOL),
                operationExchange = exchange,
                duration = Instant.now().millis - startTime.millis
            )
        }
    }

    override fun launch(
        label: String,
        labelKind: ExecutionMode,
        topic: String,
        onMessage: (MessageValue) -> Unit
    ): Thread {
        consoleLogWithTag("Subscribing to the queue: '$topic'...", labelKind)

        // Blocks the caller until the subscriber has resolved the queue URL and read its settings,
        // or until a failure path counts down, for at most 10 seconds; the result of await is not
        // checked, so after a timeout launch returns with the thread still running.
        val queueReadySignal = CountDownLatch(1)
        val subscriberThread = Thread {
            try {
                pollQueue(topic, onMessage, queueReadySignal)
            } catch (e: InterruptedException) {
                debugLogWithTag("The subscriber thread is interrupted. Shutting down the subscriber..", labelKind)
                queueReadySignal.countDown()
            } catch (e: Throwable) {
                // A wrapped InterruptedException is treated as a normal shutdown rather than a
                // subscription failure.
                if (e.cause is InterruptedException) {
                    debugLogWithTag(
                        "The subscriber thread is interrupted. Shutting down the subscriber. Reason/s: ${e.message}",
                        labelKind
                    )
                    queueReadySignal.countDown()
                    return@Thread
                } else {
                    // Reached, for example, when resolveQueueUrl throws because the queue does not
                    // exist, which happens before pollQueue counts the latch down.
                    consoleLogWithTag(
                        "Failed to subscribe to the queue '$topic':${newLine}${e.message}",
                        labelKind
                    )
                    consoleLogWithTag("Ensure that SQS is accessible at the specified endpoint.", labelKind)
                    // Counting down here releases launch at once instead of leaving it to wait out
                    // the full 10 seconds.
                    queueReadySignal.countDown()
                    debugLogWithTag("Subscriber thread exiting due to error: ${e.message}", labelKind)
                }
            }
        }
        // Handles whatever escapes the thread body's own catch blocks, and only logs it.
        subscriberThread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { thread, e ->
            logUncaughtException(labelKind, thread, e)
        }
        subscriberThread.start()
        queueReadySignal.await(10, TimeUnit.SECONDS)

        // The thread is recorded after the wait, so close can see it once launch has returned.
        synchronized(subscriberThreads) {
            subscriberThreads.add(subscriberThread)
        }

        return subscriberThread
    }

    private fun pollQueue(queueName: String, onMessage: (MessageValue) -> Unit, queueReadySignal: CountDownLatch) {
        val queueUrl = resolveQueueUrl(queueName)
        logUsingServer(queueUrl)

        val consumerProps = clientServerConfig.clientProps.consumerProps
        // Settings are read as Strings; a missing or non-String value uses the default shown, and
        // a non-numeric String makes toInt throw, which ends the subscription through launch's
        // error handling.
        val waitTime = (consumerProps["wait.time.seconds"] as? String ?: "2").toInt()
        val maxMessages = (consumerProps["max.messages"] as? String ?: "10").toInt()
        val autoDelete = (consumerProps["auto.delete"] as? String ?: "true").toBoolean()

        // Clamps the settings, e.g. a configured wait of 20 s becomes 2 s and max.messages of 0 or
        // 25 becomes 1 or 10; the short wait keeps each long poll brief, so the loop rechecks the
        // interrupt flag often.
        val waitTimeConstrained = waitTime.coerceIn(0, 2)
        val maxMessagesConstrained = maxMessages.coerceIn(1, 10)

        // Releases launch only after the URL lookup and settings parsing have succeeded.
        queueReadySignal.countDown()
        consoleLogWithTag("Subscriber started listening to '$queueName'", executionMode)

        // Each pass long-polls once and processes the batch; an interrupt from close ends the loop
        // at the next check.
        while (!Thread.currentThread().isInterrupted) {
            try {
                val sqsMessages = receiveMessages(queueUrl, maxMessagesConstrained, waitTimeConstrained)
                // When interrupted, receiveMessages restores the flag and returns an empty list,
                // so this check stops the loop instead of polling again.
                if (Thread.currentThread().isInterrupted) break

                sqsMessages.forEach { sqsMessage ->
                    if (Thread.currentThread().isInterrupted) return@forEach
                    try {
                        // Extract message attributes as metadata
                        val metadata = mutableMapOf<String, Any?>()
                        // Each message attribute is decoded into metadata under its own name;
                        // headers stay empty.
                        sqsMessage.messageAttributes().forEach { (key, attribute) ->
                            metadata[key] = MessageAttributeCodec.decodeAttribute(attribute)
                        }

                        // Create MessageValue with body and metadata
                        val messageValue = MessageValue.factory.create(
                            topic = queueName,
                            headers = emptyMap(),
                            payload = BinaryValue(sqsMessage.body().toByteArray()),
                            metadata = metadata
                        )

                        // Errors from onMessage are caught per message below, so one failing
                        // message does not stop the rest of the batch.
                        onMessage(messageValue)
                        // Deletion happens only after onMessage returns normally; if it throws, or
                        // auto.delete is "false", the message stays in the queue and SQS may
                        // redeliver it after its visibility timeout.
                        if (autoDelete) {
                            deleteMessage(queueUrl, sqsMessage.receiptHandle())
                        }
                    } catch (e: Exception) {
                        if (e !is InterruptedException) {
                            consoleLogWithTag("Error processing message: ${e.message}", executionMode)
                        }
                    }
                }
            } catch (e: InterruptedException) {
                // Sets the flag again so the while condition also sees the interrupt.
                Thread.currentThread().interrupt()
                break
            } catch (e: Exception) {
                // Other errors pause 1000 ms before the next poll so a lasting failure does not
                // spin; an interrupt during the pause ends the loop.
                if (!Thread.currentThread().isInterrupted) {
                    debugLogWithTag("Error in subscription loop: ${e.message}", executionMode)
                    try {
                        Thread.sleep(1000)
                    } catch (e: InterruptedException) {
                        Thread.currentThread().interrupt()
                        break
                    }
                } else {
                    break
                }
            }
        }

        consoleLogWithTag("Stopped listening to queue: $queueName", executionMode)
    }

    /**
     * Every failure becomes an empty batch, so the polling loop treats an unreachable queue as
     * having no messages and keeps polling; "All" asks SQS for every message attribute.
     */
    private fun receiveMessages(queueUrl: String, maxMessages: Int, waitTime: Int): List<Message> {
        return try {
            val receiveRequest = ReceiveMessageRequest.builder()
                .queueUrl(queueUrl)
                .maxNumberOfMessages(maxMessages)
                .waitTimeSeconds(waitTime)
                .messageAttributeNames("All")
                .build()

            val response = sqsClient.receiveMessage(receiveRequest)
            response.messages()
        } catch (e: InterruptedException) {
            debugLogWithTag(
                "InterruptedException encountered during SQS SDK call to receive messages on $queueUrl",
                executionMode
            )
            // Catching InterruptedException clears the interrupt status, so it is set again here
            // for pollQueue to see.
            Thread.currentThread().interrupt()
            emptyList()
        } catch (e: Exception) {
            debugLogWithTag("Failed to receive messages: ${e.message}", executionMode)
            emptyList()
        }
    }

    /**
     * Interrupts every subscriber first and only then joins them, so they can stop in parallel;
     * each join waits up to 2000 ms, so three stuck threads delay close by up to 6 seconds.
     */
    override fun close() {
        synchronized(subscriberThreads) {
            if (subscriberThreads.isNotEmpty()) {
                debugLogWithTag("Shutting down ${subscriberThreads.size} SQS subscriber thread(s)...", executionMode)

                subscriberThreads.forEach { thread ->
                    runCatching { thread.interrupt() }
                }

                subscriberThreads.forEach { thread ->
                    runCatching {
                        thread.join(2000)
                        if (thread.isAlive) {
                            debugLogWithTag(
                                "Warning: SQS subscriber thread ${thread.name} did not terminate gracefully",
                                executionMode
                            )
                        }
                    }
                }
                // Threads still alive after their join are removed from the list too, and the
                // client is closed even while they run.
                subscriberThreads.clear()
                debugLogWithTag("SQS subscriber threads shutdown complete", executionMode)
            }
        }
        // runCatching discards any failure from closing the client.
        runCatching { sqsClient.close() }
    }

    /**
     * Any failure, including building the request, is logged and rethrown as a tagged
     * ContractException, which open turns into a failed result.
     */
    private fun publishMessage(queueUrl: String, messageValue: MessageValue) {
        try {
            val sendRequest = SqsSendBuilder().buildRequest(queueUrl, messageValue)
            val response = sqsClient.sendMessage(sendRequest)

            consoleLogWithTag(
                "Message published successfully to queue. MessageId: ${response.messageId()}",
                executionMode
            )
        } catch (e: Exception) {
            val errorMessage = "Failed to send message to SQS queue: ${e.message}"
            consoleLogWithTag(errorMessage, executionMode)
            throw ContractException(withTag(errorMessage, executionMode))
        }
    }

    /**
     * Failures are only logged, so a message whose delete fails may be delivered again.
     */
    private fun deleteMessage(queueUrl: String, receiptHandle: String) {
        try {
            val deleteRequest = DeleteMessageRequest.builder()
                .queueUrl(queueUrl)
                .receiptHandle(receiptHandle)
                .build()

            sqsClient.deleteMessage(deleteRequest)
        } catch (e: Exception) {
            debugLogWithTag("Failed to delete message: ${e.message}", executionMode)
        }
    }

    /**
     * Only successful lookups are cached; a failure throws before the put, so the next call for
     * that name asks SQS again, and two threads that both miss the cache both look up and the
     * later put wins.
     */
    private fun resolveQueueUrl(queueName: String): String {
        queueUrlCache[queueName]?.let { return it }

        val queueUrl = try {
            val getQueueRequest = GetQueueUrlRequest.builder().queueName(queueName).build()
            val getQueueResponse = sqsClient.getQueueUrl(getQueueRequest)
            getQueueResponse.queueUrl()
        } catch (e: QueueDoesNotExistException) {
            throw ContractException("Queue '$queueName' does not exist. Please create it first.")
        } catch (e: Exception) {
            throw ContractException("Failed to get queue URL for '$queueName': ${e.message}")
        }!!

        queueUrlCache[queueName] = queueUrl
        return queueUrl
    }

    /**
     * Only logs; the thread has already ended by the time this runs.
     */
    private fun logUncaughtException(labelKind: ExecutionMode, thread: Thread, e: Throwable) {
        consoleLogWithTag(
            "Uncaught exception in subscriber thread '${thread.name}': ${e.message}",
            labelKind
        )
    }
}
