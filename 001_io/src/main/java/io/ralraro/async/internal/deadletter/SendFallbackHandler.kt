/*
 * Sends a message and then reads the result from a DLQ fallback channel. The companion predicate
 * selects exchanges that send in the current mode and have only a DLQ endpoint besides the main
 * one. send runs three steps in a fixed order: subscribe to the fallback operation, execute the
 * send, then delegate to the fallback's receive with the send result. A failing step returns at
 * once, wrapped with the original substitution, so later steps never run.
 */
package io.ralraro.async.internal.deadletter

import io.ralraro.async.ExecutionMode
import io.ralraro.async.internal.execution.ScenarioExecutionDetails
import io.ralraro.async.internal.execution.TopicExecutor
import io.ralraro.async.internal.execution.operation.Action
import io.ralraro.async.internal.execution.operation.Operation
import io.ralraro.async.internal.execution.operation.OperationExchange
import io.ralraro.async.internal.dlq.model.DlqOperation
import io.ralraro.async.internal.report.TimeoutConfig
import io.ralraro.core.Substitution
import org.joda.time.Instant

/**
 * Single SEND with a DLQ fallback channel. Subscribes to the fallback channel BEFORE sending,
 * then sends and receives on the fallback channel.
 */
class SendFallbackHandler(
    private val executor: TopicExecutor,
    private val endpoint: Operation,
    private val fallback: DlqOperation,
) : Exchange {

    override fun send(timeoutConfig: TimeoutConfig, startTime: Instant, substitution: Substitution): ScenarioExecutionDetails {
        // Subscribe to fallback channel FIRST — before sending.
        val subscriptionFailure = executor.subscribeAll(listOf(fallback.operation), timeoutConfig, startTime)

        // subscribeAll reports failure as a non-null value, and a failure here means nothing is
        // sent.
        if (subscriptionFailure != null) {
            return ScenarioExecutionDetails(subscriptionFailure, substitution)
        }

        // Execute the send
        val sendResult = executor.execute(timeoutConfig, substitution).rebaseMessages()
        // A failed send stops here, so the fallback channel has been subscribed but is never read.
        if (!sendResult.isSuccess()) {
            return ScenarioExecutionDetails(sendResult, substitution)
        }

        // Receive on the fallback channel
        return fallback.receive(
            topicExecutor = executor,
            asyncResult = sendResult,
            startTime = startTime,
            timeoutConfig = timeoutConfig,
            executionMode = executor.mode,
            substitution = substitution,
        )
    }

    companion object {
        /**
         * Differs from isSendWithReply only in requiring a null reply endpoint and a DLQ endpoint.
         * As a result, at most one of the two predicates can hold for a given exchange and mode.
         */
        fun isSendWithFallback(
            exchange: OperationExchange,
            mode: ExecutionMode,
        ): Boolean {
            val (endpoint, replyEndpoint, retryEndpoint, dlqEndpoint) = exchange
            return endpoint.action.forMode(mode) == Action.SEND
                    && replyEndpoint == null
                    && retryEndpoint == null
                    && dlqEndpoint != null
        }
    }
}
