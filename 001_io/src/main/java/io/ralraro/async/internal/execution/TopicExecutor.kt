/*
 * Runs one async operation exchange against a message broker: it sends or waits for messages on
 * topics, matches each received message against the operation's pattern, and wraps the outcome and
 * any fixture results into an AsyncResult. Each topic has at most one subscriber, made of a client
 * and a background thread that pushes incoming messages into an unbounded channel for that topic.
 * Receivers read from that channel until a message with the expected correlation arrives.
 * runWithFallback wraps every subscribe-and-receive, turns exceptions into a value the caller
 * chooses, and schedules the subscriber's removal afterwards. Generation counters let a reuse or a
 * newer schedule cancel older removal tasks. runTest drives the whole flow: before fixtures for
 * sends, then the exchange through OperationFactory, then after fixtures only when the exchange
 * succeeded.
 */
package io.ralraro.async.internal.execution

import io.ralraro.async.ExecutionMode
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.constants.newLine
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.debugLogWithTag
import io.ralraro.async.internal.bindings.AsyncSpec
import io.ralraro.async.internal.bindings.ServerBindingResolver
import io.ralraro.async.internal.client.AsyncClient
import io.ralraro.async.internal.client.ServerWithTopics
import io.ralraro.async.internal.execution.operation.Action
import io.ralraro.async.internal.execution.operation.Operation
import io.ralraro.async.internal.execution.operation.OperationExchange
import io.ralraro.async.internal.messages.MessageValue
import io.ralraro.async.internal.deadletter.OperationFactory
import io.ralraro.async.internal.pathing.orDefaultResult
import io.ralraro.async.internal.report.TimeoutConfig
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.RalraroConfig
import io.ralraro.core.Substitution
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.substitution.SubstitutionImpl
import io.ralraro.core.value.Value
import io.ralraro.enterprise.log.EnterpriseConsoleLogKind
import io.ralraro.test.FixtureExecutionDetails
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.joda.time.Instant

/**
 * Both scheduler and clientFactory can be injected; the defaults are the shared daemon scheduler
 * and AsyncClient.FACTORY, reached through buildClient with this executor's own settings.
 */
class TopicExecutor(
    val name: String,
    val verbose: Boolean,
    val scenario: OperationExchange,
    val resolver: Resolver,
    val config: RalraroConfig,
    val brokerConfig: AsyncSpec,
    val externalConfig: AsyncExternalConfig = AsyncExternalConfig(),
    val mode: ExecutionMode = ExecutionMode.TEST,
    private val scheduler: ScheduledExecutorService = sharedScheduler,
    private val clientFactory: (Operation, TimeoutConfig) -> AsyncClient = { op, timeout ->
        buildClient(resolver, brokerConfig, mode, verbose, externalConfig, config, op, timeout)
    },
) {
    // Keyed by topic and guarded by synchronizing on the map itself; each entry's own lock guards
    // its pending removal future and its generation, and is always taken after the map lock, never
    // before it.
    private val subscribers = mutableMapOf<String, Subscriber>()
    // Created lazily by either the subscriber callback or a receiver, whichever touches the topic
    // first; entries stay here after their subscriber is removed.
    private val channels = mutableMapOf<String, Channel<MessageValue>>()

    fun operation(): Action = scenario.operation.action
    fun topicName(): String = scenario.operation.topic
    fun destination(): String = scenario.operation.operationId
    fun replyTopic(): String? = scenario.replyOperation?.topic
    fun fixtureTopicName(): String? = scenario.retryOperation?.operation?.topic
    fun deadLetterTopicName(): String? = scenario.dlqOperation?.operation?.topic
    // Covers every topic the exchange can touch (main, reply, retry and dead letter); setOfNotNull
    // drops the absent ones and collapses duplicates, so two operations sharing a topic count
    // once.
    fun activeClients(): Set<ServerWithTopics> =
        ServerBindingResolver
            .resolveClientEndpoints(
                brokerConfig,
                setOfNotNull(topicName(), replyTopic(), fixtureTopicName(), deadLetterTopicName()),
                config,
                mode,
            )

    // Delegates with the executor's own scenario, so the exchange is always the one given at
    // construction.
    fun execute(
        timeout: TimeoutConfig = TimeoutConfig(),
        substitution: Substitution,
    ): AsyncResult = executeScenario(scenario, timeout, substitution)

    // The client is created and the message generated before branching, so generation errors
    // propagate to the caller instead of becoming an AsyncResult.
    fun executeScenario(
        exchange: OperationExchange,
        timeout: TimeoutConfig = TimeoutConfig(),
        substitution: Substitution,
    ): AsyncResult {
        val instant = Instant.now()
        val op = exchange.operation
        val replyOp = exchange.replyOperation
        val client = createClient(op, timeout)
        val message = op.generateValidMessage(resolver, substitution)
        // With a reply operation, runWithFallback subscribes to the reply topic before receive
        // runs client.open, so the reply subscriber already exists when the message goes out; the
        // subscriber is kept for 10 seconds afterwards so a later awaitMessage on that topic can
        // reuse it.
        return if (replyOp != null) {
            runWithFallback(
                replyOp,
                timeout,
                onFailure = { exception, client -> buildSubscriptionError(replyOp, exchange, instant, exception, client) },
                receive = { client.open(op, exchange, message) },
                quickStop = false,
            )
        } else {
            client.open(op, exchange, message)
        }
    }

    // Fails by throwing a ContractException that carries a failure report, never by returning a
    // value. quickStop gives a zero removal delay, although receiveWithTimeout normally stops the
    // subscriber itself first.
    fun awaitMessage(
        op: Operation,
        value: Value? = null,
        timeout: TimeoutConfig = TimeoutConfig(),
        beforeWait: () -> Unit = {},
    ): MessageValue {
        val instant = Instant.now()
        return runWithFallback(
            op,
            timeout,
            beforeWait = { logWaitingForMessage(op, beforeWait) },
            onFailure = { exception, client -> throwSubscriptionError(op, instant, exception, client) },
            receive = { receiveWithDefaultTimeout(op, value, timeout) },
            quickStop = true,
        )
    }

    // Unlike awaitMessage, this never throws for Exceptions: any failure while waiting or matching
    // becomes a failed AsyncResult along with the substitution that fits the outcome.
    fun executeExchange(
        op: Operation,
        expectedPattern: Value?,
        timeout: TimeoutConfig,
        startTime: Instant,
        substitution: Substitution,
        beforeFixturesRequested: Boolean = false,
    ): ScenarioExecutionDetails {
        // Resolved up front because the catch block also needs the protocol to build its failure
        // result.
        val protocol = getProtocol(op, timeout)
        // A var captured by the lambda, so the catch block still sees the fixture details when the
        // fixtures fail and the lambda throws.
        var beforeFixtureDetails: FixtureExecutionDetails? = null
        try {
            // When requested, the before fixtures run after the subscription exists but before
            // waiting starts, so any message they trigger is already captured in the topic's
            // channel.
            val actualMessage = awaitMessage(
                op,
                expectedPattern,
                timeout,
                beforeWait = {
                    if (!beforeFixturesRequested) return@awaitMessage
                    val details = runBeforeFixtures(substitution)
                    beforeFixtureDetails = details
                    if (!details.combinedResult.isSuccess())
                        throw ContractException(details.combinedResult.reportString())
                }
            )

            val result = op.messagePattern.matchMessage(actualMessage, resolver, op.messageExample)
            // Only failures gain the extra reason naming the channel; successes pass through
            // unchanged.
            val keyedResult = markInvalidChannel(result, op)
            val breadCrumbedResult = keyedResult.breadCrumb(op.action.toString())
            val updatedSubstitution = beforeFixtureDetails?.updatedSubstitution ?: substitution
            // Only a successful match feeds values from the actual message into the substitution;
            // a mismatch keeps the fixture-updated or original substitution.
            val returnedSubstitution = if (breadCrumbedResult.isSuccess()) {
                op.updateSubstitution(actualMessage, updatedSubstitution, resolver)
            } else updatedSubstitution
            val asyncResult = AsyncResult(
                actualMessageResult = MessageResult.create(actualMessage, breadCrumbedResult, protocol, op.messagePattern),
                operationExchange = scenario,
                duration = Instant.now().millis - startTime.millis,
                beforeFixtureDetails = beforeFixtureDetails,
            )
            return ScenarioExecutionDetails(asyncResult, returnedSubstitution)
        } catch (e: Exception) {
            // Only a failed fixture run's substitution is carried forward. For example, if the
            // fixtures succeeded but the wait then timed out, the original substitution is
            // returned, not the fixture-updated one.
            val failedBeforeFixtureDetails = beforeFixtureDetails?.takeIf { !it.combinedResult.isSuccess() }
            val errorMessage =
                e.message ?: "Some error occurred while waiting for a message on topic '${op.topic}'"
            val asyncResult = AsyncResult(
                actualMessageResult = MessageResult.create(
                    message = null,
                    result = Result.Failure(errorMessage),
                    protocol = protocol,
                ),
                operationExchange = scenario,
                duration = Instant.now().millis - startTime.millis,
                beforeFixtureDetails = beforeFixtureDetails,
            )
            val updatedSubstitution = failedBeforeFixtureDetails?.updatedSubstitution ?: substitution
            return ScenarioExecutionDetails(asyncResult, updatedSubstitution)
        }
    }

    // Builds a whole new client just to read its protocol; callers use this when no client is at
    // hand.
    fun getProtocol(op: Operation, timeout: TimeoutConfig): AsyncProtocol {
        return createClient(op, timeout).protocol
    }

    // Only subscribes and receives nothing, so each topic's subscriber stays alive for 10 seconds
    // unless a later call reuses it. Returns null when every subscription succeeds, and stops at
    // the first failure. For example, two operations on topic a and one on topic b give exactly
    // two subscriptions.
    fun subscribeAll(
        operations: List<Operation>,
        timeout: TimeoutConfig,
        instant: Instant,
    ): AsyncResult? {
        for (operation in operations.distinctBy { it.topic }) {
            // Captured from the client that onFailure is given, so the failure report can use its
            // protocol without building another client; getProtocol is the fallback.
            var protocol: AsyncProtocol? = null
            // receive returns null and onFailure returns the exception, so the result is the
            // Exception when subscribing failed and null otherwise.
            val failure = runWithFallback(
                operation,
                timeout,
                onFailure = { exception, client ->
                    protocol = client.protocol
                    exception
                },
                receive = { null },
                quickStop = false,
            )
            if (failure != null) {
                val errorMessage =
                    failure.message ?: "Some error occurred while subscribing to the topic '${operation.topic}'"
                val result = Result.Failure(errorMessage)
                val asyncProtocol = protocol ?: getProtocol(operation, timeout)
                return AsyncResult(
                    actualMessageResult = MessageResult.create(
                        message = null,
                        result = result,
                        protocol = asyncProtocol,
                    ),
                    operationExchange = scenario,
                    duration = Instant.now().millis - instant.millis,
                )
            }
        }
        return null
    }

    fun resolveReturnValue(result: AsyncResult, op: Operation): Value? {
        // A result without an actual message (for example a failed wait) yields null.
        val message = result.actualMessage ?: return null
        val returnValue = op.messagePattern.resolveCorrelationId(message, resolver)
        return returnValue?.withDefault(null) { it }
    }

    fun runTest(timeout: TimeoutConfig = TimeoutConfig()): AsyncResult {
        val startTime = Instant.now()
        return try {
            // A null strict-mode setting counts as not strict.
            val substitution = SubstitutionImpl.empty(scenario.substitutionData, config.testStrictMode ?: false)
            var beforeFixtureDetails = runBeforeFixturesIfSend(substitution)
            // A failed fixture run ends the test before any client is built: duration 0 and no
            // message result, only the fixture details.
            if (beforeFixtureDetails?.combinedResult?.isSuccess() == false) {
                return AsyncResult(
                    operationExchange = scenario,
                    duration = 0L,
                    beforeFixtureDetails = beforeFixtureDetails,
                )
            }
            val operationExchange = OperationFactory.create(this, scenario, mode)
            val updatedSubstitution = beforeFixtureDetails?.updatedSubstitution ?: substitution
            // The returned context carries both the exchange's result and the substitution it
            // produced, which the after fixtures use below.
            val context = operationExchange.send(timeout, startTime, updatedSubstitution)

            var asyncResult = context.result
            if (beforeFixtureDetails != null) {
                asyncResult = asyncResult.copy(beforeFixtureDetails = beforeFixtureDetails)
            }

            // After fixtures run only when the exchange itself succeeded.
            if (!asyncResult.isSuccess()) return asyncResult

            val afterFixtures = scenario.afterFixtures
            if (!afterFixtures.isNullOrEmpty()) {
                consoleLogWithTag(
                    "Executing after fixtures...",
                    mode,
                    EnterpriseConsoleLogKind.FixtureDetail
                )
                // Uses the context's substitution, so values captured from received messages are
                // visible to the after fixtures.
                val afterDetails = scenario.executeAfterFixtures(context.substitution)
                asyncResult = asyncResult.copy(afterFixtureDetails = afterDetails)
                if (!afterDetails.combinedResult.isSuccess()) {
                    consoleLogWithTag(
                        "The after fixtures execution failed: ${afterDetails.combinedResult.reportString()}",
                    )
                    return asyncResult
                }
                consoleLogWithTag(
                    "The after fixtures execution succeeded.",
                    kind = EnterpriseConsoleLogKind.FixtureDetail,
                )
            }
            asyncResult
        } catch (e: Throwable) {
            consoleLogWithTag("Some error occurred while executing the test: ${e.message}", mode)
            val errorMessage = e.message ?: "Some error occurred while executing the test"
            AsyncResult(
                actualMessageResult = MessageResult.create(
                    message = null,
                    result = Result.Failure(errorMessage),
                    protocol = getProtocol(scenario.operation, timeout),
                ),
                operationExchange = scenario,
                duration = Instant.now().millis - startTime.millis,
            )
        }
    }

    private fun runBeforeFixturesIfSend(substitution: Substitution): FixtureExecutionDetails? {
        // Runs only when the scenario's action, resolved for the current mode, is SEND; otherwise
        // returns null and runTest skips fixture handling.
        if (scenario.operation.action.forMode(mode) != Action.SEND) return null
        return runBeforeFixtures(substitution)
    }

    private fun runBeforeFixtures(substitution: Substitution): FixtureExecutionDetails {
        val beforeFixtures = scenario.beforeFixtures
        // A null or empty fixture list counts as success with the substitution unchanged and
        // nothing logged.
        if (beforeFixtures.isNullOrEmpty())
            return FixtureExecutionDetails(Result.Success(), substitution)

        consoleLogWithTag(
            "Executing before fixtures...",
            mode,
            EnterpriseConsoleLogKind.FixtureDetail,
        )
        val details = scenario.executeBeforeFixtures(substitution)
        if (!details.combinedResult.isSuccess()) {
            consoleLogWithTag(
                "The before fixtures execution failed: ${Result.Failure(details.combinedResult.reportString()).reportString()}",
            )
            // Failed details are returned rather than thrown; callers decide whether to abort.
            return details
        }
        consoleLogWithTag(
            "The before fixtures execution succeeded.",
            kind = EnterpriseConsoleLogKind.FixtureDetail,
        )
        return details
    }

    private fun createClient(op: Operation, timeout: TimeoutConfig): AsyncClient {
        return clientFactory(op, timeout)
    }

    // Logs first, then runs the caller's hook, so the waiting message shows before any fixture
    // output.
    private fun logWaitingForMessage(op: Operation, beforeWait: () -> Unit) {
        consoleLogWithTag(
            "Waiting for a message on topic '${op.topic}'...",
            mode,
            EnterpriseConsoleLogKind.AsyncTraffic
        )
        beforeWait()
    }

    private fun receiveWithDefaultTimeout(
        op: Operation,
        value: Value?,
        timeout: TimeoutConfig,
    ): MessageValue {
        // A null messageWaitTimeout falls through to the 10-second default in receiveWithTimeout.
        return receiveWithTimeout(op, value, timeout.messageWaitTimeout)
    }

    private fun receiveWithTimeout(
        op: Operation,
        value: Value?,
        timeoutMillis: Long?,
    ): MessageValue {
        // runBlocking bridges to the suspending channel receive. The subscriber is stopped on
        // every outcome (a match, a timeout or any other error), so each call leaves the topic
        // unsubscribed.
        return runBlocking {
            val topic = op.topic
            val message = try {
                withTimeout(timeoutMillis ?: 10_000) {
                    awaitMatchingMessage(getOrCreateChannel(topic), op, value)
                }
            } catch (_: TimeoutCancellationException) {
                stopSubscriber(topic)
                throw ContractException(
                    "Timeout waiting for a message on topic '$topic'.$newLine" +
                            "Refer to Message Count Report to verify the message counts on different topics.",
                )
            } catch (exception: Throwable) {
                stopSubscriber(topic)
                throw exception
            }
            stopSubscriber(topic)
            message
        }
    }

    // Loops until a message matches. Each one is first coerced to the pattern's message type; when
    // a correlation value is given it must match. Messages that don't match are consumed and
    // dropped, not returned to the channel.
    private suspend fun awaitMatchingMessage(
        channel: Channel<MessageValue>,
        op: Operation,
        value: Value?,
    ): MessageValue {
        while (true) {
            val coercedMessage = channel.receive().applyMessageType(op.messagePattern)
            val returnValue = value?.let { op.messagePattern.matchCorrelationId(it, coercedMessage, resolver) }
            val result = returnValue.orDefaultResult()
            if (verbose)
                consoleLogWithTag(
                    "Received a message on topic '${op.topic}' (match=${result.isSuccess()}):\n${coercedMessage.describe()}",
                    mode,
                    EnterpriseConsoleLogKind.AsyncTraffic
                )

            if (result.isSuccess()) return coercedMessage
            if (verbose) {
                consoleLogWithTag(result.reportString(), mode, EnterpriseConsoleLogKind.AsyncTraffic)
                consoleLogWithTag(
                    "Message didn't match the expected correlationId, waiting for another message..",
                    mode,
                    EnterpriseConsoleLogKind.AsyncTraffic
                )
            }
        }
    }

    // Inner try: Exceptions from subscribing, beforeWait or receive go to onFailure, and removal
    // is scheduled after either the result or the handled failure. Outer catch: Throwables that
    // escape (Errors, or onFailure itself throwing as throwSubscriptionError does) still schedule
    // removal, then rethrow. quickStop picks a delay of 0 instead of 10,000 ms.
    private fun <T> runWithFallback(
        op: Operation,
        timeout: TimeoutConfig,
        beforeWait: () -> Unit = {},
        onFailure: (Exception, AsyncClient) -> T,
        receive: () -> T,
        quickStop: Boolean,
    ): T {
        val topic = op.topic
        val subscriberRemovalDelay = if (quickStop) 0L else 10_000L
        var entry: Subscriber? = null
        // Set as soon as a new client exists, so if starting its subscriber throws, onFailure gets
        // that client rather than a third one.
        var createdClient: AsyncClient? = null
        return try {
            try {
                entry = getOrCreateSubscriber(op) { createClient(op, timeout).also { createdClient = it } }
                beforeWait()
                receive()
            } catch (exception: Exception) {
                // Prefers the registered subscriber's client, then the just-created one, and only
                // then builds a new client.
                val client = entry?.client ?: createdClient ?: createClient(op, timeout)
                onFailure(exception, client)
            }.also {
                scheduleShutdown(topic, subscriberRemovalDelay)
            }
        } catch (t: Throwable) {
            scheduleShutdown(topic, subscriberRemovalDelay)
            throw t
        }
    }

    private fun buildSubscriptionError(
        op: Operation,
        operationExchange: OperationExchange,
        instant: Instant,
        exception: Exception,
        client: AsyncClient,
    ): AsyncResult {
        val errorMessage =
            exception.message ?: "Some error occurred while subscribing to the topic '${op.topic}'"
        return AsyncResult(
            actualMessageResult = MessageResult.create(
                message = null,
                result = Result.Failure(errorMessage),
                protocol = client.protocol,
            ),
            operationExchange = operationExchange,
            duration = Instant.now().millis - instant.millis,
        )
    }

    // The MessageValue return type only fits the onFailure signature; this always throws.
    private fun throwSubscriptionError(
        op: Operation,
        instant: Instant,
        exception: Exception,
        client: AsyncClient,
    ): MessageValue {
        val errorResult =
            buildSubscriptionError(op, scenario, instant, exception, client)
                .rebaseMessages()
                .buildFailureReport()
        throw ContractException(errorResult, op.topic)
    }

    private fun markInvalidChannel(result: Result, op: Operation): Result {
        return if (result is Result.Failure) {
            // Prepends a reason naming the channel, so reports show where the bad message arrived.
            result.reason("Invalid message on channel '${op.channel.name}'")
        } else {
            result
        }
    }

    private fun getOrCreateChannel(topic: String): Channel<MessageValue> {
        // Unlimited capacity means trySend from the subscriber thread never fails for lack of
        // room.
        return synchronized(channels) { channels.getOrPut(topic) { Channel(Channel.UNLIMITED) } }
    }

    private fun resolveTopicName(topic: String): String {
        return ServerBindingResolver.resolveHost(brokerConfig, topic, config, mode)
    }

    // The callback runs on the launched thread and hands each message to the topic's channel keyed
    // by the unresolved topic, which is where receivers read.
    private fun startSubscriber(client: AsyncClient, topic: String): Thread {
        return client.launch(
            resolveTopicName(topic),
            mode,
            topic,
        ) { message -> sendToChannel(topic, message) }
    }

    private fun sendToChannel(topic: String, message: MessageValue) {
        // The trySend result is ignored.
        getOrCreateChannel(topic).trySend(message)
    }

    // Runs under the map lock, so two callers for one topic never both create a client;
    // startSubscriber also runs inside that lock. Reusing an entry advances its generation and
    // cancels its pending removal. For example, subscribeAll's schedule moves the generation from
    // 0 to 1; a later awaitMessage moves it to 2, so even if the old task is already running,
    // removeSubscriber sees 2, not 1, and leaves the entry alone.
    private fun getOrCreateSubscriber(
        op: Operation,
        newClient: () -> AsyncClient,
    ): Subscriber {
        return synchronized(subscribers) {
            val existing = subscribers[op.topic]
            if (existing == null) {
                val client = newClient()
                val thread = startSubscriber(client, op.topic)
                Subscriber(client, thread).also { subscribers[op.topic] = it }
            } else {
                synchronized(existing.lock) { existing.advanceGeneration() }
                existing
            }
        }
    }

    // Does nothing when the topic has no subscriber, which is the usual case after
    // receiveWithTimeout has already stopped it. cancel(false) does not interrupt a removal
    // already running; the generation bump makes that running task back off.
    private fun scheduleShutdown(topic: String, delayMillis: Long) {
        synchronized(subscribers) {
            val entry = subscribers[topic] ?: return
            synchronized(entry.lock) {
                entry.future?.cancel(false)
                entry.generation++
                val gen = entry.generation
                entry.future = scheduler.schedule({ removeSubscriber(topic, entry, gen) }, delayMillis, TimeUnit.MILLISECONDS)
            }
        }
    }

    private fun stopSubscriber(topic: String) {
        // Null expected entry and null generation make the removal unconditional.
        removeSubscriber(topic, expected = null, generation = null)
    }

    // The decision to remove is made under both locks; closing the client and joining the thread
    // happen afterwards with no lock held, so other topics aren't blocked during the join of up to
    // two seconds.
    private fun removeSubscriber(topic: String, expected: Subscriber?, generation: Long?) {
        val entry = synchronized(subscribers) {
            val current = subscribers[topic] ?: return
            val matchesEntry = synchronized(current.lock) {
                // A null from the synchronized block hits the elvis return below and leaves the
                // whole method without removing anything.
                if (expected != null && current !== expected) return@synchronized null
                if (generation != null && current.generation != generation) return@synchronized null
                current.future = null
                subscribers.remove(topic)
                current
            } ?: return
            matchesEntry
        }
        debugLogWithTag("Shutting down subscriber for '$topic'")
        // Errors from close are swallowed so the join still happens.
        runCatching { entry.client.close() }
        runCatching {
            // Waits at most 2000 ms; a thread still alive after that is only logged and left
            // running.
            entry.thread.join(2000)
            if (entry.thread.isAlive) debugLogWithTag("Warning: subscriber thread ${entry.thread.name} did not terminate gracefully", mode)
        }
    }

    // One live subscription: the client plus the thread it launched, with the state that stale
    // removal tasks check.
    private class Subscriber(
        val client: AsyncClient,
        val thread: Thread,
    ) {
        /**
         * Guards future and generation; always taken while holding the subscribers map lock.
         */
        val lock = Any()
        /**
         * The pending removal task, if any; cleared on reuse and just before removal.
         */
        var future: ScheduledFuture<*>? = null

        // Bumped on every reuse or reschedule so that stale shutdown tasks leave the subscriber alone.
        var generation: Long = 0L

        /**
         * Callers must hold lock. This invalidates any scheduled removal both by bumping the
         * generation and by cancelling the future.
         */
        fun advanceGeneration() {
            generation++
            future?.cancel(false)
            future = null
        }
    }

    companion object {
        /**
         * A single daemon thread, so pending removals never keep the JVM alive; every executor
         * that uses the default shares it, so removal tasks, including their joins, run one after
         * another.
         */
        private val sharedScheduler: ScheduledExecutorService =
            Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "topic-executor-scheduler").apply { isDaemon = true } }

        /**
         * Forwards every setting to AsyncClient.FACTORY; it is the default behind clientFactory.
         */
        private fun buildClient(
            resolver: Resolver,
            brokerConfig: AsyncSpec,
            mode: ExecutionMode,
            verbose: Boolean,
            externalConfig: AsyncExternalConfig,
            config: RalraroConfig,
            op: Operation,
            timeout: TimeoutConfig,
        ): AsyncClient = AsyncClient.FACTORY.create(op, timeout, resolver, brokerConfig, mode, verbose, externalConfig, config)
    }
}
