/*
 * Runs an AsyncAPI mock inside the shared AbstractMockRunner lifecycle. createMock checks
 * isLoggingEnabled on the current config and takes one of two paths. One starts an in-memory
 * broker on the configured port. The other builds a plain AsyncMock from the spec's feature
 * metadata. Both paths pass settings as the listener and use NoOpShutdownRegistrar, so stopMock is
 * what ends the mock. deleteLogDirectory removes the temporary log folder made at construction.
 */
package io.ralraro.studio.internal.core.studio.mockserver

import io.ralraro.async.ExecutionMode
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.mock.AsyncMock
import io.ralraro.core.lifecycle.NoOpShutdownRegistrar
import io.ralraro.studio.internal.core.studio.events.EventPublisher
import io.ralraro.studio.internal.core.studio.events.FileWatcher2 as FileWatcher
import io.ralraro.async.internal.bindings.AsyncSpec
import io.ralraro.studio.internal.core.studio.events.TempFileStore
import io.ralraro.studio.internal.core.studio.config.AsyncApiMockServer
import io.ralraro.studio.internal.core.studio.config.coverage.ApiCoverageListener
import io.ralraro.studio.internal.core.studio.config.coverage.AsyncMockSettings
import java.io.File
import java.nio.file.Files

class AsyncMockRunner(
    name: String,
    config: AsyncApiMockServer,
    private val settings: AsyncMockSettings,
    coverage: ApiCoverageListener,
    eventPublisher: EventPublisher,
    tempFileStore: TempFileStore,
    fileWatcher: FileWatcher,
    basePath: String,
    label: String,
) : AbstractMockRunner<AsyncApiMockServer, AsyncMock>(
    name, config, settings, basePath, eventPublisher, coverage, tempFileStore, fileWatcher,
    configFilePath = label,
) {
    /**
     * Null when the config names no protocol; createMock then uses the Kafka protocol value.
     */
    private val protocol: String? = config.protocolName()?.lowercase()
    /**
     * Made once per runner, and only if logging is enabled at construction; for name orders the
     * temp folder name starts with async-mock-logs-orders. Otherwise null, and deleteLogDirectory
     * then does nothing.
     */
    private val logDirectory: File? = if (config.isLoggingEnabled()) {
        Files.createTempDirectory("async-mock-logs-$name").toFile()
    } else null

    override val baseUrl: String
        get() = (config() as AsyncApiMockServer)
            .takeIf { it.isLoggingEnabled() && it.port != 0 }
            ?.let { "http://0.0.0.0:${it.port}" } ?: ""

    override fun createMock(): AsyncMock {
        val asyncConfig = config() as AsyncApiMockServer
        if (asyncConfig.isLoggingEnabled()) {
            val portProperty = asyncConfig.port
            val specFile = asyncConfig.specFile()
            val specPath = specFile.path
            val effectiveProtocol = protocol ?: AsyncProtocol.KAFKA_PROTOCOL.value
            // The connection string is only set while the broker starts
            System.setProperty("HOST_CONNECTION_STRING", "localhost:$portProperty")
            // Extra broker properties come from the KAFKA_PROPERTIES flag. When no temp folder
            // exists, the log directory falls back to a relative folder named after the protocol,
            // e.g. ./kafka-logs.
            val mock = AsyncMock.startInMemoryBroker(
                host = "localhost",
                port = portProperty,
                specExecutionInfos = listOf(SpecExecutionInfo(specFile, null, specPath)),
                additionalProperties = KafkaPropertiesLoader.loadFromEnvironment(),
                listeners = listOf(settings),
                asyncProtocol = effectiveProtocol,
                logDir = logDirectory?.canonicalPath ?: "./${effectiveProtocol}-logs",
                ralraroConfig = ralraroConfig(),
                shutdownRegistrar = NoOpShutdownRegistrar,
            )
            // Cleared once the broker is up, so later code does not see this runner's connection
            // string.
            System.clearProperty("HOST_CONNECTION_STRING")
            return mock
        }
        // Without logging no broker is started; the spec is parsed in MOCK mode, and the mock is
        // started before it is returned.
        val features = listOf(SpecExecutionInfo(asyncConfig.specFile(), null, asyncConfig.specFile().path))
            .map { AsyncSpec.createSpec(it, ExecutionMode.MOCK, ralraroConfig()).featureMetadata }
        return AsyncMock.create(
            featureMetadataList = features,
            executionMode = ExecutionMode.MOCK,
            ralraroConfig = ralraroConfig(),
            listeners = listOf(settings),
            shutdownRegistrar = NoOpShutdownRegistrar
        ).also { it.start() }
    }

    override fun stopMock(mock: AsyncMock) {
        mock.stop()
    }

    override fun deleteLogDirectory() {
        logDirectory?.deleteRecursively()
    }
}
