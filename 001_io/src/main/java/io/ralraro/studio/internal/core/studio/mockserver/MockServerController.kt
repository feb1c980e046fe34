/*
 * Builds and closes the HTTP mock server for an API config, supplying the HTTP-specific steps to
 * AbstractMockRunner. createMock loads stub features, gathers load failures from spec files and
 * inline examples, and publishes them as one error event. It then builds an HttpStub from the
 * specs that did load. The config, scope, session id and publisher it uses come from the base
 * runner.
 */
package io.ralraro.studio.internal.core.studio.mockserver

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.openapi.commands.StubRunnerProvider
import io.ralraro.stub.FeatureStubsResult
import io.ralraro.stub.HttpStub
import io.ralraro.stub.RalraroConfigSource
import io.ralraro.stub.contractInfoToHttpExpectations
import io.ralraro.stub.listener.MockEventListener
import io.ralraro.studio.internal.core.studio.config.GeneralApiConfig
import io.ralraro.studio.internal.core.studio.config.SseService
import io.ralraro.studio.internal.core.studio.config.coverage.ApiCoverageListener
import io.ralraro.studio.internal.core.studio.events.EventPublisher
import io.ralraro.studio.internal.core.studio.events.FileWatcher2
import io.ralraro.studio.internal.core.studio.events.StreamEventType
import io.ralraro.studio.internal.core.studio.events.StudioEvent
import io.ralraro.studio.internal.core.studio.events.TempFileStore
import kotlinx.coroutines.launch
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * The type bound requires a single object that is both an SSE service and a mock event listener,
 * so it can also be registered on the stub.
 */
class MockServerController<T>(
    id: String, config: GeneralApiConfig, private val eventService: T, coverageListener: ApiCoverageListener,
    eventPublisher: EventPublisher, fileStore: TempFileStore,
    fileWatcher: FileWatcher2, sessionId: String, configFilePath: String,
) : AbstractMockRunner<GeneralApiConfig, HttpStub>(id, config, eventService, sessionId, eventPublisher, coverageListener, fileStore, fileWatcher, configFilePath = configFilePath)
    where T : SseService, T : MockEventListener
{
    companion object {
        /**
         * Both values are plain millisecond counts, 250 and 500, and are passed to the stub as its
         * timeout and delay.
         */
        private val WATCHER_SHORT_DELAY = 250.toDuration(DurationUnit.MILLISECONDS).inWholeMilliseconds
        private val WATCHER_LONG_DELAY = 500.toDuration(DurationUnit.MILLISECONDS).inWholeMilliseconds
    }

    // The host matches the bind address ANY_ADDRESS, and the port follows config.port.
    override val baseUrl: String get() = "http://0.0.0.0:${config.port}"

    override fun createMock(): HttpStub {
        // A missing strict-mode setting counts as off.
        val strictMode = ralraroConfig.getStubStrictMode(null) ?: false
        val discoveredSpecs = config.loadStubFeatures(ralraroConfig)
        val successfulSpecs = discoveredSpecs.filterIsInstance<FeatureStubsResult.Success>()
        val specErrorReports = leanGather(discoveredSpecs)
        // Failures are published before the empty check, so they reach the session even when the
        // method then throws.
        logFailures(specErrorReports)

        // Only a total failure aborts: if two of three specs load, the stub is built from those
        // two and the third's error is just reported.
        if (successfulSpecs.isEmpty()) {
            throw ContractException("Failed to start mock server, check errors")
        }

        val contracts = successfulSpecs.map(FeatureStubsResult.Success::feature)
        val features = successfulSpecs.map { sf -> Pair(sf.feature, sf.scenarioStubs) }

        val stub = HttpStub(
            features = contracts,
            strictMode = strictMode,
            listeners = listOf(eventService),
            rawHttpStubs = contractInfoToHttpExpectations(features),
            host = ANY_ADDRESS,
            port = config.port,
            workingDirectory = listOf(dataDirectory),
            ralraroConfigSource = RalraroConfigSource.fromConfigFile(configFilePath),
            timeoutMillis = WATCHER_SHORT_DELAY,
            delayMillis = WATCHER_LONG_DELAY,
        )

        // The lambda reads the stub's result records each time it is called, not when the handlers
        // are added.
        stub.requestHandlers.addAll(StubRunnerProvider.requestHandlers { stub.ctrfTestResultRecords() })
        stub.printStartupMessage()

        return stub
    }

    override fun stopMock(server: HttpStub) {
        server.close()
    }

    // Load failures of the spec files plus the distinct failures of their inline examples
    private fun leanGather(loadedFeatures: List<FeatureStubsResult>): List<FeatureStubsResult.Failure> {
        val fileErrors = loadedFeatures.filterIsInstance<FeatureStubsResult.Failure>()
        val exampleErrors = loadedFeatures.asSequence().filterIsInstance<FeatureStubsResult.Success>()
            .map(FeatureStubsResult.Success::feature)
            .flatMap { it.loadInlineExamplesAsStub() }
            .filterIsInstance<HasFailure<*>>()
            .map { it.failure.reportString() }
            .toSet()
            .map { FeatureStubsResult.Failure("", it) }
        return fileErrors + exampleErrors
    }

    private fun logFailures(loadingFailure: List<FeatureStubsResult.Failure>) {
        // This runs in the base runner's scope, so createMock does not wait for the event; an
        // empty list is still sent as an empty array.
        scope.launch {
            val payload = ObjectMapper().writeValueAsString(loadingFailure)
            eventPublisher.publish(sessionId, StudioEvent("MOCK", StreamEventType.ERROR, payload))
        }
    }
}
