/*
 * Implements AsyncMock. start opens one client per receiving channel plus an API server, and each
 * incoming message then goes through handle. handle picks the matching operation, sends a reply
 * when there is one, stores a report record and tells the listeners. receivedMessages feeds the
 * SnapshotVerifier behind snapshot, channelCounts and stop, and records feed dumpReports. stop
 * tears down only once: it dumps reports if asked, then closes clients, the API server and the
 * shutdown hooks. It returns a verification on every call.
 */
package io.ralraro.async.internal.snapshot

import io.ralraro.async.ExecutionMode
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.config.asyncReportDirPath
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.internal.bindings.AsyncFeatureMetadata
import io.ralraro.async.internal.client.AsyncClient
import io.ralraro.async.internal.coverage.AsyncMockReportBuilder
import io.ralraro.async.internal.coverage.writeMockReport
import io.ralraro.async.internal.execution.AsyncResult
import io.ralraro.async.internal.execution.MessageResult
import io.ralraro.async.internal.execution.operation.Action
import io.ralraro.async.internal.execution.operation.OperationExchange
import io.ralraro.async.internal.messages.MessageValue
import io.ralraro.async.internal.report.AsyncTestResultRecord
import io.ralraro.async.internal.report.TimeoutConfig
import io.ralraro.async.mock.AsyncMock
import io.ralraro.async.mock.AsyncMockEvent
import io.ralraro.async.mock.AsyncMockListener
import io.ralraro.async.mock.model.SnapshotVerificationResult
import io.ralraro.async.mock.server.AsyncMockAPIServer
import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.core.RalraroConfig
import io.ralraro.core.Result
import io.ralraro.reporter.commands.InsightsReportOptions
import java.util.Collections

/**
 * The async mock: for every operation the mock receives, it subscribes to the channel, matches each
 * incoming message against the operations of that channel and, when the matched operation has a
 * reply, sends the reply (carrying the request's correlation id). Every message is kept for the
 * snapshot counts, every match or mismatch goes to the listeners and to the usage report.
 */
internal class AsyncMockImpl(
    private val featureMetadataCollection: List<AsyncFeatureMetadata>,
    private val executionMode: ExecutionMode,
    private val ralraroConfig: RalraroConfig,
    private val listeners: List<AsyncMockListener>,
    private val insightsReportOptions: InsightsReportOptions,
    private val shutdownRegistrar: ShutdownRegistrar,
    private val apiServerPort: Int,
) : AsyncMock {
    /**
     * Filled by handle on client callback threads, hence the synchronized list.
     */
    private val receivedMessages: MutableList<MessageValue> = Collections.synchronizedList(mutableListOf())
    private val records: MutableList<AsyncTestResultRecord> = Collections.synchronizedList(mutableListOf())
    /**
     * The copy is taken while holding the list's monitor, which iterating a synchronized list
     * requires, so the verifier sees a stable snapshot.
     */
    private val verifier = SnapshotVerifier { synchronized(receivedMessages) { receivedMessages.toList() } }
    /**
     * Both collections are changed and read only inside synchronized(clients), in start,
     * protocolOf and stop.
     */
    private val clients = mutableListOf<AsyncClient>()
    private val clientsByTopic = mutableMapOf<String, AsyncClient>()
    private val shutdownHooks = mutableListOf<() -> Unit>()
    private var apiServer: AsyncMockAPIServer? = null
    /**
     * Volatile, so a stop called from another thread sees that an earlier stop already ran.
     */
    @Volatile private var stopped = false

    /**
     * The action is resolved for the execution mode, and only operations that come out as RECEIVE
     * get a subscribing client.
     */
    private fun receivingExchanges(metadata: AsyncFeatureMetadata): List<OperationExchange> =
        metadata.operationExchangesOrEmpty.filter { it.operation.action.forMode(executionMode) == Action.RECEIVE }

    /**
     * Exchanges are grouped by channel. A channel with three receive operations therefore gets one
     * client, built from the first operation, and one handler that chooses among all three.
     */
    override fun start() {
        featureMetadataCollection.forEach { metadata ->
            receivingExchanges(metadata).groupBy { it.operation.topic }.forEach { (topic, exchanges) ->
                val client = AsyncClient.createClient(
                    exchanges.first().operation, TimeoutConfig(), metadata.resolver, metadata.spec,
                    executionMode, true, AsyncExternalConfig(), ralraroConfig,
                )
                // A later spec with the same channel overwrites the map entry, but both clients
                // stay in clients and are closed on stop.
                synchronized(clients) { clients.add(client); clientsByTopic[topic] = client }
                client.launch("async-mock-$topic", executionMode, topic) { message ->
                    handle(message, exchanges, metadata, client)
                }
            }
        }
        // The API server starts only after every client is launched, and it is given this
        // instance.
        apiServer = AsyncMockAPIServer(this, apiServerPort).also { it.start() }
        consoleLogWithTag("Async mock started.", executionMode)
    }

    private fun handle(message: MessageValue, exchanges: List<OperationExchange>, metadata: AsyncFeatureMetadata, client: AsyncClient) {
        // Stored before matching, so messages that match no operation still count in snapshots.
        receivedMessages.add(message)
        val start = System.currentTimeMillis()
        var matched: OperationExchange? = null
        val event = try {
            // matched is set before any reply work, so a failure while building or sending the
            // reply is recorded against the operation that did match.
            val exchange = message.selectCandidate(exchanges, metadata.resolver) { it.operation }.also { matched = it }
            val reply = exchange.replyOperation?.let { replyOperation ->
                val correlation = exchange.operation.messagePattern.resolveCorrelationId(message, metadata.resolver)
                    ?.withDefault(null) { it }
                // The request's correlation id, resolved through the operation's message pattern,
                // goes into the generated reply; it is null when nothing resolves.
                val replyMessage = replyOperation.generateMessage(metadata.resolver, correlation)
                client.open(replyOperation, exchange, replyMessage)
                replyMessage
            }
            recordFor(exchange, message, Result.Success(), System.currentTimeMillis() - start, metadata)
            AsyncMockEvent.from(message, reply, exchange, metadata.resolver)
        } catch (e: Throwable) {
            consoleLogWithTag("Could not handle the message on '${message.topic}': ${e.message}", executionMode)
            // A message that matches no operation is recorded against the channel's first operation.
            recordFor(matched ?: exchanges.first(), message, Result.Failure(e.message ?: e.toString()), System.currentTimeMillis() - start, metadata)
            AsyncMockEvent.fromException(message, e)
        }
        // runCatching isolates each listener, so a throwing listener neither stops the others nor
        // propagates into the client callback.
        listeners.forEach { listener -> runCatching { listener.onEvent(event) } }
    }

    private fun recordFor(exchange: OperationExchange, message: MessageValue, result: Result, duration: Long, metadata: AsyncFeatureMetadata) {
        val asyncResult = AsyncResult(
            actualMessageResult = MessageResult.create(message, result, exchange.let { protocolOf(it) }),
            operationExchange = exchange,
            duration = duration,
        )
        records.add(
            AsyncTestResultRecord(
                operationExchange = exchange,
                asyncResult = asyncResult,
                duration = duration,
                specification = metadata.specFile.canonicalPath,
                testType = "Mock",
            )
        )
    }

    /**
     * Falls back to the Kafka protocol when no client is registered for the channel.
     */
    private fun protocolOf(exchange: OperationExchange) =
        synchronized(clients) { clientsByTopic[exchange.operation.topic]?.protocol } ?: io.ralraro.async.constants.AsyncProtocol.KAFKA_PROTOCOL

    /**
     * distinct drops channels shared across specs, so each channel is tracked once.
     */
    private fun channels(): List<String> =
        featureMetadataCollection.flatMap { receivingExchanges(it) }.map { it.operation.topic }.distinct()

    override fun snapshot(): Map<String, Int> = verifier.startTracking(channels())

    override fun channelCounts(channels: List<String>): Map<String, Int> = verifier.deltaCounts(channels)

    /**
     * Copied under the list's lock, so callers get a stable list while handlers keep appending.
     */
    override fun ctrfTestResultRecords(): List<AsyncTestResultRecord> = synchronized(records) { records.toList() }

    override fun withShutdownHook(onShutdown: () -> Unit): AsyncMock {
        shutdownHooks.add(onShutdown)
        return this
    }

    override fun dumpReports() {
        val builder = AsyncMockReportBuilder(ralraroConfig)
        builder.addSpecifications(featureMetadataCollection.map { it.spec })
        builder.addTestResultRecords(ctrfTestResultRecords())
        // Mock reports go into a 'mock' subdirectory of the configured async report directory.
        writeMockReport(ralraroConfig.asyncReportDirPath().resolve("mock"), builder.build(), insightsReportOptions)
    }

    override fun stop(dumpReportsOnShutdown: Boolean): SnapshotVerificationResult {
        // After the first call, stop skips teardown. Each step is wrapped, so one failing step
        // does not prevent the rest.
        if (!stopped) {
            stopped = true
            if (dumpReportsOnShutdown) runCatching { dumpReports() }
            synchronized(clients) { clients.forEach { runCatching { it.close() } } }
            runCatching { apiServer?.stop() }
            shutdownHooks.forEach { runCatching { it() } }
        }
        // Runs on every call, including repeated calls after teardown.
        return verifier.verify()
    }
}
