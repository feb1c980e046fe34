/*
 * Runs a dead-letter scenario: it subscribes to the retry and DLQ destinations, sends the test
 * message, and then waits on both destinations at once in two IO coroutines under runBlocking.
 * Both coroutines write their results and the shared substitution through atomic references, which
 * are read only after joinAll. A successful message from either destination folds its values into
 * the shared substitution. buildDlqResult then merges the send, retry and DLQ results, turning a
 * DLQ arrival with no successful retry message into a failure.
 */
package io.ralraro.async.internal.deadletter

import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.internal.dlq.model.DlqOperation
import io.ralraro.async.internal.dlq.retry.RetryOperation
import io.ralraro.async.internal.execution.AsyncResult
import io.ralraro.async.internal.execution.MessageResult
import io.ralraro.async.internal.execution.ScenarioExecutionDetails
import io.ralraro.async.internal.execution.TopicExecutor
import io.ralraro.async.internal.execution.operation.Action
import io.ralraro.async.internal.execution.operation.OperationExchange
import io.ralraro.async.internal.report.TimeoutConfig
import io.ralraro.core.Result
import io.ralraro.core.Substitution
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.joda.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Dead Letter Queue coordinator:
 * 1. Setup: Subscribe to the retry and DLQ destinations
 * 2. Execute: Send the test message
 * 3. Receive the retry and DLQ messages in parallel; a DLQ message that arrives
 *    without a successful retry message is reported as a failure
 */
class DeadLetterCoordinator(
    private val settings: TopicExecutor,
    private val retryPolicy: RetryOperation,
    private val dlqPolicy: DlqOperation,
) : Exchange {
    /**
     * Subscription must come before execute so that retry and DLQ messages produced by the send
     * can be received.
     */
    override fun send(timeout: TimeoutConfig, instant: Instant, substitution: Substitution): ScenarioExecutionDetails {
        val operations = listOf(retryPolicy.operation, dlqPolicy.operation)
        // A non-null value from subscribeAll ends the scenario before anything is sent, paired
        // with the substitution as it was passed in.
        settings.subscribeAll(operations, timeout, instant)?.let {
            return ScenarioExecutionDetails(it, substitution)
        }

        val actual = settings.execute(timeout, substitution).rebaseMessages()
        // When the send itself fails, no receivers are started.
        if (!actual.isSuccess()) return ScenarioExecutionDetails(actual, substitution)

        // These references are written from two IO coroutines, so atomics are used. The
        // substitution reference starts from the caller's value.
        val retryResultRef = AtomicReference<AsyncResult?>(null)
        val dlqResultRef = AtomicReference<AsyncResult?>(null)
        val substitutionRef = AtomicReference(substitution)
        val retryCompleted = AtomicBoolean(false)

        val retryTimeout = retryPolicy.strategy.totalDelay(retryPolicy.maxAttempts)
        val dlqTimeout = dlqPolicy.waitTimeInSeconds * 1000L
        // The receive window is the larger of the configured message wait and the retry delay plus
        // the DLQ wait. For example, a message wait of 10000 with a retry delay of 6000 and a DLQ
        // wait of 5 s (5000) gives 11000.
        val totalTimeout = timeout.messageWaitTimeout.coerceAtLeast(retryTimeout + dlqTimeout)
        // Integer division truncates, so 11500 becomes 11 seconds.
        val totalTimeoutSeconds = (totalTimeout / 1000).toInt()

        runBlocking {
            // Parallel execution: retry and DLQ receivers run simultaneously
            val retryJob = launch(Dispatchers.IO) {
                // Each receiver reads the substitution once when it starts, so a value that the
                // other coroutine adds later is not seen by it.
                val retryResult = retryPolicy.awaitRetryMessage(
                    settings, actual, instant, timeout, settings.mode, substitutionRef.get()
                )
                retryResultRef.set(retryResult.result)
                retryResult.result.actualRetryMessage?.run {
                    retryResult.result.actualRetryMessageResult
                        ?.takeIf { it.isSuccess() }
                        ?.let { msgResult ->
                            substitutionRef.updateAndGet { old ->
                                retryPolicy.operation.updateSubstitution(this, old, settings.resolver)
                            }
                        }
                }
                retryCompleted.set(true)
            }

            val dlqJob = launch(Dispatchers.IO) {
                // The DLQ wait is rebuilt to cover the whole window computed above, instead of
                // only the policy's own wait.
                val dlqOp = DlqOperation(dlqPolicy.operation, totalTimeoutSeconds)
                // The DLQ receive is given a result with null messages and a duration of 0, rather
                // than the send result.
                val emptyResult = AsyncResult(null, null, null, null, settings.scenario, 0)
                val dlqResult = dlqOp.receive(settings, emptyResult, instant, timeout, settings.mode, substitutionRef.get())
                dlqResultRef.set(dlqResult.result)
                dlqResult.result.actualDlqMessage?.run {
                    dlqResult.result.actualDlqMessageResult
                        ?.takeIf { it.isSuccess() }
                        ?.let { msgResult ->
                            substitutionRef.updateAndGet { old ->
                                dlqPolicy.operation.updateSubstitution(this, old, settings.resolver)
                            }
                        }
                }
            }

            joinAll(retryJob, dlqJob)
        }

        val result = buildDlqResult(actual, retryResultRef.get(), dlqResultRef.get(), retryCompleted.get(), instant)

        return ScenarioExecutionDetails(result, substitutionRef.get())
    }

    private fun buildDlqResult(actual: AsyncResult, retry: AsyncResult?, dlq: AsyncResult?, retryPhaseCompleted: Boolean, start: Instant): AsyncResult {
        val retryActualResult = retry?.actualRetryMessageResult
        val dlqActualResult = dlq?.actualDlqMessageResult
        // This is a failure only when the DLQ message succeeded and the retry message is missing
        // or unsuccessful. For example, if no retry arrives and the DLQ does, the DLQ message is
        // kept but its result becomes a Failure. In every other case the DLQ result is passed
        // through unchanged.
        val dlqMessageResult = if (dlqActualResult?.isSuccess() == true && retryActualResult?.isSuccess() != true) {
            if (settings.verbose) {
                consoleLogWithTag("DLQ message received EARLY (retry phase did not complete successfully) - FAILURE", settings.mode)
            }
            MessageResult.create(
                dlqActualResult.message,
                Result.Failure("DLQ message received prematurely. Expected DLQ only after all ${retryPolicy.maxAttempts} retries are exhausted."),
                dlqActualResult.protocol
            )
        } else {
            if (dlqActualResult?.isSuccess() == true && settings.verbose) {
                consoleLogWithTag("DLQ message received after retry phase completed - SUCCESS", settings.mode)
            }
            dlqActualResult
        }

        // The reply slot is null, and the duration is measured from the instant passed to send.
        return AsyncResult(
            actual.actualMessageResult,
            null,
            retryActualResult,
            dlqMessageResult,
            settings.scenario,
            Instant.now().millis - start.millis
        )
    }

    companion object {
        /**
         * A route counts as dead-letter only when the action for this mode is SEND, there is no
         * reply operation, and both retry and DLQ operations are set.
         */
        fun isDeadLetterRoute(operationExchange: OperationExchange, mode: ExecutionMode): Boolean {
            val op = operationExchange.operation
            val reply = operationExchange.replyOperation
            val retry = operationExchange.retryOperation
            val dlq = operationExchange.dlqOperation
            return op.action.forMode(mode) == Action.SEND && reply == null && retry != null && dlq != null
        }
    }
}
