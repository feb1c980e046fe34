/*
 * Sends and receives Kafka messages for contract runs. `open` turns an operation's message into a
 * record body, publishes it through a short-lived producer and wraps the outcome, success or
 * failure, in an `AsyncResult` with its elapsed time. `launch` starts a consumer thread that
 * assigns every partition of a topic, positions its offsets and reports them to the shared
 * `messageTracker`, then polls without end and hands each record to a callback as a
 * `MessageValue`. The tracker and the list of subscriber threads are shared across calls, and
 * `close` stops the tracker and then interrupts and joins every thread that `launch` registered.
 */
package io.ralraro.async.internal.client

import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.debugLogWithTag
import io.ralraro.async.withTag
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.constants.SchemaRegistryKind
import io.ralraro.async.constants.newLine
import io.ralraro.async.internal.avro.AvroPattern
import io.ralraro.async.internal.client.config.AsyncClientServerConfig
import io.ralraro.async.internal.client.config.SchemaRegistryProps
import io.ralraro.async.internal.execution.AsyncResult
import io.ralraro.async.internal.execution.MessageResult
import io.ralraro.async.internal.execution.operation.Operation
import io.ralraro.async.internal.execution.operation.OperationExchange
import io.ralraro.async.internal.pattern.jsonschema.JsonSchemaPattern
import io.ralraro.async.internal.messages.MessageBody
import io.ralraro.async.internal.messages.MessageValue
import io.ralraro.async.internal.report.TimeoutConfig
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.utilities.Flags
import io.ralraro.core.value.BinaryValue
import io.ralraro.core.value.StringValue
import io.ralraro.enterprise.log.EnterpriseConsoleLogKind

import java.time.Duration
import java.util.Properties
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.Callback
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.clients.producer.RecordMetadata
import org.apache.kafka.common.IsolationLevel
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.header.Headers
import org.apache.kafka.common.header.internals.RecordHeader
import org.apache.kafka.common.serialization.ByteArrayDeserializer
import org.apache.kafka.common.serialization.ByteArraySerializer
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.kafka.common.serialization.StringSerializer
import org.joda.time.Instant

class KafkaMessagingClient(
    private val brokerAddress: String,
    private val executionMode: ExecutionMode,
    private val resolver: Resolver,
    private val logMessages: Boolean = true,
    override val executionContext: TimeoutConfig,
    override val externalConfig: AsyncExternalConfig = AsyncExternalConfig(),
    override val clientServerConfig: AsyncClientServerConfig,
    override val protocol: AsyncProtocol = AsyncProtocol.KAFKA_PROTOCOL,
    private val schemaRegistryProps: SchemaRegistryProps?
) : AsyncClient, HandlerProvider {

    companion object ValueDecoder {
        /**
         * Null or zero-length header bytes become the empty string; anything else goes through
         * `JsonCodec.decodeJsonString`. `toHeaderMap` uses this for each incoming header value.
         */
        fun decodeBytes(bytes: ByteArray?): Any =
            if (bytes == null || bytes.isEmpty()) "" else JsonCodec.decodeJsonString(bytes)
    }

    /**
     * A null `schemaRegistryProps` leaves this null, so the producer gets no registry URL and
     * `valueSerializerClass` falls back to the byte-array serializer.
     */
    private val schemaRegistryUrl = schemaRegistryProps?.url
    /**
     * Holds the threads that `launch` started. Access is guarded by `synchronized` on this list,
     * because `launch` and `close` may run on different threads.
     */
    private val subscriberThreads = mutableListOf<Thread>()
    /**
     * Built once per client, so every subscriber and every `handler` read share one tracker. Its
     * isolation level comes from `isolationLevel()`, which reads only constructor properties and
     * so can run during initialization.
     */
    private val messageTracker = KafkaOffsetTracker(
        bootstrapServers = brokerAddress,
        adminProperties = clientServerConfig.adminProps,
        isolationLevel = isolationLevel()
    )

    /**
     * Asks the tracker afresh on each read, so two reads can return different values.
     */
    override val handler: ConnectionHandler
        get() = messageTracker.captureBoundary()

    private fun logBrokerUsage() {
        consoleLogWithTag("Using Kafka broker at: $brokerAddress", executionMode)
    }

    /**
     * Any exception from encoding or publishing is caught and reported as a `Result.Failure`
     * instead of being thrown. In both branches the duration is wall-clock milliseconds from
     * entry, so it includes producer creation and the blocking send.
     */
    override fun open(operation: Operation, exchange: OperationExchange, message: MessageValue?): AsyncResult {
        logBrokerUsage()
        val startTime = Instant.now()
        // A caller-supplied message takes priority; otherwise the operation generates one from the
        // resolver.
        val messageToSend = message ?: operation.generateMessage(resolver)

        if (logMessages) {
            consoleLogWithTag(
                message = "Sending a message on kafka topic '${operation.topic}':\n${messageToSend.describe()}",
                executionMode = executionMode,
                kind = EnterpriseConsoleLogKind.AsyncTraffic
            )
        }
        return try {
            // The message pattern decides the body form. Binary bodies are sent as raw bytes, and
            // native bodies as objects left to the serializer that `valueSerializerClass` picks.
            when (val messageBody = operation.messagePattern.toMessageRecord(messageToSend)) {
                is MessageBody.BinaryBody -> publish(operation, messageToSend, messageBody.bytes)
                is MessageBody.NativeBody -> publish(operation, messageToSend, messageBody.value)
            }

            AsyncResult(
                actualMessageResult = MessageResult.create(
                    message = messageToSend,
                    result = Result.Success(),
                    protocol = AsyncProtocol.KAFKA_PROTOCOL,
                    pattern = operation.messagePattern
                ),
                operationExchange = exchange,
                duration = Instant.now().millis - startTime.millis
            )
        } catch (e: Exception) {
            // The schema hint is appended directly to this text. It starts with a space and is
            // empty unless the pattern is Avro or JSON Schema and the text mentions "not found".
            val errorDetail = e.message ?: "Some error occurred while sending the message"

            AsyncResult(
                actualMessageResult = MessageResult.create(
                    message = messageToSend,
                    result = Result.Failure(errorDetail + schemaHint(operation.messagePattern.payloadPattern, errorDetail)),
                    protocol = AsyncProtocol.KAFKA_PROTOCOL
                ),
                operationExchange = exchange,
                duration = Instant.now().millis - startTime.millis
            )
        }
    }

    /**
     * Blocks the caller until the subscriber has recorded its starting offsets or has failed, or
     * for at most 10 seconds, and then also for the configured ready delay.
     */
    override fun launch(
        name: String,
        mode: ExecutionMode,
        topic: String,
        onMessage: (MessageValue) -> Unit
    ): Thread {
        logBrokerUsage()
        consoleLogWithTag("Subscribing to the topic: '$topic'...", mode)

        // `runSubscriber` counts this down after the tracker knows the starting offsets. Each
        // failure path in `runSubscriberSafely` counts it down as well, so `launch` is not held
        // for the full 10 seconds when subscribing fails.
        val latch = CountDownLatch(1)
        // Each subscriber gets its own tracker state, which is passed to the thread and used for
        // every offset update it makes.
        val state = messageTracker.newSubscriber()
        val subscriberThread = Thread {
            runSubscriberSafely(topic, onMessage, latch, state, mode)
        }

        // Only sees what escapes `runSubscriberSafely`, since that method already catches every
        // `Throwable` from the subscriber body.
        subscriberThread.uncaughtExceptionHandler =
            Thread.UncaughtExceptionHandler { thread, throwable ->
                logUncaughtException(mode, thread, throwable)
            }
        subscriberThread.start()
        // The boolean result of `await` is ignored, so after a 10-second timeout `launch` goes on
        // as if the subscriber were ready.
        latch.await(10, TimeUnit.SECONDS)
        Thread.sleep(executionContext.timeToWaitForSubscriberToBeReady)
        // The thread is registered only after the waits, so a `close` that runs during those waits
        // will not interrupt it.
        synchronized(subscriberThreads) { subscriberThreads.add(subscriberThread) }

        return subscriberThread
    }

    /**
     * The tracker is closed even when no threads were registered, because the early return comes
     * after it.
     */
    override fun close() {
        messageTracker.close()
        synchronized(subscriberThreads) {
            if (subscriberThreads.isEmpty()) return
            debugLogWithTag("Shutting down ${subscriberThreads.size} subscriber thread(s)...", executionMode)
            // All threads are interrupted before any join, so they shut down in parallel. The
            // joins then take at most 2 seconds each: for example, 3 stuck threads can hold
            // `close` for about 6 seconds.
            subscriberThreads.forEach { runCatching { it.interrupt() } }
            subscriberThreads.forEach { thread ->
                runCatching {
                    thread.join(2000)
                    if (thread.isAlive) debugLogWithTag("Warning: Subscriber thread ${thread.name} did not terminate gracefully", executionMode)
                }
            }
            subscriberThreads.clear()
            debugLogWithTag("Subscriber threads shutdown complete", executionMode)
        }
    }

    /**
     * A new producer is created and closed for every message. `.get()` blocks until the broker
     * acknowledges the send, or the send fails, which turns the asynchronous send into a
     * synchronous one.
     */
    fun <T> publish(
        operation: Operation,
        message: MessageValue,
        payload: T
    ) {
        val producerRecord = buildRecord(operation.topic, payload, message)
        val kafkaProducer = KafkaProducer<String, T>(buildProducerProps(operation, payload))
        try {
            kafkaProducer
                .send(producerRecord, Callback { metadata, exception ->
                    logSendResult(operation, metadata, exception)
                })
                .get()
        } catch (throwable: Throwable) {
            consoleLogWithTag("Failed to send the message on the topic '${operation.topic}': ${throwable.message}")
            // Rethrowing lets `open` turn the error into a failed `AsyncResult` with the schema
            // hint.
            throw throwable
        } finally {
            // `finally` flushes and closes the producer on both success and failure, so no
            // producer outlives this call.
            kafkaProducer.flush()
            kafkaProducer.close()
        }
    }

    private fun <T> buildRecord(
        topic: String,
        payload: T,
        message: MessageValue
    ): ProducerRecord<String, T> {
        // Header values are JSON-serialized, and a null value is sent as the serialized empty
        // string instead of being dropped.
        val headers = message.headers.map { (k, v) ->
            RecordHeader(k, JsonCodec.serialize(v ?: ""))
        }
        val key = message.key?.toStringLiteral()
        // The record always goes to partition 0, whatever the topic's partition count. A null key
        // is allowed.
        return ProducerRecord(topic, 0, key, payload, headers)
    }

    private fun runSubscriber(
        topic: String,
        onMessage: (MessageValue) -> Unit,
        latch: CountDownLatch,
        state: PartitionState
    ) {
        // The default `auto.offset.reset` is "latest" unless consumer or admin properties override
        // it. The value is read before the mock-mode override below, so `seekOffsets` still sees
        // the configured setting.
        val props = buildConsumerProps()
        val autoOffsetReset = props.getProperty("auto.offset.reset")
        // Mock mode positions offsets explicitly instead of relying on the automatic reset
        if (executionMode == ExecutionMode.MOCK) props["auto.offset.reset"] = "none"
        // `use` closes the consumer when `pollLoop` ends, which only happens when it throws.
        KafkaConsumer<String, ByteArray>(props).use { consumer ->
            val partitions = fetchPartitions(topic, consumer)
            // Partitions are assigned by hand rather than subscribed through the group, so every
            // partition of the topic is read by this consumer.
            consumer.assign(partitions)
            seekOffsets(consumer, partitions, autoOffsetReset)

            // These are the positions after seeking. The tracker records them as this subscriber's
            // start before the latch is released.
            val offsets = partitions.associateWith { consumer.position(it) }
            messageTracker.assignOffsets(state, offsets)

            latch.countDown()
            consoleLogWithTag("Subscriber started listening to '$topic'", executionMode)

            pollLoop(consumer, partitions, state, onMessage)
        }
    }

    private fun seekOffsets(
        consumer: KafkaConsumer<String, ByteArray>,
        partitions: List<TopicPartition>,
        autoOffsetReset: String?
    ) {
        // The `RALRARO_KAFKA_SEEK_TO_BEGINNING` flag overrides every other positioning rule and
        // skips the commit below.
        if (Flags.getBooleanValue("RALRARO_KAFKA_SEEK_TO_BEGINNING", false)) {
            consumer.seekToBeginning(consumer.assignment())
            return
        }
        if (autoOffsetReset == "latest") consumer.seekToEnd(consumer.assignment())
        // In mock mode with "earliest", each partition resumes from its committed offset, or from
        // the beginning if it has none. For example, with a committed offset of 42 on p0 and none
        // on p1, p0 seeks to 42 and p1 to its start.
        if (autoOffsetReset == "earliest" && executionMode == ExecutionMode.MOCK) {
            val committed = consumer.committed(consumer.assignment())
            for (p in partitions) {
                val committedOffset = committed[p]?.offset()
                if (committedOffset == null) consumer.seekToBeginning(listOf(p)) else consumer.seek(p, committedOffset)
            }
        }
        // Commits synchronously after the offsets are positioned and before the first poll.
        consumer.commitSync()
    }

    @Suppress("InfiniteLoopStatement")
    private fun pollLoop(
        consumer: KafkaConsumer<String, ByteArray>,
        partitions: List<TopicPartition>,
        state: PartitionState,
        onMessage: (MessageValue) -> Unit
    ): Nothing {
        // Never returns normally. It ends only when `poll`, `sleep` or a callback throws, for
        // example when `close` interrupts the thread.
        while (true) {
            val records = consumer.poll(Duration.ofMillis(100))
            records.forEach { record -> handleRecord(record, state, onMessage) }
            // After each batch the tracker gets the consumer's current position for every assigned
            // partition, including partitions that had no records in this batch.
            partitions.forEach { partition -> messageTracker.advancePosition(state, partition, consumer.position(partition)) }
            // An empty poll adds a 100 ms pause. A non-empty one commits the batch synchronously,
            // on top of the auto-commit enabled in the consumer properties.
            if (records.isEmpty) Thread.sleep(100) else consumer.commitSync()
        }
    }

    private fun handleRecord(
        record: ConsumerRecord<String, ByteArray>,
        state: PartitionState,
        onMessage: (MessageValue) -> Unit
    ) {
        val partition = TopicPartition(record.topic(), record.partition())
        // The position moves to the record's own offset before the callback, and to the next
        // offset after it. While `onMessage` runs, the tracker shows this record as the one being
        // handled; for offset 7 the position goes to 7, then to 8.
        messageTracker.advancePosition(state, partition, record.offset())
        // The marker is attached to the message, so whoever handles it can refer back to this
        // record's position.
        val marker = messageTracker.createPosition(state, partition, record.offset())
        val messageValue = MessageValue.factory.create(
            topic = record.topic(),
            headers = toHeaderMap(record.headers()),
            payload = BinaryValue(record.value()),
            key = record.key()?.let { StringValue(it) }
        ).copyWith(marker = marker)
        onMessage(messageValue)

        messageTracker.advancePosition(state, partition, record.offset() + 1)
    }

    fun fetchPartitions(
        topic: String,
        consumer: KafkaConsumer<String, ByteArray>
    ): List<TopicPartition> {
        // Waits 100, 200, 300 and 400 ms between the five attempts and not after the last. Each
        // `partitionsFor` call may take up to 5 seconds, so the worst case is about 26 seconds
        // before the `ContractException`.
        val maxRetries = 5
        for (attempt in 0 until maxRetries) {
            try {
                consoleLogWithTag("Attempt ${attempt + 1}: Fetching partitions for '$topic'...", executionMode)
                val partitions = consumer.partitionsFor(topic, Duration.ofSeconds(5))
                // A null or empty result counts as "not yet available", since a new topic may not
                // have its metadata ready.
                val partitionList = partitions?.map { TopicPartition(it.topic(), it.partition()) }.orEmpty()
                if (partitionList.isNotEmpty()) return partitionList
                consoleLogWithTag("Attempt ${attempt + 1}: No partitions found for '$topic' yet", executionMode)
            } catch (e: Exception) {
                consoleLogWithTag("Attempt ${attempt + 1}: Error fetching partitions for '$topic': ${e.message}", executionMode)
            }

            if (attempt < maxRetries - 1) Thread.sleep(100L * (attempt + 1))
        }

        consoleLogWithTag("Failed to fetch partitions for '$topic' after $maxRetries attempts", executionMode)
        throw ContractException(withTag("No partitions found for topic: $topic", executionMode))
    }

    private fun buildProducerProps(
        operation: Operation,
        payload: Any?
    ): Properties {
        val props = Properties()
        val serializerClass = valueSerializerClass(operation.messagePattern.payloadPattern, payload)

        // These defaults are overridden by the later `putAll` calls. Admin properties win over
        // client producer properties on duplicate keys, and external producer properties win over
        // both.
        props["bootstrap.servers"] = brokerAddress
        props["key.serializer"] = StringSerializer::class.qualifiedName
        props["value.serializer"] = serializerClass
        // Sets a 30-second cap on how long send may block; any property added later can still
        // replace it.
        props["max.block.ms"] = 30000

        if (!schemaRegistryUrl.isNullOrBlank()) {
            props["schema.registry.url"] = schemaRegistryUrl
        }

        props.putAll(clientServerConfig.clientProps.producerProps + clientServerConfig.adminProps)
        props.putAll(externalConfig.producerProperties)

        debugLogWithTag("producer properties: $props", executionMode)
        return props
    }

    /**
     * Returns either a leading-space hint or an empty string, so callers can append it to an error
     * message without checks.
     */
    fun schemaHint(pattern: Pattern, message: String): String =
        if ((pattern is AvroPattern || pattern is JsonSchemaPattern) &&
            message.contains("not found", ignoreCase = true)
        ) {
            " Configure 'value.subject.name.strategy' in producer properties if the Schema Registry subject referenced in the AsyncAPI specification differs from the Kafka topic value subject."
        } else {
            ""
        }

    /**
     * The branches are checked in order, so a `ByteArray` payload always gets the byte-array
     * serializer. For example, an Avro pattern with a String payload and a Confluent registry URL
     * gets `KafkaAvroSerializer`, but with no URL or a non-Confluent registry it falls back to
     * bytes.
     */
    fun valueSerializerClass(pattern: Pattern?, payload: Any?): String =
        when {
            payload is ByteArray -> ByteArraySerializer::class.java.name
            schemaRegistryUrl.isNullOrBlank() -> ByteArraySerializer::class.java.name
            schemaRegistryProps?.kind != SchemaRegistryKind.CONFLUENT -> ByteArraySerializer::class.java.name
            pattern is AvroPattern -> loadSerializerClass(
                className = "io.confluent.kafka.serializers.KafkaAvroSerializer",
                artifact = "io.confluent:kafka-avro-serializer"
            )
            pattern is JsonSchemaPattern -> loadSerializerClass(
                className = "io.confluent.kafka.serializers.json.KafkaJsonSchemaSerializer",
                artifact = "io.confluent:kafka-json-schema-serializer"
            )
            else -> ByteArraySerializer::class.java.name
        }

    private fun loadSerializerClass(className: String, artifact: String): String =
        try {
            // `Class.forName` only checks that the class is on the classpath. Its name is returned
            // for the producer properties, and a missing class becomes an `IllegalStateException`
            // naming the required artifact.
            Class.forName(className).name
        } catch (exception: ClassNotFoundException) {
            throw IllegalStateException(
                "Confluent Schema Registry requires the '$artifact' dependency to publish this payload.",
                exception
            )
        }

    private fun buildConsumerProps(): Properties {
        val props = Properties()
        props["key.deserializer"] = StringDeserializer::class.qualifiedName
        props["value.deserializer"] = ByteArrayDeserializer::class.qualifiedName
        props["bootstrap.servers"] = brokerAddress
        // A random UUID makes every consumer its own group, so subscribers never share partitions
        // or committed offsets with each other.
        props["group.id"] = "ralraro-${executionMode.name}-groupId-${UUID.randomUUID()}"
        props["enable.auto.commit"] = "true"
        props["auto.offset.reset"] = "latest"
        props["client.id"] = "ralraro-${executionMode.name}-clientId"
        // Admin properties override client consumer properties, and external consumer properties
        // override both as well as the defaults above.
        props.putAll(clientServerConfig.clientProps.consumerProps + clientServerConfig.adminProps)
        props.putAll(externalConfig.consumerProperties)
        debugLogWithTag("consumer properties: $props", executionMode)
        return props
    }

    private fun isolationLevel(): IsolationLevel {
        // Checks external consumer properties first, then admin properties, then client consumer
        // properties. Only the exact string "read_committed" selects `READ_COMMITTED`; anything
        // else, including no setting, means `READ_UNCOMMITTED`.
        val configuredIsolation = externalConfig.consumerProperties["isolation.level"]
            ?: clientServerConfig.adminProps["isolation.level"]
            ?: clientServerConfig.clientProps.consumerProps["isolation.level"]
        return if (configuredIsolation?.toString() == "read_committed") {
            IsolationLevel.READ_COMMITTED
        } else {
            IsolationLevel.READ_UNCOMMITTED
        }
    }

    private fun toHeaderMap(kafkaHeaders: Headers): Map<String, Any> {
        // Returns at once when there are no headers.
        if (!kafkaHeaders.iterator().hasNext()) return emptyMap()

        // Keeps every header whose key and value can be read without an error and are not null
        return kafkaHeaders
            .filter { runCatching { it.key() != null && it.value() != null }.getOrDefault(false) }
            .associate { it.key() to decodeBytes(it.value()) }
    }

    private fun runSubscriberSafely(
        topic: String,
        onMessage: (MessageValue) -> Unit,
        latch: CountDownLatch,
        state: PartitionState,
        mode: ExecutionMode
    ) {
        // The `finally` block marks the subscriber state as failed in every case, so the tracker
        // never keeps a stopped subscriber as active. A caught error reaches `failSubscriber`
        // twice: first with its own exception, then with the generic stop.
        try {
            runSubscriber(topic, onMessage, latch, state)
        } catch (exception: InterruptedException) {
            messageTracker.failSubscriber(state, exception)
            debugLogWithTag("The subscriber thread is interrupted. Shutting down the subscriber..", mode)
            latch.countDown()
        } catch (throwable: Throwable) {
            messageTracker.failSubscriber(state, throwable)
            // An exception whose cause is an `InterruptedException` is treated as a shutdown and
            // logged only at debug level, not as a subscription failure.
            if (throwable.cause is InterruptedException) {
                debugLogWithTag(
                    "The subscriber thread is interrupted. Shutting down the subscriber. Reason/s: ${throwable.message}",
                    mode
                )
                latch.countDown()
            } else {
                consoleLogWithTag("Failed to subscribe to the topic '$topic':$newLine${throwable.message}", mode)
                consoleLogWithTag(
                    message = "Ensure that kafka broker is running on the specified broker server urls.",
                    executionMode = mode
                )
                // Releases `launch`, which may still be waiting on the latch when partition lookup
                // or offset setup fails.
                latch.countDown()
                debugLogWithTag("Subscriber thread exiting due to error: ${throwable.message}", mode)
            }
        } finally {
            messageTracker.failSubscriber(state, IllegalStateException("Subscriber for '$topic' stopped"))
        }
    }

    private fun logUncaughtException(mode: ExecutionMode, thread: Thread, throwable: Throwable) {
        consoleLogWithTag("Uncaught exception in subscriber thread '${thread.name}': ${throwable.message}", mode)
    }

    /**
     * On failure this logs the error and throws a `ContractException` from the send callback.
     * Success is logged only for operations whose send completes without an exception.
     */
    private fun logSendResult(operation: Operation, metadata: RecordMetadata?, e: Exception?) {
        if (e != null) {
            val errorMessage = "Some error occurred while sending the message: ${e.message ?: ""}"
            consoleLogWithTag(errorMessage, executionMode)
            throw ContractException(withTag(errorMessage, executionMode))
        } else {
            consoleLogWithTag("Message published successfully on topic '${operation.topic}'", executionMode)
        }
    }
}
