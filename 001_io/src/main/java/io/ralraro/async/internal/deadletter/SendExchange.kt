/*
 * Sends one message that expects no reply and leaves retry handling to the RetryOperation. send
 * subscribes to the retry operation's topic before executing the send and returns early if either
 * step fails. Otherwise it hands the send result, timeouts, mode and substitution to
 * awaitRetryMessage and returns its outcome as is.
 */
package io.ralraro.async.internal.deadletter

import io.ralraro.async.ExecutionMode
import io.ralraro.async.internal.execution.ScenarioExecutionDetails
import io.ralraro.async.internal.execution.TopicExecutor
import io.ralraro.async.internal.execution.operation.Action
import io.ralraro.async.internal.execution.operation.Operation
import io.ralraro.async.internal.execution.operation.OperationExchange
import io.ralraro.async.internal.dlq.retry.RetryOperation
import io.ralraro.async.internal.report.TimeoutConfig
import io.ralraro.core.Substitution
import org.joda.time.Instant

/**
 * Handles send-only operation with retry at runtime (send with no reply but has retry operation).
 *
 * After the operation is executed, waiting for and validating the retry
 * messages is delegated to the [RetryOperation].
 */
class SendExchange(
    private val context: TopicExecutor,
    private val channel: Operation,
    private val exchangeSpec: RetryOperation,
) : Exchange {
    companion object {
        /**
         * Same test as RetryingReplyExchange.isRetryAndReplyFlow, except that the reply operation
         * must be absent.
         */
        fun isSendOnlyFlow(exchange: OperationExchange, mode: ExecutionMode): Boolean =
            exchange.operation.action.forMode(mode) == Action.SEND
                    && exchange.replyOperation == null
                    && exchange.retryOperation != null
                    && exchange.dlqOperation == null
    }

    override fun send(
        timeoutConfig: TimeoutConfig,
        preTestInstant: Instant,
        substitution: Substitution,
    ): ScenarioExecutionDetails {
        // The retry topic is subscribed before the message goes out. A non-null result is returned
        // as the outcome with the original substitution.
        val forwardSubscriptionResult = context.subscribeAll(listOf(exchangeSpec.operation), timeoutConfig, preTestInstant)

        if (forwardSubscriptionResult != null)
            return ScenarioExecutionDetails(forwardSubscriptionResult, substitution)

        val result = context.execute(timeoutConfig, substitution).rebaseMessages()
        if (result.isSuccess().not())
            return ScenarioExecutionDetails(result, substitution)

        // Unlike RetryingReplyExchange, nothing here waits for a reply or runs concurrently.
        // awaitRetryMessage receives the execution context itself along with the send result.
        return exchangeSpec.awaitRetryMessage(
            context,
            result,
            preTestInstant,
            timeoutConfig,
            context.mode,
            substitution
        )
    }
}
