/*
 * Starts the Kafka broker made by BrokerFactory on a free port, with listener overrides. A real
 * producer sends one record, and a consumer polls until the record arrives or 30 seconds pass. The
 * broker is closed in finally whatever the outcome. A second test checks that another protocol is
 * refused with a ContractException and its exact message.
 */
package io.ralraro.async

import io.ralraro.async.internal.snapshot.broker.BrokerFactory
import io.ralraro.core.pattern.ContractException
import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerConfig
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.kafka.common.serialization.StringSerializer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.net.ServerSocket
import java.nio.file.Path
import java.time.Duration
import java.util.Properties

/** The in-memory Kafka broker the async mock starts, reached on a port the test picks. */
class InMemoryBrokerTest {
    @Test
    fun `the in-memory kafka broker carries a message from a producer to a consumer`(@TempDir logDir: Path) {
        val port = ServerSocket(0).use { it.localPort }
        val bootstrap = "localhost:$port"
        // The log directory lies under the JUnit temp directory, so the broker's files go away
        // with it.
        val broker = BrokerFactory.create("kafka", "localhost", listOf(port), logDir.resolve("kafka").toString())
        // Only the internal listener on the picked port: the broker's fixed external listener
        // (port 9093) is left out so nothing else on the machine is needed.
        broker.start(Properties().apply {
            setProperty("listeners", "INTERNAL0://localhost:$port")
            setProperty("advertised.listeners", "INTERNAL0://localhost:$port")
            // Kafka needs every listener name that is not itself a security protocol mapped here,
            // so INTERNAL0 is mapped to PLAINTEXT.
            setProperty("listener.security.protocol.map", "INTERNAL0:PLAINTEXT")
        })
        try {
            KafkaProducer<String, String>(Properties().apply {
                put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrap)
                put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer::class.java.name)
                put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer::class.java.name)
            }).use { it.send(ProducerRecord("orders", "o-1", """{"id":1}""")).get() }

            val received = KafkaConsumer<String, String>(Properties().apply {
                put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrap)
                put(ConsumerConfig.GROUP_ID_CONFIG, "in-memory-broker-test")
                // earliest makes the new group read from the start of the topic; without it the
                // group could start after the record already written.
                put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest")
                put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer::class.java.name)
                put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer::class.java.name)
            }).use { consumer ->
                consumer.subscribe(listOf("orders"))
                val deadline = System.currentTimeMillis() + 30_000
                var values = emptyList<String>()
                // Polls in 500 ms steps, because the first polls can return nothing while the
                // group joins and gets its partitions; the loop stops at the first non-empty batch
                // or at the deadline.
                while (values.isEmpty() && System.currentTimeMillis() < deadline) {
                    values = consumer.poll(Duration.ofMillis(500)).map { it.value() }
                }
                values
            }
            // The list holds only the values of the first non-empty batch, and it must be exactly
            // the one record sent.
            assertEquals(listOf("""{"id":1}"""), received)
        } finally {
            broker.close()
        }
    }

    @Test
    fun `only kafka has an in-memory broker`(@TempDir logDir: Path) {
        val error = assertThrows<ContractException> {
            BrokerFactory.create("amqp", "localhost", listOf(5672), logDir.toString())
        }
        assertEquals("No in-memory broker is available for protocol 'amqp'", error.message)
    }
}
