/*
 * Wraps one Kafka AdminClient, built from the bootstrap servers plus shared admin properties, to
 * create missing topics, probe connectivity and count messages per topic. Topic creation first
 * lists existing names and submits only the rest, treating already-exists failures as non-fatal.
 * Message counting opens a short-lived consumer to read beginning and end offsets per partition.
 * All methods share the one admin client, and getMessageCounts closes it, so the other calls
 * belong before it.
 */
package io.ralraro.kafka.admin

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.debugLogWithTag
import org.apache.kafka.clients.admin.AdminClient
import org.apache.kafka.clients.admin.AdminClientConfig
import org.apache.kafka.clients.admin.ListTopicsOptions
import org.apache.kafka.clients.admin.NewTopic
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.errors.TopicExistsException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

/**
 * Being AutoCloseable lets callers wrap it in use; executionMode is handed to each console log
 * call.
 */
class KafkaAdmin(
    private val bootstrapServers: String,
    private val executionMode: ExecutionMode,
) : AutoCloseable {
    private val adminClient: AdminClient

    init {
        // Kotlin map plus lets the right side win on duplicate keys, so a bootstrap entry in
        // getAdminProperties would replace the constructor value.
        val props =
            mapOf(
                AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG to bootstrapServers,
            ) + KafkaClientConfig.getAdminProperties()
        debugLogWithTag("kafka admin properties: $props")

        adminClient = AdminClient.create(props)
    }

    fun createTopics(
        topics: List<String>,
        partitions: Int = 1,
        replicationFactor: Short = 1,
    ) {
        try {
            // If listing fails this is an empty set, so every topic is submitted and any that
            // already exists surfaces as TopicExistsException, handled below.
            val existingTopics = findExistingTopics()
            if (existingTopics.isNotEmpty()) {
                consoleLogWithTag("These topics already exist, hence skipping the creation of the same: ${existingTopics.joinToString(", ")}", executionMode)
            }
            // For topics [a, b, c] with existing {b}, only [a, c] are submitted.
            val newTopics = topics.filter { it !in existingTopics }
            if (newTopics.isEmpty()) {
                consoleLogWithTag("All topics already exist. No new topics created.", executionMode)
                return
            }

            val topicList = newTopics.map { NewTopic(it, partitions, replicationFactor) }

            val result = adminClient.createTopics(topicList)
            // Blocks up to 5 seconds for all creations; a TimeoutException reaches the generic
            // handler and is rethrown.
            result.all().get(5, TimeUnit.SECONDS)
            consoleLogWithTag("Topics created successfully: ${newTopics.joinToString(", ")}", executionMode)
        } catch (e: ExecutionException) {
            // Broker errors arrive wrapped in ExecutionException; only a TopicExistsException
            // cause is swallowed, anything else is logged and rethrown.
            if (e.cause is TopicExistsException) {
                consoleLogWithTag("Some topics already exist: ${e.message}", executionMode)
            } else {
                consoleLogWithTag("Error creating topics: ${e.message}", executionMode)
                e.printStackTrace()

                throw e
            }
        } catch (e: TopicExistsException) {
            consoleLogWithTag("Some topics already exist: ${e.message}", executionMode)
        } catch (e: Exception) {
            consoleLogWithTag("Error creating topics: ${e.message}", executionMode)
            e.printStackTrace()

            throw e
        }
    }

    private fun findExistingTopics(): Set<String> {
        return try {
            // Waits at most 2 seconds; any Throwable, timeout included, falls back to an empty set
            // instead of aborting creation.
            adminClient.listTopics().names().get(2, TimeUnit.SECONDS)
        } catch (e: Throwable) {
            consoleLogWithTag("Some error occurred while finding existing topics: ${e.message}", executionMode)
            e.printStackTrace()
            consoleLogWithTag("Hence, assuming no topics exist..", executionMode)
            return emptySet()
        }
    }

    fun checkConnection(): Boolean {
        return try {
            // Listing topic names doubles as the probe: an answer within 5 seconds gives true, any
            // exception gives false.
            adminClient.listTopics().names().get(5, TimeUnit.SECONDS)
            consoleLogWithTag("Kafka server is running at the specified bootstrap servers.", executionMode)
            true
        } catch (e: Exception) {
            consoleLogWithTag("Unable to connect to Kafka server: ${e.message}", executionMode)
            false
        }
    }

    // Closes the admin client once the counts have been read.
    fun getMessageCounts(): Map<String, Int> {
        return try {
            // use closes the admin client when the block exits, whether it returns or throws.
            adminClient.use { admin ->
                val topics = admin.listTopics(ListTopicsOptions().listInternal(true)).names().get()
                val props =
                    KafkaClientConfig(bootstrapServers, executionMode).getConsumerProperties()
                // The consumer comes from a fresh KafkaClientConfig and is closed by use once
                // every topic is counted.
                KafkaConsumer<Any, Any>(props).use { consumer ->
                    topics!!
                        .associateWith { topic ->
                            val partitionInfos = consumer.partitionsFor(topic)

                            // message count of a topic: sum of (end - beginning) offsets over its partitions
                            val endOffsets =
                                partitionInfos
                                    .map { TopicPartition(it.topic(), it.partition()) }
                                    .let { topicPartitions ->
                                        val beginningOffsets = consumer.beginningOffsets(topicPartitions)
                                        val endOffsets = consumer.endOffsets(topicPartitions)

                                        // Partitions with offsets 0 to 10 and 5 to 8 give 10 + 3 =
                                        // 13; an offset missing from either map counts as 0.
                                        topicPartitions.sumOf { partition ->
                                            val startOffset = beginningOffsets[partition] ?: 0L
                                            val endOffset = endOffsets[partition] ?: 0L
                                            endOffset - startOffset
                                        }
                                    }
                            // The Long sum is narrowed by toInt below, which keeps only the low 32
                            // bits.
                            endOffsets
                        }.mapValues { it.value.toInt() }
                }
            }
        } catch (e: Throwable) {
            // Any failure is logged and gives an empty map.
            consoleLogWithTag("Some error occurred while counting messages: ${e.message}", executionMode)
            e.printStackTrace()
            emptyMap()
        }
    }

    override fun close() {
        adminClient.close()
    }
}
