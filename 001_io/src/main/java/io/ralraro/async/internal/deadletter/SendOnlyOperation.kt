/*
 * Runs one send through a TopicExecutor and reports its duration from a start instant that the
 * caller supplies. The duration therefore covers all the time since that instant, not only the
 * execute call.
 */
package io.ralraro.async.internal.deadletter

import io.ralraro.async.ExecutionMode
import io.ralraro.async.internal.execution.ScenarioExecutionDetails
import io.ralraro.async.internal.execution.TopicExecutor
import io.ralraro.async.internal.execution.operation.Action
import io.ralraro.async.internal.execution.operation.OperationExchange
import io.ralraro.async.internal.report.TimeoutConfig
import io.ralraro.core.Substitution
import org.joda.time.Instant

internal class SendOnlyOperation(private val delegate: TopicExecutor) : Exchange {
    override fun send(
        timeoutConfig: TimeoutConfig,
        start:         Instant,
        substitution:  Substitution,
    ): ScenarioExecutionDetails {

        // The executor's result is reused as is, except that its duration is replaced below.
        val result = delegate.execute(timeoutConfig, substitution)

        // Latency is measured from the given start instant
        val replaced =
            result.copy(duration = Instant.now().millis - start.millis)

        return ScenarioExecutionDetails(replaced, substitution)
    }

    companion object {
        fun isSendOnly(
            exchange: OperationExchange,
            mode:     ExecutionMode,
        ): Boolean = with(exchange) {
            // For example, an exchange whose action for the mode is SEND but which has a
            // replyOperation set returns false here, so the factory tests the later branches.
            operation.action.forMode(mode) == Action.SEND &&
                    replyOperation == null &&
                    retryOperation == null &&
                    dlqOperation == null
        }
    }
}
