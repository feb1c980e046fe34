/*
 * Handles an exchange whose main endpoint receives in the current mode and has no reply, retry or
 * DLQ endpoint. The companion predicate recognises that shape, and send passes the single endpoint
 * straight to the executor's exchange call. The executor's result is returned unchanged, so its
 * timing and substitution come from the executor.
 */
package io.ralraro.async.internal.deadletter

import io.ralraro.async.ExecutionMode
import io.ralraro.async.internal.execution.ScenarioExecutionDetails
import io.ralraro.async.internal.execution.TopicExecutor
import io.ralraro.async.internal.execution.operation.Action
import io.ralraro.async.internal.execution.operation.Operation
import io.ralraro.async.internal.execution.operation.OperationExchange
import io.ralraro.async.internal.report.TimeoutConfig
import io.ralraro.core.Substitution
import org.joda.time.Instant

/**
 * Simple receive-only endpoint — no reply, retry, or DLQ.
 * Runs the endpoint's exchange in subscribe-only mode.
 */
class ReceiveHandler(
    private val executor: TopicExecutor,
    private val endpoint: Operation,
) : Exchange {

    override fun send(timeoutConfig: TimeoutConfig, startTime: Instant, substitution: Substitution): ScenarioExecutionDetails {
        // No request parameters are passed, unlike SendReplyHandler, which passes values resolved
        // from its send result.
        val result = executor.executeExchange(
            endpoint,
            null,
            timeoutConfig,
            startTime,
            substitution,
            beforeFixturesRequested = true,
        )

        return result

    }

    companion object {
        fun isReceiveOnly(
            exchange: OperationExchange, mode: ExecutionMode
        ): Boolean {
            // Destructuring is positional, so these four names follow the order of
            // OperationExchange's component functions, not its property names.
            val (endpoint, replyEndpoint, retryEndpoint, dlqEndpoint) = exchange
            return endpoint.action.forMode(mode) == Action.RECEIVE
                    && replyEndpoint == null
                    && retryEndpoint == null
                    && dlqEndpoint == null
        }
    }
}
