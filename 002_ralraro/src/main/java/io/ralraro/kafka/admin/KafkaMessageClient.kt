/*
 * Wraps Kafka consumers and producers for subscribing to topics and publishing single records.
 * startSubscriber runs each consumer on its own thread: the thread assigns partitions, optionally
 * rewinds them, commits and then polls forever. Each polled record is stored in a shared list and
 * also passed to the caller's callback. getMessagesByTopic reads that list under its lock. publish
 * sends one record, waits for the result and then closes the producer, so each producer serves a
 * single publish, while stopSubscribers interrupts and joins every started thread.
 */
package io.ralraro.kafka.admin

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.asString
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.debugLogWithTag
import io.ralraro.async.core.withTag
import io.ralraro.async.core.constants.newLine
import io.ralraro.async.core.constants.read
import io.ralraro.async.core.correlation.MessageEntry
import io.ralraro.async.core.correlation.message.parseValue
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.Flags
import io.ralraro.core.value.BinaryValue
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.clients.producer.RecordMetadata
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.header.Headers
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class KafkaMessageClient(private val executionMode: ExecutionMode) {
    companion object {
        fun getAvailableServers(executionMode: ExecutionMode): Set<String> {
            // Splits on commas, drops blank entries and removes duplicates, so "a:9092,,a:9092"
            // gives the single server "a:9092".
            val servers = read("AVAILABLE_SERVERS").split(",").filter { it.isNotBlank() }.toSet()
            // An unset or comma-only value such as "," leaves nothing after filtering and is
            // rejected here.
            if (servers.isEmpty())
                throw ContractException(withTag("Available servers cannot be empty. Please provide at least one as environment variable or system property with name AVAILABLE_SERVERS.", executionMode))
            return servers
        }

        fun getAvailableProtocols(executionMode: ExecutionMode): Set<String> {
            // Parsed the same way as the server list; blank entries are dropped before the
            // emptiness check.
            val servers = read("AVAILABLE_PROTOCOLS").split(",").filter { it.isNotBlank() }.toSet()
            if (servers.isEmpty())
                throw ContractException(withTag("Available protocols cannot be empty. Please provide at least one as environment variable or system property with name AVAILABLE_PROTOCOLS.", executionMode))
            return servers
        }

        /**
         * Reads the bytes as JSON, falling back to a UTF-8 string; null or empty input gives an empty string.
         */
        fun parseBytes(bytes: ByteArray?): Any {
            if (bytes == null || bytes.isEmpty()) return ""
            val value = try {
                // Jackson maps JSON objects to maps, arrays to lists and scalars to their own
                // types; plain text such as hello is not valid JSON, so it throws and falls back
                // to a UTF-8 string.
                ObjectMapper().readValue(bytes, Any::class.java)
            } catch (jsonError: Throwable) {
                try {
                    String(bytes, Charsets.UTF_8)
                } catch (stringError: Throwable) {
                    System.err.println("[KafkaClient] Failed to convert ByteArray to value: ${stringError.message}")
                    throw IllegalArgumentException(
                        "Failed to convert ByteArray to value. JSON error: ${jsonError.message}, String error: ${stringError.message}",
                        stringError
                    )
                }
            }
            // readValue yields null for the JSON literal null, so bytes spelling null come back as
            // the string "null".
            return value ?: String(bytes, Charsets.UTF_8)
        }
    }

    /**
     * Started subscriber threads; every access locks on this list, so startSubscriber and
     * stopSubscribers can be called from different threads.
     */
    private val threads = mutableListOf<Thread>()
    /**
     * Written by subscriber threads and read by getMessagesByTopic; every access locks on this
     * list.
     */
    private val receivedRecords = mutableListOf<ConsumerRecord<String, ByteArray>>()

    fun startSubscriber(
        consumer: KafkaConsumer<String, ByteArray>,
        topics: List<String>,
        seekToBeginning: Boolean = Flags.getBooleanValue("RALRARO_KAFKA_SEEK_TO_BEGINNING", false),
        callback: (MessageEntry) -> Unit,
    ): Thread {
        consoleLogWithTag("Subscribing to the topics: '${topics.joinToString(",")}'...", executionMode)

        // The subscriber counts this down once its partitions are assigned and committed, so the
        // method returns when the subscriber is ready or after ten seconds, whichever comes first.
        val latch = CountDownLatch(1)
        val subscriberThread = Thread { runSubscriberSafely(consumer, topics, seekToBeginning, callback, latch) }
        subscriberThread.start()
        latch.await(10, TimeUnit.SECONDS)

        synchronized(threads) { threads.add(subscriberThread) }
        return subscriberThread
    }

    fun stopSubscribers() {
        synchronized(threads) {
            // Interrupting all threads before joining any lets them shut down together; each join
            // then waits at most one second.
            threads.forEach { it.interrupt() }
            threads.forEach { it.join(1000) }
        }
    }

    fun <T> publish(topic: String, record: ProducerRecord<String, T>, producer: KafkaProducer<String, T>) {
        try {
            // get() blocks until the send completes; a failure logged by onSendComplete also
            // surfaces here and is rethrown.
            producer.send(record, { metadata, exception -> onSendComplete(topic, metadata, exception) }).get()
        } catch (e: Throwable) {
            consoleLogWithTag("Failed to send the message on the topic '${topic}': ${e.message}")
            throw e
        } finally {
            // Runs on success and failure alike, so the producer is always closed and cannot be
            // used for another publish.
            producer.flush()
            producer.close()
        }
    }

    fun getMessagesByTopic(): Map<String, List<MessageEntry>> {
        synchronized(receivedRecords) {
            // Builds entries from every record stored since the subscribers started. Values go
            // from bytes to a parsed object, then to a string, then through parseValue; headers
            // are parsed the same way.
            return receivedRecords.groupBy { it.topic() }.mapValues { (_, records) ->
                records.map { record ->
                    val headers = record.headers().toMap()
                    val value = parseValue(asString(parseBytes(record.value())))
                    MessageEntry(headers, value, record.topic())
                }
            }
        }
    }

    private fun runSubscriber(
        consumer: KafkaConsumer<String, ByteArray>,
        topics: List<String>,
        seekToBeginning: Boolean = false,
        callback: (MessageEntry) -> Unit,
        latch: CountDownLatch,
    ) {
        val topicPartitions = topics.flatMap { topic -> fetchPartitionsWithRetry(topic, consumer) }
        // Manual assignment takes every partition found for each topic, with no consumer group
        // subscription.
        consumer.assign(topicPartitions)

        if (seekToBeginning)
            seekToBeginning(consumer)

        // Commits the starting positions before signalling readiness to startSubscriber.
        consumer.commitSync()
        latch.countDown()
        consoleLogWithTag("Subscriber started listening to ${topics.joinToString(", ") { "'$it'" }}", executionMode)

        while (true) {
            val records = consumer.poll(Duration.ofMillis(100))
            // When a poll returns nothing, the loop waits a further 100 ms before polling again.
            if (records.isEmpty) {
                Thread.sleep(100)
                continue
            }

            records.forEach { record ->
                synchronized(receivedRecords) { receivedRecords.add(record) }
                val messageEntry = MessageEntry.create(
                    topic = record.topic(),
                    headers = record.headers().toMap(),
                    messagePayload = BinaryValue(record.value()),
                    extraInfo = mapOf("TIMESTAMP" to record.timestamp())
                )
                // If the callback throws, the loop ends and that record's offset is not committed.
                callback.invoke(messageEntry)
                // Commits after each record, so offsets advance one record at a time.
                consumer.commitSync()
            }
        }
    }

    private fun fetchPartitionsWithRetry(topic: String, consumer: KafkaConsumer<String, ByteArray>): List<TopicPartition> {
        val maxRetries = 3

        // Three attempts with waits of 100, 200 and 300 ms; the return inside the inline lambda
        // leaves the whole method. A null result counts as success and gives an empty list.
        repeat(maxRetries) { attempt ->
            try {
                consoleLogWithTag("Attempt ${attempt + 1}: Fetching partitions for '$topic'...", executionMode)
                return consumer.partitionsFor(topic, Duration.ofSeconds(5))
                    ?.map { TopicPartition(it.topic(), it.partition()) } ?: emptyList()
            } catch (e: Exception) {
                consoleLogWithTag("Attempt ${attempt + 1}: Error fetching partitions for '$topic': ${e.message}", executionMode)
                Thread.sleep(100L * (attempt + 1))
            }
        }

        consoleLogWithTag("Failed to fetch partitions for '$topic' after $maxRetries attempts", executionMode)
        // Reached only when all three attempts threw.
        throw ContractException(withTag("No partitions found for topic: $topic", executionMode))
    }

    private fun seekToBeginning(consumer: KafkaConsumer<String, ByteArray>) {
        // Kafka applies these seeks lazily, so the rewind takes effect on the next poll.
        consumer.assignment().forEach { topicPartition ->
            consumer.seekToBeginning(listOf(topicPartition))
        }
    }

    // Keeps every header whose key and value can be read, with the value parsed from its bytes.
    private fun Headers.toMap(): Map<String, Any> {
        if (!iterator().hasNext()) return emptyMap()
        // If two headers share a key, associate keeps the last one.
        return filter { header -> runCatching { header.key() != null && header.value() != null }.getOrDefault(false) }
            .associate { header -> header.key() to parseBytes(header.value()) }
    }

    /**
     * Interruptions, whether thrown directly or found as the cause of another exception, end the
     * subscriber quietly. Any other failure is logged and rethrown, which ends the thread.
     */
    private fun runSubscriberSafely(
        consumer: KafkaConsumer<String, ByteArray>,
        topics: List<String>,
        seekToBeginning: Boolean,
        callback: (MessageEntry) -> Unit,
        latch: CountDownLatch
    ) {
        try {
            runSubscriber(consumer, topics, seekToBeginning, callback, latch)
        } catch (_: InterruptedException) {
            debugLogWithTag("The subscriber thread is interrupted. Shutting down the subscriber..", executionMode)
        } catch (e: Throwable) {
            if (e.cause is InterruptedException) debugLogWithTag(
                "The subscriber thread is interrupted. Shutting down the subscriber. Reason/s: ${e.message}", executionMode
            )
            else {
                consoleLogWithTag("Failed to subscribe to the topics '${topics.joinToString(",")}':$newLine${e.message}", executionMode)
                consoleLogWithTag("Ensure that kafka broker is running on the specified broker server urls.", executionMode)
                throw e
            }
        }
    }

    /**
     * A send error is logged and raised as a ContractException with the tagged message; success
     * only logs the topic.
     */
    private fun onSendComplete(topic: String, metadata: RecordMetadata?, exception: Exception?) {
        if (exception != null) {
            val errorMsg = "Some error occurred while sending the message: ${exception.message ?: ""}"
            consoleLogWithTag(errorMsg, executionMode)
            throw ContractException(withTag(errorMsg, executionMode))
        }
        consoleLogWithTag("Message published successfully on topic '$topic'", executionMode)
    }
}
