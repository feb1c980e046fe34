/*
 * Wraps Kafka's AdminClient as an AdminClient2, built once in the constructor from the bootstrap
 * servers merged with the admin properties. Declaring topics first lists the existing topics and
 * creates only the missing ones, treating already-exists errors as non-fatal. Availability is a
 * timed topic listing. Message counts come from the beginning and end offsets seen by a
 * short-lived consumer, without reading any records. Close releases the admin client within five
 * seconds.
 */
package io.ralraro.async.internal.client.admin

import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.debugLogWithTag
import io.ralraro.async.internal.client.config.AsyncClientServerConfig
import org.apache.kafka.clients.admin.AdminClient
import org.apache.kafka.clients.admin.ListTopicsOptions
import org.apache.kafka.clients.admin.NewTopic
import org.apache.kafka.clients.consumer.ConsumerConfig.AUTO_OFFSET_RESET_CONFIG
import org.apache.kafka.clients.consumer.ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG
import org.apache.kafka.clients.consumer.ConsumerConfig.CLIENT_ID_CONFIG
import org.apache.kafka.clients.consumer.ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG
import org.apache.kafka.clients.consumer.ConsumerConfig.GROUP_ID_CONFIG
import org.apache.kafka.clients.consumer.ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG
import org.apache.kafka.clients.consumer.ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.errors.TopicExistsException
import org.apache.kafka.common.serialization.ByteArrayDeserializer
import org.apache.kafka.common.serialization.StringDeserializer
import java.time.Duration
import java.util.Properties
import java.util.UUID
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

class KafkaAdminClient(
    private val bootstrapServers: String,
    private val executionMode: ExecutionMode,
    override val config: AsyncClientServerConfig,
) : AdminClient2 {

    private val adminClient: AdminClient

    init {
        val commonProps = mapOf(BOOTSTRAP_SERVERS_CONFIG to bootstrapServers)
        // Map plus lets the right side win, so a "bootstrap.servers" entry in adminProps overrides
        // the constructor argument. The debug log prints every admin property, including any
        // credentials.
        val finalProps = commonProps + config.adminProps
        debugLogWithTag("kafka admin properties: $finalProps", executionMode)
        adminClient = AdminClient.create(finalProps)
    }

    override fun declareTopics(
        topics: List<String>,
        partitions: Int,
        replicationFactor: Short
    ) {
        try {
            // If listing fails or takes longer than two seconds, the set is empty, so every
            // requested topic is sent for creation and the TopicExistsException handling below
            // deals with duplicates.
            val existingTopics = listExistingTopics()
            
            if (existingTopics.isNotEmpty()) {
                // The logged names are every topic on the cluster, not just the requested ones.
                consoleLogWithTag("These topics already exist, hence skipping the creation of the same: " + existingTopics.joinToString(", "), executionMode)
            }
            
            // For example, requested [a, b] with existing {b, c} creates only [a].
            val topicsToCreate = topics.filter { it !in existingTopics }
            
            if (topicsToCreate.isEmpty()) {
                consoleLogWithTag("All topics already exist. No new topics created.", executionMode)
                return
            }
            
            val newTopics = topicsToCreate.map { topicName ->
                NewTopic(topicName, partitions, replicationFactor)
            }
            
            // The whole batch shares one result and waits at most five seconds. A timeout reaches
            // the generic catch and is rethrown.
            adminClient.createTopics(newTopics).all().get(5, TimeUnit.SECONDS)
            consoleLogWithTag("Topics created successfully: " + topicsToCreate.joinToString(", "), executionMode)
        } catch (e: ExecutionException) {
            // An already-exists cause, for instance from a topic created between listing and
            // creation, is only logged. Any other cause is rethrown.
            if (e.cause is TopicExistsException) {
                consoleLogWithTag(
                    "Some topics already exist: ${e.message}",
                    executionMode
                )

            } else {
                consoleLogWithTag(
                    "Error creating topics: ${e.message}",
                    executionMode
                )
                e.printStackTrace()
                throw e
            }
        } catch (e: TopicExistsException) {
            consoleLogWithTag(
                "Some topics already exist: ${e.message}",
                executionMode
            )
        } catch (e: Exception) {
            consoleLogWithTag("Error creating topics: ${e.message}", executionMode)
            e.printStackTrace()
            throw e
        }
    }
    
    override fun isAvailable(): Boolean {
        return try {
            val topics = adminClient.listTopics()
            // The names are fetched only to prove the cluster answers within ten seconds, and are
            // then discarded.
            topics.names().get(10, TimeUnit.SECONDS)
            consoleLogWithTag("Kafka server is running at the specified bootstrap servers.", executionMode)
            true
        } catch (e: Exception) {
            consoleLogWithTag("Unable to connect to Kafka server: ${e.message}", executionMode)
            false
        }
    }
    
    /**
     * Internal topics are included. Each topic's value is the sum over its partitions of end minus
     * beginning offset: partitions at 5–12 and 0–3 give 7 + 3 = 10. This is an offset span, not a
     * count of the records present. Long-to-Int conversion keeps only the low 32 bits, and any
     * Throwable gives an empty map.
     */
    override fun getQueueMessageCounts(): Map<String, Int> {
        return try {
            adminClient.let { client ->
                val topicNames = client.listTopics(ListTopicsOptions().listInternal(true)).names().get()
                KafkaConsumer<String, ByteArray>(createConsumerProperties()).use { consumer ->
                    topicNames.associateWith { topicName ->
                        val partitions = consumer.partitionsFor(topicName).map { TopicPartition(it.topic(), it.partition()) }
                        val beginOffsets = consumer.beginningOffsets(partitions)
                        val endOffsets = consumer.endOffsets(partitions)
                        partitions.sumOf { (endOffsets[it] ?: 0L) - (beginOffsets[it] ?: 0L) }
                    }.mapValues { it.value.toInt() }
                }
            }
        } catch (e: Throwable) {
            consoleLogWithTag("Some error occurred while counting messages: ${e.message}", executionMode)
            emptyMap()
        }
    }
    
    override fun close() {
        try {
            adminClient.close(Duration.ofSeconds(5))
        } catch (e: Exception) {
            debugLogWithTag("Error closing Kafka Admin Client: ${e.message}", executionMode)
        }
    }

    private fun listExistingTopics(): Set<String> {
        return try {
            // Any Throwable or a delay of more than two seconds yields an empty set instead of an
            // error.
            adminClient.listTopics().names().get(2, TimeUnit.SECONDS)
        } catch (e: Throwable) {
            consoleLogWithTag("Some error occurred while finding existing topics: ${e.message}", executionMode)
            e.printStackTrace()
            consoleLogWithTag("Hence, assuming no topics exist..", executionMode)

            emptySet()
        }
    }

    private fun createConsumerProperties(): Properties = Properties().apply {
        put(KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer::class.qualifiedName)
        put(VALUE_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer::class.qualifiedName)
        put(BOOTSTRAP_SERVERS_CONFIG, bootstrapServers)
        // A random group id gives each counting call a fresh consumer group. No poll happens, so
        // the commit and reset settings do not affect the offset queries.
        put(GROUP_ID_CONFIG, "ralraro-${executionMode.name}-admin-groupId-${UUID.randomUUID()}")
        put(ENABLE_AUTO_COMMIT_CONFIG, "true")
        put(AUTO_OFFSET_RESET_CONFIG, "latest")
        put(CLIENT_ID_CONFIG, "ralraro-${executionMode.name}-admin-clientId")

        // Consumer properties from the config are applied last and override any key set above.
        putAll(config.clientProps.consumerProps)
    }
}
