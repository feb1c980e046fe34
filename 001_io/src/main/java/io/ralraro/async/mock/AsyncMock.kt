/*
 * Defines the async mock contract and the companion factories that build it from spec execution
 * infos or from spec files paired with externalised examples. Every factory ends in create, which
 * initialises the lifecycle, validates the insights options and returns an AsyncMockImpl that is
 * not yet started. The startInMemoryBroker overloads then hand that mock and a BrokerFactory
 * broker to startWithInMemoryBrokers. That method starts the brokers first and the mock last. It
 * ties broker shutdown to the mock's shutdown hook. connectWithBroker skips that step and returns
 * the mock unstarted.
 */
package io.ralraro.async.mock

import io.ralraro.async.ExecutionMode
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.config.ralraroConfig
import io.ralraro.async.config.stubSpecExecutionInfos
import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.example.ExternalisedExample
import io.ralraro.async.internal.bindings.AsyncFeatureMetadata
import io.ralraro.async.internal.bindings.AsyncSpec
import io.ralraro.async.internal.report.AsyncTestResultRecord
import io.ralraro.async.internal.snapshot.AsyncMockImpl
import io.ralraro.async.internal.snapshot.broker.Broker
import io.ralraro.async.internal.snapshot.broker.BrokerFactory
import io.ralraro.async.mock.model.SnapshotVerificationResult
import io.ralraro.async.mock.server.AsyncMockAPIServer
import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.core.RalraroConfig
import io.ralraro.core.lifecycle.RalraroLifecycle
import io.ralraro.license.core.Executor
import io.ralraro.reporter.commands.InsightsReportOptions
import java.io.File
import java.util.Properties

/**
 * Lifecycle of a mock: start it, query channel message counts while it runs, then stop it to get a
 * verification result and, by default, write reports.
 */
interface AsyncMock {
    fun start()
    /**
     * dumpReportsOnShutdown defaults to true, so a plain stop() also produces reports; pass false
     * to skip them.
     */
    fun stop(dumpReportsOnShutdown: Boolean = true): SnapshotVerificationResult
    fun snapshot(): Map<String, Int>
    /**
     * Takes an explicit channel list, unlike snapshot, which takes no arguments; both return
     * counts keyed by channel name.
     */
    fun channelCounts(channels: List<String>): Map<String, Int>
    /**
     * Returns an AsyncMock; startWithInMemoryBrokers starts and returns that returned instance,
     * not the receiver, so callers should keep the result.
     */
    fun withShutdownHook(onShutdown: () -> Unit): AsyncMock
    fun dumpReports()
    fun ctrfTestResultRecords(): List<AsyncTestResultRecord>

    /**
     * Factory entry points; any mock built here has its execution mode fixed by
     * defaultExecutionMode unless create is called directly.
     */
    companion object {
        // Used by both asyncMockFrom overloads, both to build each AsyncSpec and as the mode
        // passed to create, so those mocks always run in MOCK mode.
        private val defaultExecutionMode = ExecutionMode.MOCK

        /**
         * Creates an async mock without starting a broker; [host] and [port] are not used.
         */
        @JvmStatic
        fun connectWithBroker(
            host: String = "localhost",
            port: Int,
            specExecutionInfos: List<SpecExecutionInfo> = stubSpecExecutionInfos(),
            listeners: List<AsyncMockListener> = emptyList(),
            asyncProtocol: String = AsyncProtocol.KAFKA_PROTOCOL.value,
            insightsReportOptions: InsightsReportOptions = InsightsReportOptions.sniff(),
        ): AsyncMock = asyncMockFrom(
            protocol = asyncProtocol,
            specExecutionInfos = specExecutionInfos,
            listeners = listeners,
            insightsReportOptions = insightsReportOptions,
        )

        /** Typed-protocol overload. */
        @JvmStatic
        fun startInMemoryBroker(
            host: String = "localhost",
            port: Int,
            asyncProtocol: AsyncProtocol,
            logDir: String = "./${asyncProtocol}-logs",
            insightsReportOptions: InsightsReportOptions = InsightsReportOptions.sniff(),
            shutdownRegistrar: ShutdownRegistrar = RalraroLifecycle.shutdownRegistrar,
            apiServerPort: Int = AsyncMockAPIServer.apiServerPort(),
        ): AsyncMock = startInMemoryBroker(
            host = host,
            port = port,
            asyncProtocol = asyncProtocol.value,
            logDir = logDir,
            insightsReportOptions = insightsReportOptions,
            shutdownRegistrar = shutdownRegistrar,
            apiServerPort = apiServerPort,
        )

        // The single port is wrapped into a one-element list for one BrokerFactory broker. Kotlin
        // evaluates arguments in order, so asyncMockFrom, and with it the lifecycle
        // initialisation, runs before the broker is created.
        @JvmStatic
        fun startInMemoryBroker(
            host: String = "localhost",
            port: Int,
            specExecutionInfos: List<SpecExecutionInfo> = stubSpecExecutionInfos(),
            additionalProperties: Properties = Properties(),
            listeners: List<AsyncMockListener> = emptyList(),
            asyncProtocol: String = AsyncProtocol.KAFKA_PROTOCOL.value,
            logDir: String = "./${asyncProtocol}-logs",
            ralraroConfig: RalraroConfig = ralraroConfig(),
            insightsReportOptions: InsightsReportOptions = InsightsReportOptions.sniff(),
            shutdownRegistrar: ShutdownRegistrar = RalraroLifecycle.shutdownRegistrar,
            apiServerPort: Int = AsyncMockAPIServer.apiServerPort(),
        ): AsyncMock = startWithInMemoryBrokers(
            asyncMock = asyncMockFrom(
                protocol = asyncProtocol,
                specExecutionInfos = specExecutionInfos,
                listeners = listeners,
                ralraroConfig = ralraroConfig,
                insightsReportOptions = insightsReportOptions,
                shutdownRegistrar = shutdownRegistrar,
                apiServerPort = apiServerPort,
            ),
            brokers = listOf(
                BrokerFactory.create(
                    protocol = asyncProtocol,
                    host = host,
                    ports = listOf(port),
                    logDir = logDir,
                ),
            ),
            additionalProperties = additionalProperties,
        )

        // All ports, 9092 by default, go to a single BrokerFactory.create call rather than one
        // broker per port. Each spec file's examples are attached to its metadata before the mock
        // is built.
        @JvmStatic
        fun startInMemoryBroker(
            host: String = "localhost",
            ports: List<Int> = listOf(9092),
            specToExamples: Map<File, List<ExternalisedExample>>,
            additionalProperties: Properties = Properties(),
            listeners: List<AsyncMockListener> = emptyList(),
            asyncProtocol: String = AsyncProtocol.KAFKA_PROTOCOL.value,
            logDir: String = "./${asyncProtocol}-logs",
            ralraroConfig: RalraroConfig = ralraroConfig(),
            insightsReportOptions: InsightsReportOptions = InsightsReportOptions.sniff(),
            shutdownRegistrar: ShutdownRegistrar = RalraroLifecycle.shutdownRegistrar,
            apiServerPort: Int = AsyncMockAPIServer.apiServerPort(),
        ): AsyncMock = startWithInMemoryBrokers(
            asyncMock = asyncMockFrom(
                protocol = asyncProtocol,
                specToExamples = specToExamples,
                listeners = listeners,
                ralraroConfig = ralraroConfig,
                insightsReportOptions = insightsReportOptions,
                shutdownRegistrar = shutdownRegistrar,
                apiServerPort = apiServerPort,
            ),
            brokers = listOf(
                BrokerFactory.create(
                    protocol = asyncProtocol,
                    host = host,
                    ports = ports,
                    logDir = logDir,
                ),
            ),
            additionalProperties = additionalProperties,
        )

        // Starts each broker, then the mock. Brokers already started are closed on failure
        // and when the mock shuts down.
        internal fun startWithInMemoryBrokers(
            asyncMock: AsyncMock,
            brokers: List<Broker>,
            additionalProperties: Properties = Properties(),
        ): AsyncMock {
            // Each broker is added before its start call, so a broker whose start throws is still
            // closed. Example: with brokers [a, b], if b.start throws, started is [a, b] and both
            // are closed.
            val started = mutableListOf<Broker>()
            try {
                brokers.forEach { broker ->
                    started += broker
                    // The same additionalProperties instance is passed to every broker.
                    broker.start(additionalProperties = additionalProperties)
                }
                // The shutdown hook is registered before start(), so the brokers close when the
                // mock shuts down. If start() itself throws, the catch below closes them instead.
                return asyncMock.withShutdownHook { closeBrokers(started) }.also { it.start() }
            } catch (e: Throwable) {
                // Catches Throwable, not just Exception, so errors also trigger broker cleanup
                // before propagating.
                closeBrokers(started)
                // Rethrows the original failure unchanged; close failures are swallowed in
                // closeBrokers and cannot replace it.
                throw e
            }
        }

        // Each close runs inside runCatching, so one broker failing to close does not stop the
        // remaining brokers from being closed, and nothing is thrown.
        private fun closeBrokers(brokers: List<Broker>) {
            brokers.forEach { broker ->
                runCatching { broker.close() }
            }
        }

        // Builds an unstarted mock from execution infos; the protocol argument does not affect the
        // result.
        fun asyncMockFrom(
            protocol: String,
            specExecutionInfos: List<SpecExecutionInfo>,
            listeners: List<AsyncMockListener> = emptyList(),
            ralraroConfig: RalraroConfig = ralraroConfig(),
            insightsReportOptions: InsightsReportOptions = InsightsReportOptions.sniff(),
            shutdownRegistrar: ShutdownRegistrar = RalraroLifecycle.shutdownRegistrar,
            apiServerPort: Int = AsyncMockAPIServer.apiServerPort(),
        ): AsyncMock {
            // Each info becomes an AsyncSpec in MOCK mode and only its featureMetadata is kept, in
            // list order. An empty list yields a mock with no features.
            val specs = specExecutionInfos.map { AsyncSpec.FACTORY.create(it, defaultExecutionMode, ralraroConfig).featureMetadata }
            return create(
                featureMetadataList = specs,
                executionMode = defaultExecutionMode,
                ralraroConfig = ralraroConfig,
                listeners = listeners,
                insightsReportOptions = insightsReportOptions,
                shutdownRegistrar = shutdownRegistrar,
                apiServerPort = apiServerPort
            )
        }

        // Same as the overload above, except each spec comes from a file and carries its
        // externalised examples.
        fun asyncMockFrom(
            protocol: String,
            specToExamples: Map<File, List<ExternalisedExample>>,
            listeners: List<AsyncMockListener> = emptyList(),
            ralraroConfig: RalraroConfig = ralraroConfig(),
            insightsReportOptions: InsightsReportOptions = InsightsReportOptions.sniff(),
            shutdownRegistrar: ShutdownRegistrar = RalraroLifecycle.shutdownRegistrar,
            apiServerPort: Int = AsyncMockAPIServer.apiServerPort(),
        ): AsyncMock {
            // Iterates the map's entries in the map's own order; each file is turned into a
            // SpecExecutionInfo before the spec is built.
            val specs = specToExamples.map { (specFile, examples) ->
                val metadata = AsyncSpec.FACTORY.create(SpecExecutionInfo.from(specFile), defaultExecutionMode, ralraroConfig)
                    .featureMetadata

                // The value returned by withExamples is what goes into the list, so the examples
                // reach the mock only through that return value.
                metadata.withExamples(examples)
            }

            return create(
                featureMetadataList = specs,
                executionMode = defaultExecutionMode,
                ralraroConfig = ralraroConfig,
                listeners = listeners,
                insightsReportOptions = insightsReportOptions,
                shutdownRegistrar = shutdownRegistrar,
                apiServerPort = apiServerPort
            )
        }

        // Shared end point of every factory in this companion; callers that need a mode other than
        // MOCK can call it directly.
        fun create(
            featureMetadataList: List<AsyncFeatureMetadata>,
            executionMode: ExecutionMode,
            ralraroConfig: RalraroConfig,
            listeners: List<AsyncMockListener> = emptyList(),
            insightsReportOptions: InsightsReportOptions = InsightsReportOptions.sniff(),
            shutdownRegistrar: ShutdownRegistrar = RalraroLifecycle.shutdownRegistrar,
            apiServerPort: Int = AsyncMockAPIServer.apiServerPort(),
        ): AsyncMock {
            // Lifecycle initialisation with the PROGRAMMATIC executor happens on every create
            // call, before options are checked or the mock is built.
            RalraroLifecycle.initialize(Executor.PROGRAMMATIC, ralraroConfig)
            // Options are validated before AsyncMockImpl is constructed, so a rejected
            // configuration never yields a mock instance.
            insightsReportOptions.validate()
            // Returned without calling start(). The startInMemoryBroker paths start it after the
            // brokers are up; connectWithBroker callers must call start() themselves.
            return AsyncMockImpl(
                featureMetadataCollection = featureMetadataList,
                executionMode = executionMode,
                ralraroConfig = ralraroConfig,
                listeners = listeners,
                insightsReportOptions = insightsReportOptions,
                shutdownRegistrar = shutdownRegistrar,
                apiServerPort = apiServerPort
            )
        }
    }
}
