/*
 * Sends one message, then uses two IO threads at once: one collects retry messages from a retry
 * topic and the other waits for a single reply on a reply topic. send first subscribes to the
 * retry operation's topic and then executes the send, and a failure at either step is returned at
 * once. Both tracks share atomic holders for the retry count, the latest retry result, the reply
 * result and a substitution that each accepted message extends. When the reply track ends, a
 * still-running retry track is cancelled, and the message results are merged into one AsyncResult.
 */
package io.ralraro.async.internal.deadletter

import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.internal.execution.AsyncResult
import io.ralraro.async.internal.execution.MessageResult
import io.ralraro.async.internal.execution.ScenarioExecutionDetails
import io.ralraro.async.internal.execution.TopicExecutor
import io.ralraro.async.internal.execution.operation.Action
import io.ralraro.async.internal.execution.operation.Operation
import io.ralraro.async.internal.execution.operation.OperationExchange
import io.ralraro.async.internal.dlq.retry.RetryOperation
import io.ralraro.async.internal.messages.MessageValue
import io.ralraro.async.internal.report.TimeoutConfig
import io.ralraro.core.Result
import io.ralraro.core.Substitution
import io.ralraro.core.value.Value
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.joda.time.Instant

/**
 * Handles retry + reply operation at runtime (send with retry tracking
 * and reply collection).
 *
 * Coordinates concurrent retry message processing and reply waiting:
 *
 * 1. Subscribe to the retry topic
 * 2. Execute the operation (send the original message)
 * 3. Run two concurrent tracks in background:
 *    a. Retry track: continuously process retry messages published to the
 *    retry topic, up to MaxAttempts or timeout
 *    b. Reply track: wait for the reply message on the reply topic
 * 4. Capture the reply message if received before the overall wait-time expires
 */
class RetryingReplyExchange(
    private val context: TopicExecutor,
    private val replyMatcher: Operation,
    private val exchangeSpec: RetryOperation,
    private val replyChannel: Operation,
) : Exchange {
    companion object {
        /**
         * Matches a send action that has reply and retry operations and no DLQ operation. It
         * differs from SendExchange.isSendOnlyFlow only in requiring a reply operation, so at most
         * one of the two accepts a given exchange.
         */
        fun isRetryAndReplyFlow(exchange: OperationExchange, mode: ExecutionMode): Boolean =
            exchange.operation.action.forMode(mode) == Action.SEND
                    && exchange.replyOperation != null
                    && exchange.retryOperation != null
                    && exchange.dlqOperation == null
    }

    override fun send(timeoutConfig: TimeoutConfig, preTestInstant: Instant, substitution: Substitution): ScenarioExecutionDetails {
        // The retry topic is subscribed before anything is sent, so the listener is in place
        // first. A non-null result here is returned as the outcome, with the substitution
        // unchanged.
        val forwardSubscriptionResult = context.subscribeAll(listOf(exchangeSpec.operation), timeoutConfig, preTestInstant)

        if (forwardSubscriptionResult != null)
            return ScenarioExecutionDetails(forwardSubscriptionResult, substitution)

        val result = context.execute(timeoutConfig, substitution).rebaseMessages()
        if (result.isSuccess().not())
            return ScenarioExecutionDetails(result, substitution)

        // The return value is derived once from the send result and replyMatcher, then passed to
        // every executeExchange call on both tracks.
        val returnValue = context.resolveReturnValue(result, replyMatcher)
        // These holders are written from two IO threads. The atomics make each write visible to
        // the other track and to the final merge, and updateAndGet lets both tracks extend
        // dynamicSubstitution without losing each other's updates.
        val retryCount = AtomicInteger(0)
        val latestRetryMessageResult = AtomicReference<MessageResult?>(null)
        val replyMessageResult = AtomicReference<MessageResult?>(null)
        val dynamicSubstitution = AtomicReference(substitution)

        // One budget, the strategy's total delay for maxAttempts, bounds both tracks. The retry
        // loop stops once this many milliseconds have passed, and the reply wait uses it as its
        // message timeout.
        val totalWaitTimeMs = exchangeSpec.strategy.totalDelay(exchangeSpec.maxAttempts)
        return runBlocking {
            val retryToSourceJob = launch(Dispatchers.IO) {
                retryUntilValid(
                    returnValue, timeoutConfig, preTestInstant, totalWaitTimeMs,
                    retryCount, latestRetryMessageResult, dynamicSubstitution
                )
            }
            val replyToSourceJob = launch(Dispatchers.IO) {
                awaitReply(
                    returnValue, timeoutConfig, preTestInstant, totalWaitTimeMs,
                    replyMessageResult, dynamicSubstitution
                )
            }

            // Wait for the reply to arrive or timeout to expire
            replyToSourceJob.join()

            // Once reply collection finishes, cancel retry tracking if still running
            if (retryToSourceJob.isActive)
                // Only the reply track decides when the exchange ends: a retry track that is still
                // waiting is cancelled rather than awaited, while a finished one is joined.
                // runBlocking still waits for its children before it returns.
                retryToSourceJob.cancel()
            else
                retryToSourceJob.join()

            // From the send result, only its message result goes into the merged value, alongside
            // the last accepted retry and the reply, either of which may be null.
            val finalResult = buildResult(
                result,
                latestRetryMessageResult.get(),
                replyMessageResult.get(),
                preTestInstant
            )

            // The returned substitution includes whatever the retry and reply tracks added to it.
            ScenarioExecutionDetails(finalResult, dynamicSubstitution.get())
        }
    }

    // Retry track: continuously process retry messages from the retry topic
    private fun retryUntilValid(
        returnValue: Value?,
        timeoutConfig: TimeoutConfig,
        preTestInstant: Instant,
        totalWaitTimeMs: Long,
        retryCount: AtomicInteger,
        latestRetryMessageResult: AtomicReference<MessageResult?>,
        dynamicSubstitution: AtomicReference<Substitution>,
    ) {
        // Time is measured from when this track starts, not from preTestInstant, so the
        // subscription and the send do not use up the retry budget.
        val retryStartTime = Instant.now()
        if (context.verbose) {
            val sla = totalWaitTimeMs / 1000.0
            consoleLogWithTag(
                "Processing retry messages on '${exchangeSpec.operation.topic}' " +
                    "in background with ${exchangeSpec.strategy.type.name} strategy " +
                    "(max ${exchangeSpec.maxAttempts} attempts, total wait time: ${sla}s).",
                context.mode
            )
        }

        // Only validated retry messages raise retryCount, so maxAttempts caps accepted retries.
        // Messages that fail validation keep the loop going and are bounded only by the time
        // budget.
        while (retryCount.get() < exchangeSpec.maxAttempts) {
            val elapsedMs = Instant.now().millis - retryStartTime.millis
            if (elapsedMs >= totalWaitTimeMs) {
                if (context.verbose)
                    consoleLogWithTag(
                        "Retry timeout reached after ${elapsedMs / 1000.0}s",
                        context.mode
                    )
                break
            }

            var shouldContinue = false

            // Adjust timeout to remaining time
            val remainingTimeout = totalWaitTimeMs - elapsedMs
            try {
                // Each wait gets only what is left of the budget. For example, with
                // totalWaitTimeMs 10000 and 3500 ms elapsed, the next message wait is 6500 ms.
                val retryExchangeResult = context.executeExchange(
                    exchangeSpec.operation,
                    returnValue,
                    timeoutConfig.copy(
                        messageWaitTimeout = remainingTimeout
                    ),
                    preTestInstant,
                    dynamicSubstitution.get()
                )

                if (retryExchangeResult.result.isSuccess()) {
                    // The result is overwritten on every accepted retry, so after the loop
                    // latestRetryMessageResult holds the last accepted retry, not the first.
                    val currentRetryCount = retryCount.incrementAndGet()
                    latestRetryMessageResult.set(retryExchangeResult.result.actualMessageResult)
                    // Values from each accepted retry message are merged into the shared
                    // substitution, and the next retry wait reads the updated one.
                    retryExchangeResult.result.actualMessage?.let { msg ->
                        dynamicSubstitution.updateAndGet { resolveRetrySubstitution(msg, it) }
                    }
                    shouldContinue = true
                    if (context.verbose)
                        consoleLogWithTag(
                            "Received retry message #$currentRetryCount on topic '${exchangeSpec.operation.topic}'",
                            context.mode
                        )
                } else {
                    // A retry message arrived but failed validation; keep waiting for the next one.
                    if (retryExchangeResult.result.actualMessageResult?.message != null) {
                        shouldContinue = true
                        if (context.verbose)
                            consoleLogWithTag(
                                "Received retry message but validation failed: ${retryExchangeResult.result.buildFailureReport()}",
                                context.mode
                            )
                    }
                }
            } catch (e: Exception) {
                // Any exception ends retry processing.
                shouldContinue = false
                // A CancellationException is not logged as a lack of retry messages.
                if (context.verbose && e !is CancellationException)
                    consoleLogWithTag(
                        "No more retry messages received: ${e.message}",
                        context.mode
                    )
            }

            // The loop ends on an exception or on a failed result that carries no message. A
            // success, or a message that fails validation, loops again.
            if (shouldContinue.not()) break
        }

        if (context.verbose)
            consoleLogWithTag("Finished processing retry messages.", context.mode)
    }

    private fun awaitReply(
        returnValue: Value?,
        timeoutConfig: TimeoutConfig,
        preTestInstant: Instant,
        totalWaitTimeMs: Long,
        replyMessageResult: AtomicReference<MessageResult?>,
        dynamicSubstitution: AtomicReference<Substitution>,
    ) {
        if (context.verbose) {
            val sla = totalWaitTimeMs / 1000.0
            consoleLogWithTag(
                "Waiting for reply message on '${replyChannel.topic}' " +
                    "(max wait time: ${sla}s).",
                context.mode
            )
        }

        try {
            // The reply wait reads the substitution as it stands when this call starts, so retry
            // updates made later are not seen by it. It gets the full totalWaitTimeMs, counted
            // from this track's start.
            val replyResult = context.executeExchange(
                replyChannel,
                returnValue,
                timeoutConfig.copy(messageWaitTimeout = totalWaitTimeMs),
                preTestInstant,
                dynamicSubstitution.get()
            )

            // The reply's message result is kept even when validation fails, so the merged result
            // reports the failed reply. Only a successful reply extends the substitution.
            replyMessageResult.set(replyResult.result.actualMessageResult)
            replyResult.result.actualMessage?.let { msg ->
                if (replyResult.result.isSuccess())
                    dynamicSubstitution.updateAndGet { resolveReplySubstitution(msg, it) }
            }

            if (replyResult.result.isSuccess()) {
                if (context.verbose)
                    consoleLogWithTag(
                        "Successfully received valid reply message on topic '${replyChannel.topic}'",
                        context.mode
                    )
            } else {
                if (context.verbose)
                    consoleLogWithTag(
                        "Received reply message but validation failed: ${replyResult.result.buildFailureReport()}",
                        context.mode
                    )
            }
        } catch (e: Exception) {
            val slaSeconds = totalWaitTimeMs / 1000.0
            if (context.verbose)
                consoleLogWithTag(
                    "Failed to receive reply message within ${slaSeconds}s: ${e.message}",
                    context.mode
                )

            // After an exception, the reply holder gets a failure with no message, built on the
            // reply channel's protocol, so the merged result still carries a reply entry with the
            // error text. For example, 15000 ms appears there as 15.0s.
            replyMessageResult.set(
                MessageResult.create(
                    null,
                    Result.Failure(
                        "No valid reply message received after ${slaSeconds}s " +
                            "on topic '${replyChannel.topic}' even after max retry " +
                            "attempts exhausted. Error: ${e.message}"
                    ),
                    context.getProtocol(replyChannel, timeoutConfig)
                )
            )
        }
    }

    private fun buildResult(
        result: AsyncResult,
        latestRetryMessageResult: MessageResult?,
        replyMessageResult: MessageResult?,
        preTestInstant: Instant,
    ): AsyncResult {
        val actualMessageResult = result.actualMessageResult
        val scenario = context.scenario
        val endTime = Instant.now()
        // Duration runs from preTestInstant, so it covers the subscription, the send and both
        // tracks. For example, preTestInstant at 1000 ms and an end at 13500 ms give 12500.
        val duration = endTime.millis - preTestInstant.millis

        return AsyncResult(
            actualMessageResult,
            replyMessageResult,
            latestRetryMessageResult,
            null,
            scenario,
            duration,
            null,
            null
        )
    }

    /**
     * Both helpers defer to their own operation's updateSubstitution with the shared resolver, so
     * retry and reply messages add values by their own operation's rules.
     */
    private fun resolveRetrySubstitution(
        message: MessageValue,
        substitution: Substitution,
    ): Substitution = exchangeSpec.operation.updateSubstitution(
        message,
        substitution,
        context.resolver
    )

    private fun resolveReplySubstitution(
        message: MessageValue,
        substitution: Substitution,
    ): Substitution = replyChannel.updateSubstitution(
        message,
        substitution,
        context.resolver
    )
}
