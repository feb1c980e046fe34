/*
 * Builds the producer and consumer Properties for a Kafka client once, in the init block, and
 * exposes them through two getters. Base settings are laid down first, then the passed overrides,
 * then settings from ralraro-kafka-config.properties; each later layer wins on duplicate keys. The
 * companion reads that file and splits its keys. Keys prefixed consumer. or producer. reach only
 * that client, with the prefix stripped, while all other keys reach both clients and admin use.
 */
package io.ralraro.kafka.admin

import io.confluent.kafka.serializers.KafkaAvroSerializer
import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.constants.SchemaRegistryKind
import io.ralraro.async.core.constants.read
import io.ralraro.async.core.debugLogWithTag
import io.ralraro.core.pattern.ContractException
import io.ralraro.kafka.internal.execution.KafkaPropertyOverrides
import java.io.File
import java.io.FileInputStream
import java.util.Properties
import java.util.UUID
import org.apache.kafka.common.serialization.ByteArrayDeserializer
import org.apache.kafka.common.serialization.ByteArraySerializer
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.kafka.common.serialization.StringSerializer

/**
 * The extraProps default runs buildOverrides on every construction that doesn't pass it, so the
 * file is read again per instance; a missing file gives empty overrides.
 */
class KafkaClientConfig(
    private val bootstrapServers: String,
    private val executionMode: ExecutionMode,
    private val schemaRegistryUrl: String = read("SCHEMA_REGISTRY_URL"),
    overrides: KafkaPropertyOverrides = KafkaPropertyOverrides(),
    private val extraProps: KafkaPropertyOverrides = ConfigLoader.buildOverrides()
) {
    private val producerProps: Properties
    private val consumerProps: Properties

    init {
        // A blank registry URL forces raw byte values. Otherwise the registry kind, taken from the
        // environment or a property, picks the Avro serializer for CONFLUENT and raw bytes for
        // DEFAULT.
        val valueSerializer = if(schemaRegistryUrl.isBlank())
            ByteArraySerializer::class.qualifiedName
        else
            when (SchemaRegistryKind.fromEnvOrProperty()) {
                SchemaRegistryKind.CONFLUENT -> KafkaAvroSerializer::class.qualifiedName
                SchemaRegistryKind.DEFAULT -> ByteArraySerializer::class.qualifiedName
            }

        val producerBaseProps = Properties().apply {
            put("bootstrap.servers", bootstrapServers)
            put("key.serializer", StringSerializer::class.qualifiedName)
            put("value.serializer", valueSerializer)
            // Caps how long a producer call may block waiting for metadata or buffer space, in
            // milliseconds.
            put("max.block.ms", 3000)

            if(schemaRegistryUrl.isNotBlank())
                put("schema.registry.url", schemaRegistryUrl)

        }

        val consumerBaseProps = Properties().apply {
            put("key.deserializer", StringDeserializer::class.qualifiedName)
            put("value.deserializer", ByteArrayDeserializer::class.qualifiedName)
            put("bootstrap.servers", bootstrapServers)
            // A random UUID gives every instance its own consumer group with no committed offsets,
            // so offset reset latest means a new consumer only sees messages written after it
            // joins.
            put("group.id", "ralraro-${executionMode.name}-groupId-${UUID.randomUUID()}")
            put("enable.auto.commit", "true")
            put("auto.offset.reset", "latest")
            put("client.id", "ralraro-${executionMode.name}-clientId")
        }

        producerProps = producerBaseProps.apply {
            // Map plus lets the right side win, so file values beat passed overrides, which beat
            // base values; e.g. base max.block.ms 3000, override 5000 and file 8000 yields 8000.
            putAll(overrides.producerProperties + extraProps.producerProperties)
        }
        consumerProps = consumerBaseProps.apply {
            putAll(overrides.consumerProperties + extraProps.consumerProperties)
        }

        debugLogWithTag("producer properties: $producerProps")
        debugLogWithTag("consumer properties: $consumerProps")
    }

    fun getProducerProperties(): Properties {
        return producerProps
    }

    fun getConsumerProperties(): Properties {
        return consumerProps
    }

    companion object ConfigLoader {
        const val CONSUMER_PREFIX = "consumer."
        const val PRODUCER_PREFIX = "producer."

        private const val SCHEMA_REGISTRY_URL_KEY = "schema.registry.url"
        fun loadExternalConfig(): Properties {
            val props = Properties()
            val file = File("ralraro-kafka-config.properties")
            // A missing file is not an error and yields empty properties; the path is resolved
            // against the working directory.
            if (!file.exists()) return props
            try {
                FileInputStream(file).use { props.load(it) }
            } catch (e: Exception) {
                throw ContractException("Failed to read Kafka external config from file 'ralraro-kafka-config.properties': ${e.message}")
            }
            return props
        }

        fun getAdminProperties(): Map<String, Any?> {
            // Keeps only String keys without a client prefix, e.g. a file with acks=all and
            // consumer.group.id=x returns just acks. Any failure here, including a file read
            // error, is rethrown as ContractException with this message.
            try {
                @Suppress("UNCHECKED_CAST")
                val props = loadExternalConfig().filter { (key, _) ->
                    key is String &&
                        !key.startsWith(CONSUMER_PREFIX) &&
                        !key.startsWith(PRODUCER_PREFIX)
                } as Map<String, Any?>
                /**
                 * Kafka library expects to receive a map of <String, Any> to AdminClient
                 */
                return props
            }
            catch (e: Throwable) {
                throw ContractException("Failed to convert custom props for AdminClient to a map of string to any: ${e.message}")
            }
        }

        private fun buildOverrides(): KafkaPropertyOverrides {
            val props = loadExternalConfig()
            val consumerSpecificProps = props.filterByPrefix(CONSUMER_PREFIX)
            val producerSpecificProps = props.filterByPrefix(PRODUCER_PREFIX)
            // General keys are added after the prefixed ones and so win: lines
            // consumer.client.id=a and client.id=b leave the consumer with client.id b.
            val generalProps = getAdminProperties()

            val consumerProps = Properties().apply {
                putAll(consumerSpecificProps + generalProps)
            }
            val producerProps = Properties().apply {
                putAll(producerSpecificProps + generalProps)
            }
            return KafkaPropertyOverrides(consumerProps, producerProps)
        }

        private fun Properties.filterByPrefix(prefix: String): Map<String, Any> {
            // Keeps String keys that start with the prefix and removes every occurrence of the
            // prefix text, e.g. producer.acks becomes acks.
            return this.filterKeys { it is String && it.startsWith(prefix) }
                .mapKeys { it.key.toString().replace(prefix, "") }.toMap()
        }
    }
}
