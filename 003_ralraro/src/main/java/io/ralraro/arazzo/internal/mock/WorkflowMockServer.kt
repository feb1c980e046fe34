/*
 * Runs HTTP and Kafka mocks for an Arazzo workflow specification and routes their traffic to
 * workflow hooks. Construction loads and validates the spec with its examples, builds the workflow
 * group, generates step examples and, if hooks were given, wraps them in a dispatcher. startMocks
 * splits the examples by kind and starts an HTTP stub and an in-memory broker. Each is stored in
 * an AtomicReference that isStartPending and close read.
 */
package io.ralraro.arazzo.internal.mock

import io.ralraro.arazzo.external.WorkFlowMockHook
import io.ralraro.arazzo.internal.async.ApiProtocol
import io.ralraro.arazzo.internal.async.ArazzoSpecification
import io.ralraro.arazzo.internal.example.Example
import io.ralraro.arazzo.internal.example.ExampleGenerator
import io.ralraro.async.ExecutionMode
import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.example.ExternalisedExample
import io.ralraro.async.mock.AsyncMock
import io.ralraro.core.Feature
import io.ralraro.core.Source
import io.ralraro.core.SourceProvider
import io.ralraro.core.RalraroConfig
import io.ralraro.core.RalraroConfigV1V2Common
import io.ralraro.core.config.v2.SpecExecutionConfig
import io.ralraro.core.log.consoleLog
import io.ralraro.core.pattern.ContractException
import io.ralraro.mock.ScenarioStub
import io.ralraro.stub.HttpStub
import io.ralraro.stub.RalraroConfigSource
import io.ralraro.stub.contractInfoToHttpExpectations
import java.io.Closeable
import java.io.File
import java.net.URI
import java.util.concurrent.atomic.AtomicReference

class WorkflowMockServer(
    val specDir: File,
    val examplesDir: File,
    workflowHooks: List<WorkFlowMockHook> = emptyList()
) : Closeable {
    /**
     * This is the working directory handed to the in-memory broker, and close deletes it.
     */
    private val tempDir = kotlin.io.path.createTempDirectory("kafka-logs").toFile()
    private val workflowSpec = ArazzoSpecification.factory.loadValidated(specDir, examplesDir).buildWorkflowGroup()

    private val httpStub = AtomicReference<HttpStub?>(null)
    private val asyncMock = AtomicReference<AsyncMock?>(null)

    /**
     * Examples are generated once at construction, and startMocks only partitions them by kind.
     */
    private val steps = ExampleGenerator(workflowSpec, examplesDir).generateExamples()

    /**
     * With no hooks, neither mock gets a listener. Otherwise the given hooks plus a
     * WorkflowMockDispatcher2 built from the same spec become the targets of one
     * WorkflowMockDispatcher, which is the only listener passed to both the HTTP stub and the
     * broker.
     */
    private val hooks = workflowHooks.takeIf { it.isNotEmpty() }?.let {
        val discreteAsyncHook = WorkflowMockDispatcher2(workflowSpec, workflowHooks)
        val dispatcher = WorkflowMockDispatcher(workflowSpec, workflowHooks + discreteAsyncHook)
        listOf(dispatcher)
    } ?: emptyList()

    fun startMocks() {
        val httpExamples = steps.filterIsInstance<Example.HttpExample>()
        val asyncExamples = steps.filterIsInstance<Example.AsyncExample>()

        startHttpStubs(httpExamples)
        startAsyncMocks(asyncExamples)
    }

    override fun close() {
        try {
            // Both calls share one try, so if closing the stub throws, the async mock's stop is
            // not reached.
            httpStub.get()?.close()
            asyncMock.get()?.stop()
        } catch (e: Throwable) {
            consoleLog("Failed to close mocks: ${e.message}")
            // The failure is logged and then rethrown with the original error as its cause.
            throw Exception("Failed to close mocks", e)
        } finally {
            // finally runs on both paths, so the temporary directory is removed even when closing
            // fails.
            tempDir.deleteRecursively()
        }
    }

    private fun startHttpStubs(httpExamples: List<Example.HttpExample>) {
        if (httpExamples.isEmpty()) return

        // associate keeps the last value per key. For example, two examples for a.yaml with
        // servers host:1 then host:2 map a.yaml to host:2.
        val protocolAndServerUrls: Map<String, String> = httpExamples.associate {
            it.step.apiData.specPath to it.step.apiData.server.toConnectionString()
        }
        val config = protocolAndServerUrls.toRalraroConfig()

        val contractStubs: Map<Feature, List<ScenarioStub>> = httpExamples.groupBy({ it.step.apiData.feature }) {
            // Each example value is rendered to a string literal and reparsed as a ScenarioStub,
            // grouped under its step's feature.
            ScenarioStub.parse(it.value.toStringLiteral())
        }
        val contractFiles = httpExamples.map { it.step.apiData.feature }.distinct()
        val stubData = contractInfoToHttpExpectations(contractStubs.map { it.key to it.value })
        HttpStub(
            contractFiles = contractFiles,
            httpExpectations = stubData,
            log = ::consoleLog,
            ralraroConfigSource = RalraroConfigSource.fromConfig(config),
            sessionKeyUrlPairs = protocolAndServerUrls,
            workflowMockListeners = hooks
        ).also {
            it.printStartupMessage()
            // Storing the stub lets close shut it and lets isStartPending treat HTTP as started.
            httpStub.getAndSet(it)
        }
    }

    private fun startAsyncMocks(asyncExamples: List<Example.AsyncExample>) {
        if (asyncExamples.isEmpty()) return
        val examplesMap = asyncExamples.groupBy({ it.step.apiData2.specPath }) { exampleData ->
            ExternalisedExample.from(exampleData.value, ExecutionMode.MOCK, exampleData.name)
        }
        val apiProtocols = asyncExamples.map { it.step.apiData2.server }
        // startMocks has already started the HTTP stub by this point, but this check throws before
        // any broker is created.
        if (apiProtocols.any { it.protocol != ApiProtocol.KAFKA }) {
            throw ContractException("Currently only kafka is supported for workflow mocking")
        }
        // Server strings without a scheme are read as kafka URIs so that the port can be parsed
        val kafkaPorts: List<Int> = apiProtocols.map { it.toConnectionString() }
            .mapNotNull { url ->
                val uri = url.takeIf { "://" in it }?.let(URI::create) ?: URI.create("kafka://$url")
                uri.port.takeIf { it != -1 }
            }.distinct()
        val baseDir = tempDir.canonicalPath
        // filterNotNull removes null ExternalisedExample entries before the broker receives the
        // examples per spec file.
        asyncMock.getAndSet(AsyncMock.startInMemoryBroker("localhost", kafkaPorts,
            examplesMap.mapKeys { File(it.key) }.mapValues { it.value.filterNotNull() },
            listeners = hooks, protocol = AsyncProtocol.KAFKA_PROTOCOL.value, workingDirectory = baseDir))
    }

    private fun Map<String, String>.toRalraroConfig(): RalraroConfig {
        // Each spec path and server pair becomes a full-URL object scoped to that one spec, and
        // all of them share one filesystem source.
        val objects = map {
            SpecExecutionConfig.ObjectValue.FullUrl(it.value, listOf(it.key))
        }
        val source = Source(provider = SourceProvider.filesystem, objects = objects)
        return RalraroConfigV1V2Common(listOf(source))
    }

    // True once every kind of mock that the examples need has been started
    fun isStartPending(): Boolean {
        // A kind counts as ready if its mock exists or no example of that kind exists. With no
        // steps at all, both all checks are true and the result is true.
        val httpReady = httpStub.get() != null || steps.all { it is Example.AsyncExample }
        val asyncReady = asyncMock.get() != null || steps.all { it is Example.HttpExample }
        return httpReady && asyncReady
    }
}
