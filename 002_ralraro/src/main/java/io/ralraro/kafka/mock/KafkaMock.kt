/*
 * Builds Kafka mocks from async specification files. The companion's factories publish the broker
 * addresses and the protocol as JVM system properties, parse each spec in MOCK mode into a
 * contract bundle, and wrap the bundles in a KafkaMockServer with a message client and listeners.
 * connectWithBroker only builds a mock for a broker that is already running, and the caller must
 * start it. startInMemoryBroker first launches an embedded broker, then starts the mock. It stops
 * the broker if setup fails, or later through the mock's shutdown hook. In every path, the system
 * properties are set before the mock is created.
 */
package io.ralraro.kafka.mock

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.config.ralraroConfig
import io.ralraro.async.core.config.stubSpecFiles
import io.ralraro.async.core.example.ExternalisedExample
import io.ralraro.async.core.schemapatterns.AsyncSpecification
import io.ralraro.async.core.schemapatterns.ContractBundle
import io.ralraro.kafka.constants.KAFKA_PROTOCOL
import io.ralraro.kafka.admin.KafkaMessageClient
import io.ralraro.kafka.internal.broker.InMemoryKafkaBroker
import io.ralraro.kafka.internal.mock.KafkaMockServer
import io.ralraro.kafka.mock.model.Expectation
import io.ralraro.kafka.mock.model.ExpectationVerificationResult
import java.io.File
import java.util.Properties

/**
 * Mock lifecycle: stop returns the final verification result and dumps reports unless told not to.
 * withShutdownHook returns a KafkaMock so factories can chain it before start.
 */
interface KafkaMock {
    fun start()
    fun setExpectations(expectations: List<Expectation>)
    fun expectationVerificationResult(): ExpectationVerificationResult
    fun stop(dumpReportsOnShutdown: Boolean = true): ExpectationVerificationResult
    fun withShutdownHook(onShutdown: () -> Unit): KafkaMock
    fun dumpReports()

    companion object {
        // This one mode is used both to parse every spec and to build every client and server.
        private val executionMode = ExecutionMode.MOCK

        @JvmStatic
        fun connectWithBroker(
            kafkaHost: String = "localhost",
            kafkaPort: Int = 9092,
            specFiles: List<File> = stubSpecFiles()
        ): KafkaMock {
            // The mock is returned unstarted, so the caller must call start.
            setServerProperties(kafkaHost, listOf(kafkaPort))
            return kafkaMockFrom(specFiles)
        }

        @JvmStatic
        fun startInMemoryBroker(
            kafkaHost: String = "localhost",
            kafkaPort: Int = 9092,
            kafkaLogDir: String = "./kafka-logs",
            specFiles: List<File> = stubSpecFiles(),
            additionalProperties: Properties = Properties(),
            listeners: List<KafkaMockListener> = emptyList()
        ): KafkaMock {
            val inMemoryBroker = InMemoryKafkaBroker(kafkaHost, kafkaPort, kafkaLogDir)
            // The broker starts outside the try, so a failed start propagates without a stop
            // attempt.
            inMemoryBroker.start(additionalProperties)
            try {
                setServerProperties(kafkaHost, listOf(kafkaPort))
                // Errors from stopping the broker at shutdown are swallowed by runCatching.
                val mock = kafkaMockFrom(specFiles, listeners).withShutdownHook { runCatching { inMemoryBroker.stop() } }
                mock.start()
                return mock
            } catch (e: Throwable) {
                // Any failure after the broker starts stops it best-effort and rethrows the
                // original error.
                runCatching { inMemoryBroker.stop() }
                throw e
            }
        }

        // Overload for several ports and externalised examples per spec. specToExamples has no
        // default, so calls to this overload must pass it.
        @JvmStatic
        fun startInMemoryBroker(
            kafkaHost: String = "localhost",
            kafkaPorts: List<Int> = listOf(9092),
            kafkaLogDir: String = "./kafka-logs",
            specToExamples: Map<File, List<ExternalisedExample>>,
            additionalProperties: Properties = Properties(),
            listeners: List<KafkaMockListener> = emptyList()
        ): KafkaMock {
            val inMemoryBroker = InMemoryKafkaBroker(kafkaHost, kafkaPorts, kafkaLogDir)
            inMemoryBroker.start(additionalProperties)
            try {
                setServerProperties(kafkaHost, kafkaPorts)
                val mock = kafkaMockFrom(specToExamples, listeners).withShutdownHook { runCatching { inMemoryBroker.stop() } }
                mock.start()
                return mock
            } catch (e: Throwable) {
                runCatching { inMemoryBroker.stop() }
                throw e
            }
        }

        fun kafkaMockFrom(specs: List<File>, listeners: List<KafkaMockListener> = emptyList()): KafkaMock {
            return createMock(
                specs.map { AsyncSpecification.fromFile(it, executionMode).toBundle() },
                listeners
            )
        }

        fun kafkaMockFrom(specToExamples: Map<File, List<ExternalisedExample>>, listeners: List<KafkaMockListener> = emptyList()): KafkaMock {
            return createMock(
                specToExamples.map { (file, examples) -> AsyncSpecification.fromFile(file, executionMode).toBundle().withExamples(examples) },
                listeners
            )
        }

        private fun setServerProperties(kafkaHost: String = "localhost", ports: List<Int> = listOf(9092)) {
            // For host "localhost" and ports [9092, 9093], this gives
            // "localhost:9092,localhost:9093".
            System.setProperty("AVAILABLE_SERVERS", ports.joinToString(",") { "$kafkaHost:$it" })
            System.setProperty("AVAILABLE_PROTOCOLS", KAFKA_PROTOCOL)
        }

        private fun createMock(contracts: List<ContractBundle>, listeners: List<KafkaMockListener>): KafkaMock {
            // Each call builds a fresh KafkaMessageClient and reads ralraroConfig() at
            // construction time.
            return KafkaMockServer(
                KafkaMessageClient(executionMode),
                contracts,
                executionMode,
                ralraroConfig(),
                listeners
            )
        }
    }
}
