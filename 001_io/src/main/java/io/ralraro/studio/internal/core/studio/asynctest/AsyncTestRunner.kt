/*
 * Runs AsyncAPI contract tests for one spec through the JUnit Platform launcher and keeps each
 * operation's latest result in a temp file store. runTests gets a DataConfig from SessionScope,
 * then runSpec checks the spec type, counts its operations and sets up the statically shared
 * AsyncTestExecutor with a listener, report directory, spec file and selection filters. It then
 * clears stored data for the selected operations and launches the tests. As tests finish, the
 * listener calls back into publishResult, which builds a TestData record, merges it using the
 * config's lists and saves it under an "operation|channel|action" key. loadTestData reads entries
 * back by that same key.
 */
package io.ralraro.studio.internal.core.studio.asynctest

import io.ralraro.async.ExecutionMode
import io.ralraro.async.api.AsyncTestFilters
import io.ralraro.async.api.AsyncTestOperationKey
import io.ralraro.async.api.MessageValueDTO
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.internal.bindings.AsyncSpec
import io.ralraro.async.internal.cli.AsyncContractTestRunner
import io.ralraro.async.internal.execution.operation.Operation
import io.ralraro.async.internal.messages.MessageValue
import io.ralraro.async.internal.metadata.TestExecutionMetadata
import io.ralraro.async.internal.report.AsyncTestExecutor
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.Value
import io.ralraro.reporter.model.TestResult
import io.ralraro.studio.internal.core.studio.dto.AsyncTestDataRequest
import io.ralraro.studio.internal.core.studio.dto.AsyncTestListenerToSse
import io.ralraro.studio.internal.core.studio.dto.AsyncTestRequest
import io.ralraro.studio.internal.core.studio.dto.PrerequisiteErrorEvent
import io.ralraro.studio.internal.core.studio.dto.TestData
import io.ralraro.studio.internal.core.studio.dto.mock.IOData
import io.ralraro.studio.internal.core.studio.events.EventPublisher
import io.ralraro.studio.internal.core.studio.events.StreamEventType
import io.ralraro.studio.internal.core.studio.events.StudioEvent
import io.ralraro.studio.internal.core.studio.events.TempFileStore
import io.ralraro.studio.internal.core.studio.util.SpecType
import io.ralraro.studio.internal.core.studio.util.requireSpecType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.platform.engine.discovery.DiscoverySelectors
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder
import org.junit.platform.launcher.core.LauncherFactory
import org.junit.platform.launcher.listeners.SummaryGeneratingListener
import org.junit.platform.launcher.listeners.TestExecutionSummary
import java.io.File

// Runs async contract tests and stores their results per operation.
class AsyncTestRunner(
    private val eventHub: EventPublisher,
    private val testDataStore: TempFileStore,
    private val sessionId: String,
    private val reportDirectory: String,
    private val runConfig: StopCondition
) {
    /**
     * Returns true only when the launcher summary counts zero failed tests; a failure to start the
     * run surfaces as the ContractException thrown by runSpec.
     */
    fun runTests(specKey: String, request: AsyncTestRequest, stopOnFailure: Boolean = false): Boolean {
        return SessionScope.useSession { config ->
            runSpec(request, specKey, stopOnFailure, config)
        }
    }

    /**
     * Builds the key the same way publishResult does, so a request only finds data saved for an
     * identical operation, channel and action triple.
     */
    fun loadTestData(specKey: String, request: AsyncTestDataRequest): List<TestData>? {
        val entryKey = operationKey(
            request.operation,
            request.channel,
            request.action
        )
        return testDataStore.readEntry(specKey, entryKey, ::readTestDataList)
    }

    /**
     * Selects only the AsyncContractTestRunner class, so this must run after runSpec has
     * configured AsyncTestExecutor.
     */
    private fun executeTests(specKey: String): TestExecutionSummary {
        val launcher = LauncherFactory.create()
        val request = LauncherDiscoveryRequestBuilder.request()
            .selectors(DiscoverySelectors.selectClass(AsyncContractTestRunner::class.java))
            .build()

        val summaryListener = SummaryGeneratingListener()

        launcher.discover(request)
        launcher.registerTestExecutionListeners(summaryListener)
        // Both listeners are registered before execute so they receive events for the whole run;
        // the abort listener gets the spec key and the runner's StopCondition.
        launcher.registerTestExecutionListeners(TestAbortListener(specKey, runConfig))
        launcher.execute(request)

        return summaryListener.summary
    }

    private fun publishResult(specKey: String, testMetadata: TestExecutionMetadata, config: DataConfig) {
        val operationExchange = testMetadata.scenario.scenario
        val result = if (testMetadata.asyncResult.isSuccess()) TestResult.Success else TestResult.Failed
        // An empty failure report counts as success text, e.g. protocol "kafka" gives "kafka has
        // SUCCEEDED".
        val resultMessage = testMetadata.asyncResult.buildFailureReport().ifEmpty { "${testMetadata.protocol} has SUCCEEDED" }
        // Collects issues from the actual message result and the reply result, skipping whichever
        // is null.
        val actualIssues = listOfNotNull(testMetadata.asyncResult.actualMessageResult, testMetadata.asyncResult.actualReplyMessageResult).flatMap { it.result.toIssues() }
        // toIoData returns null when there is no message or no matching operation, so the request
        // and reply lists below may be empty.
        val request = testMetadata.asyncResult.actualMessage.toIoData(
            operation = operationExchange.operation,
            resolver = testMetadata.scenario.resolver
        )
        val reply = testMetadata.asyncResult.actualReplyMessage.toIoData(
            operation = operationExchange.replyOperation,
            resolver = testMetadata.scenario.resolver
        )
        val testData = TestData(
            testMetadata.protocol,
            result,
            resultMessage,
            actualIssues,
            testMetadata.duration.elapsed,
            listOfNotNull(request),
            listOfNotNull(reply)
        )
        // splitLists yields two lists that TestDataMerger applies to the new record before
        // anything is saved.
        val (publishTo, storeIn) = config.splitLists()
        val updatedTestData = TestDataMerger.merge(testData, publishTo, storeIn)
        // The same merged record is saved once per operation in the exchange, so a request
        // operation and its reply operation get identical entries.
        operationExchange.operations.forEach { operation ->
            val entryKey = operationKey(operation.operationId, operation.topic, operation.action.toString())
            testDataStore.saveEntry(specKey, entryKey, updatedTestData, ::serializeTestData)
        }
    }

    /**
     * Runs before the tests start, so selected operations show no stale results from an earlier
     * run.
     */
    private fun removeTestData(specKey: String, requests: List<AsyncTestDataRequest>) {
        requests.forEach { request ->
            val entryKey = operationKey(
                request.operation,
                request.channel,
                request.action
            )
            testDataStore.deleteEntry(specKey, entryKey)
        }
    }

    // Store key of one operation: "operation|channel|action".
    private fun operationKey(operation: String, channel: String, action: String): String {
        // For example operation "placeOrder", channel "orders" and action "SEND" give the key
        // "placeOrder|orders|SEND".
        return listOf(operation, channel, action).joinToString("|")
    }

    private fun countOperations(file: File): Int {
        val spec = AsyncSpec.createSpec(SpecExecutionInfo.from(file), ExecutionMode.TEST)
        val resolver = spec.createResolver(spec.schemaResolver.buildPatterns())
        // Counts distinct operation ids across all loaded exchanges; an id that appears in several
        // exchanges counts once. This becomes the total handed to the progress listener.
        return spec.loadOperations(resolver).flatMap { it.operations }.map { it.operationId }.toSet().size
    }

    private fun MessageValue?.toIoData(
        operation: Operation?,
        resolver: Resolver,
    ): IOData? {
        // Either missing piece means there is nothing to show for this side of the exchange.
        if (this == null || operation == null) return null
        val headers = this.matchHeaders(operation.headersPattern, resolver)
        val resolvedKey = resolveValue(operation, resolver)
        val updatedMessage = this.copyWith(
            key = resolvedKey
        )
        return IOData(MessageValueDTO(updatedMessage, headers))
    }

    /**
     * With no key pattern the key is returned unchanged, and with a pattern but no key the result
     * is null. Otherwise it parses the key's string form, then its string-literal form, and keeps
     * the raw key if both attempts fail.
     */
    private fun MessageValue.resolveValue(operation: Operation, resolver: Resolver): Value? {
        val pattern = operation.messagePattern.keyPattern ?: return key
        val rawKey = key ?: return null
        return runCatching { pattern.parse(rawKey.toString(), resolver) }
            .recoverCatching { pattern.parse(rawKey.toStringLiteral(), resolver) }
            .getOrNull() ?: rawKey
    }

    private fun notifyResult(specKey: String, config: DataConfig, metadata: TestExecutionMetadata) {
        publishResult(specKey, metadata, config)
    }

    private fun runSpec(request: AsyncTestRequest, specKey: String, stopOnFailure: Boolean, config: DataConfig): Boolean {
        val file = File(request.path)
        // The type check comes before any executor setup, so a wrong file type leaves shared state
        // untouched.
        if (file.requireSpecType() != SpecType.ASYNC_API) throw ContractException("Only AsyncAPI specifications are supported")
        val total = countOperations(file)
        // The callback runs notifyResult for each finished test's metadata.
        val listener = AsyncTestListenerToSse(specKey, eventHub, sessionId, request.path, total, stopOnFailure) {
            notifyResult(specKey, config, it)
        }

        try {
            // Clears state left by a previous run before new settings are applied.
            AsyncTestExecutor.reset()
            AsyncTestExecutor.addListener(listener)
            AsyncTestExecutor.setReportDirectory(reportDirectory)
            AsyncTestExecutor.setSpecFiles(listOf(file))
            AsyncTestExecutor.setFilters(
                AsyncTestFilters(
                    request.selections.map { it.toOperationKey() },
                    request.exclusions.map { it.toOperationKey() }
                )
            )
            removeTestData(specKey, request.selections)

            val summary = executeTests(specKey)
            // Only the failed count matters; a run with zero tests also returns true.
            return summary.testsFailedCount == 0L
        } catch (e: Exception) {
            val message = e.message ?: "Failed to run async tests"
            // Error events go out on a separate IO coroutine in order, ERROR then END. The
            // exception below is thrown without waiting for them, so the caller can see it before
            // the events arrive.
            CoroutineScope(Dispatchers.IO).launch {
                eventHub.publish(
                    id = sessionId,
                    event = StudioEvent(
                        id = specKey,
                        type = StreamEventType.ERROR,
                        data = Json.encodeToString(
                            PrerequisiteErrorEvent(
                                message = "Async tests could not run",
                                details = message
                            )
                        )
                    ),
                    runId = request.path
                )
                eventHub.publish(id = sessionId, event = StudioEvent(specKey, StreamEventType.END, "Tests complete"), runId = request.path)
            }
            // Rethrown as ContractException with the same message, whatever the original exception
            // type.
            throw ContractException(message)
        } finally {
            // Runs on success and on failure, detaching this run's listener, filters and spec
            // files from the shared executor.
            AsyncTestExecutor.removeListener(listener)
            AsyncTestExecutor.setFilters(null)
            AsyncTestExecutor.setSpecFiles(null)
        }
    }

    private fun readTestDataList(file: File): List<TestData>? {
        // The stored JSON is decoded as a nullable list, so a null list in the file comes back as
        // null.
        return Json.decodeFromString<List<TestData>?>(file.readText())
    }

    private fun serializeTestData(data: TestData): String {
        return Json.encodeToString(TestData.serializer(), data)
    }
}

/**
 * Wraps the single requested action in a set, as the filter key expects.
 */
private fun AsyncTestDataRequest.toOperationKey(): AsyncTestOperationKey {
    return AsyncTestOperationKey(
        operation,
        channel,
        setOf(action)
    )
}
