/*
 * Runs a single-node Kafka broker inside the current process, backed by a Curator testing
 * ZooKeeper on a free port. start wipes the log directory, then starts ZooKeeper before Kafka,
 * because the broker config points zookeeper.connect at that port. stop, which close also calls,
 * deletes the logs, shuts Kafka down and waits, then stops ZooKeeper. Broker settings come from
 * the port list, with caller properties layered on top.
 */
package io.ralraro.async.internal.snapshot.broker

import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.debugLogWithTag
import io.ralraro.async.internal.FreePortFinder
import java.io.File
import java.util.Properties
import kafka.server.KafkaConfig
import kafka.server.KafkaServer
import org.apache.curator.test.TestingServer
import org.apache.kafka.common.utils.Time
import scala.Option

class InMemoryKafkaBroker(
    private val host: String = "localhost",
    private val ports: List<Int> = listOf(9092),
    private val logDir: String = File("./kafka-logs").absolutePath
) : Broker {

    /**
     * Wraps the single port in a list and makes logDir absolute, just as the primary constructor's
     * default does.
     */
    constructor(host: String, port: Int, logDir: String) : this(host, listOf(port), File(logDir).absolutePath)

    private val executionMode = ExecutionMode.MOCK
    /**
     * Picked once per instance, so start and the zookeeper.connect setting use the same port.
     */
    private val zookeeperPort = FreePortFinder().findFreePort()

    /**
     * Both servers stay null until start; stop skips null ones, so calling stop before start only
     * deletes the logs.
     */
    private var kafkaServer: KafkaServer? = null
    private var zookeeperServer: TestingServer? = null

    override fun start(properties: Properties) {
        debugLogWithTag("Starting In-Memory broker..")
        // Deleting first means every start begins with an empty log directory.
        File(logDir).deleteRecursively() // Clean up the previous logs

        zookeeperServer = startZookeeper()
        kafkaServer = startKafka(properties)
    }

    override fun close() = stop()

    fun stop() {
        consoleLogWithTag("Stopping the In-Memory broker..", executionMode)
        // Wrapped in runCatching so a failed delete does not stop the servers from being shut
        // down.
        runCatching { File(logDir).deleteRecursively() }

        kafkaServer?.let {
            consoleLogWithTag("Stopping kafka..", executionMode)
            it.shutdown()
            // Blocks until the broker has stopped, so ZooKeeper is only stopped once nothing still
            // uses it.
            it.awaitShutdown()
        }

        zookeeperServer?.let {
            consoleLogWithTag("Stopping zookeeper..", executionMode)
            it.stop()
        }
        consoleLogWithTag("In-Memory broker stopped.", executionMode)
    }

    private fun startZookeeper(): TestingServer {
        val zooKeeperServer = TestingServer(zookeeperPort)
        consoleLogWithTag("Starting zookeeper on port '$zookeeperPort'..", executionMode)
        zooKeeperServer.start()

        return zooKeeperServer
    }

    private fun startKafka(properties: Properties): KafkaServer {
        val kafkaServer =
            KafkaServer(KafkaConfig(buildBrokerProperties(properties)), Time.SYSTEM, Option.empty(), false)

        val endpoints = ports.joinToString(", ") { "${host}:${it}" }
        consoleLogWithTag("Starting kafka on '$endpoints'..", executionMode)
        kafkaServer.startup()
        consoleLogWithTag("Kafka started on $endpoints", executionMode)
        return kafkaServer
    }

    private fun buildBrokerProperties(properties: Properties): Properties {
        val localAccessListener = "EXTERNAL://0.0.0.0:9093"
        val internalListeners = ports.withIndex().joinToString(",") { "INTERNAL${it.index}://0.0.0.0:${it.value}" }

        val externalAccessListener = "EXTERNAL://ralraro-kafka:9093"
        val internalAccessListeners =
            ports.withIndex().joinToString(",") { "INTERNAL${it.index}://${host}:${it.value}" }

        // Each listener name needs a protocol entry; two ports give
        // "EXTERNAL:PLAINTEXT,INTERNAL0:PLAINTEXT,INTERNAL1:PLAINTEXT".
        val listenerSecurityProtocolMap =
            (listOf("EXTERNAL:PLAINTEXT") + ports.indices.map { "INTERNAL$it:PLAINTEXT" }).joinToString(",")

        return Properties().apply {
            setProperty("broker.id", "0")
            setProperty("listeners", listOf(internalListeners, localAccessListener).joinToString(","))
            setProperty("advertised.listeners", listOf(internalAccessListeners, externalAccessListener).joinToString(","))
            setProperty("listener.security.protocol.map", listenerSecurityProtocolMap)
            // INTERNAL0 is built from the first port, so ports must not be empty.
            setProperty("inter.broker.listener.name", "INTERNAL0")
            setProperty("log.dirs", logDir)
            setProperty("zookeeper.connect", "127.0.0.1:$zookeeperPort")
            // Set to 1 because there is only one broker to hold replicas.
            setProperty("offsets.topic.replication.factor", "1")
            // Applied last, so any key the caller passes overrides the defaults above.
            putAll(properties.toMap())
        }.also {
            consoleLogWithTag("Using the kafka properties: ${it.toMap()}", executionMode)
        }
    }
}
