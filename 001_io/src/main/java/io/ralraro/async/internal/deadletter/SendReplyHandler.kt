/*
 * Performs a request-reply exchange. send executes the main send, and resolveReturnValue derives
 * request parameters from its result. Those parameters drive the reply endpoint's exchange. The
 * two outcomes are merged into a new AsyncResult timed from startTime, so the caller sees one
 * result.
 */
package io.ralraro.async.internal.deadletter

import io.ralraro.async.ExecutionMode
import io.ralraro.async.internal.execution.AsyncResult
import io.ralraro.async.internal.execution.ScenarioExecutionDetails
import io.ralraro.async.internal.execution.TopicExecutor
import io.ralraro.async.internal.execution.operation.Action
import io.ralraro.async.internal.execution.operation.Operation
import io.ralraro.async.internal.execution.operation.OperationExchange
import io.ralraro.async.internal.report.TimeoutConfig
import io.ralraro.core.Substitution
import org.joda.time.Instant

/**
 * SEND followed by an exchange on the reply endpoint.
 * The sent message and the reply are combined into a single result.
 */
class SendReplyHandler(
    private val executor: TopicExecutor,
    private val endpoint: Operation,
    private val replyEndpoint: Operation,
) : Exchange {

    override fun send(timeoutConfig: TimeoutConfig, startTime: Instant, substitution: Substitution): ScenarioExecutionDetails {
        val sendResult = executor.execute(timeoutConfig, substitution).rebaseMessages()
        if (!sendResult.isSuccess()) {
            return ScenarioExecutionDetails(sendResult, substitution)
        }

        // The reply parameters come from the send result, which is why a failed send must return
        // above before any reply work starts.
        val requestParams = executor.resolveReturnValue(sendResult, endpoint)

        val details = executor.executeExchange(
            replyEndpoint, requestParams, timeoutConfig, startTime, substitution
        )

        // Only the reply's actualMessageResult is taken from details.result, and the reply
        // exchange's substitution replaces the input one. The duration covers both steps: for
        // example, a startTime of 1000 ms and completion at 1450 ms give 450.
        return ScenarioExecutionDetails(
            result = AsyncResult(
                actualMessageResult = sendResult.actualMessageResult,
                actualReplyMessageResult = details.result.actualMessageResult,
                operationExchange = executor.scenario,
                duration = (Instant.now().millis - startTime.millis),
            ),
            substitution = details.substitution,
        )
    }

    companion object {
        /**
         * Requires SEND in this mode, a reply endpoint, and neither a retry nor a DLQ endpoint. It
         * therefore never matches the same exchange as isSendWithFallback or isReceiveOnly.
         */
        fun isSendWithReply(
            exchange: OperationExchange,
            mode: ExecutionMode,
        ): Boolean {
            val (endpoint, replyEndpoint, retryEndpoint, dlqEndpoint) = exchange
            return endpoint.action.forMode(mode) == Action.SEND
                    && replyEndpoint != null
                    && retryEndpoint == null
                    && dlqEndpoint == null
        }
    }
}
