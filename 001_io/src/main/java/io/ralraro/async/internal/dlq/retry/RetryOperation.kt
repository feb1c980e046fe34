/*
 * Waits for a retry message after an initial async exchange, and compares this retry definition
 * against another one for backward compatibility. awaitRetryMessage resolves the expected value
 * from the initial result and sums the strategy's delays into one wait budget. It starts a
 * background thread that logs progress every second, then runs the exchange on the retry operation
 * with that budget as its timeout. When the exchange returns or throws, it interrupts the thread
 * and wraps the outcome in an AsyncResult that keeps the initial message result next to the retry
 * one.
 */
package io.ralraro.async.internal.dlq.retry

import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.internal.execution.AsyncResult
import io.ralraro.async.internal.execution.MessageResult
import io.ralraro.async.internal.execution.ScenarioExecutionDetails
import io.ralraro.async.internal.execution.TopicExecutor
import io.ralraro.async.internal.execution.operation.Operation
import io.ralraro.async.internal.execution.operation.OperationExchange
import io.ralraro.async.internal.report.TimeoutConfig
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.Substitution
import io.ralraro.core.value.Value
import org.joda.time.Instant

data class RetryOperation(
    val operation: Operation,
    val maxAttempts: Int,
    val strategy: RetryStrategy,
) {
    /**
     * Waits for a retry message on the retry operation's topic.
     * Returns the result if a valid retry message is received, otherwise returns a failure result.
     *
     * @param executor The topic executor for message handling
     * @param initialResult The initial async result
     * @param startedAt The timestamp when execution started
     * @param timeoutConfig The timeout configuration
     * @param mode The execution mode
     * @param substitution The substitution to use
     * @return ScenarioExecutionDetails containing the result and substitution
     */
    fun awaitRetryMessage(
        executor: TopicExecutor,
        initialResult: AsyncResult,
        startedAt: Instant,
        timeoutConfig: TimeoutConfig,
        mode: ExecutionMode,
        substitution: Substitution,
    ): ScenarioExecutionDetails {
        // The expected pattern may be null, and it is passed on unchanged as expectedPattern.
        val value: Value? = executor.resolveReturnValue(initialResult, operation)
        // Only the progress thread uses this instant, to measure its own elapsed time; startedAt
        // still measures the whole scenario.
        val waitingStartedAt: Instant = Instant.now()
        // If computeDelay returned 2000 for every attempt, 3 attempts would give 6000 ms, and that
        // sum becomes the exchange timeout.
        val totalWaitMillis: Long = strategy.totalDelay(maxAttempts)
        // The progress thread's reference is kept so it can be interrupted once the exchange ends.
        val executionThread: Thread? = startWaitingThread(totalWaitMillis, waitingStartedAt, mode)

        // Each path out of this try builds the same AsyncResult shape, so callers always get the
        // initial message result back alongside some retry result.
        val retryResult: ScenarioExecutionDetails = try {
            // The timeout is a copy of timeoutConfig built from totalWaitMillis, while startTime
            // stays the original start of the scenario.
            val scenarioExecutionDetails: ScenarioExecutionDetails = executor.executeExchange(
                op = operation,
                expectedPattern = value,
                timeout = timeoutConfig.copy(totalWaitMillis),
                startTime = startedAt,
                substitution = substitution,
            )
            // Stops the progress logging as soon as the exchange returns; without it the thread
            // would keep printing until totalWaitMillis had passed.
            executionThread?.interrupt()

            val retryResultImmediate = scenarioExecutionDetails.result
            val retrySubstitution = scenarioExecutionDetails.substitution
            // The two branches differ only in their log line, because a validation failure is
            // already carried inside actualRetryMessageResult.
            if (retryResultImmediate.isSuccess()) {
                consoleLogWithTag(
                    "Successfully received valid retry message on topic '${operation.topic}'",
                    mode
                )
                // Duration is counted from startedAt, so it includes the initial exchange as well
                // as the retry wait, and the retry exchange's substitution replaces the incoming
                // one.
                ScenarioExecutionDetails(
                    result = AsyncResult(
                        actualMessageResult = initialResult.actualMessageResult,
                        actualRetryMessageResult = retryResultImmediate.actualMessageResult,
                        operationExchange = executor.scenario,
                        duration = (Instant.now().millis - startedAt.millis),
                    ),
                    substitution = retrySubstitution
                )
            } else {
                consoleLogWithTag(
                    "Received retry message but validation failed: ${retryResultImmediate.buildFailureReport()}",
                    mode
                )
                ScenarioExecutionDetails(
                    result = AsyncResult(
                        actualMessageResult = initialResult.actualMessageResult,
                        actualRetryMessageResult = retryResultImmediate.actualMessageResult,
                        operationExchange = executor.scenario,
                        duration = (Instant.now().millis - startedAt.millis),
                    ),
                    substitution = retrySubstitution
                )
            }
        } catch (e: Exception) {
            // Interrupting here too keeps the progress thread from outliving an exchange that
            // threw.
            executionThread?.interrupt()
            consoleLogWithTag(
                "Failed to receive valid retry message within ${totalWaitMillis.toSeconds()}s: ${e.message}",
                mode
            )
            // The retry result is a failure with a null message, and the incoming substitution is
            // returned as it was, because the exchange produced none.
            ScenarioExecutionDetails(
                result = AsyncResult(
                    actualMessageResult = initialResult.actualMessageResult,
                    actualRetryMessageResult = MessageResult.create(
                        message = null,
                        result = Result.Failure("Failed to receive valid retry message after waiting ${totalWaitMillis.toSeconds()}s on topic '${operation.topic}'. Error: ${e.message}"),
                        protocol = executor.getProtocol(operation, timeoutConfig),
                    ),
                    operationExchange = executor.scenario,
                    duration = (Instant.now().millis - startedAt.millis),
                ),
                substitution = substitution
            )
        }

        return retryResult
    }

    /**
     * The thread is started before it is returned, so progress logging begins before
     * executeExchange is called.
     */
    private fun startWaitingThread(
        totalWaitMillis: Long,
        waitingStartedAt: Instant,
        mode: ExecutionMode
    ) = Thread {
        waitForRetry(totalWaitMillis, mode, waitingStartedAt)
    }.apply {
        start()
    }

    /**
     * For example, 6500 ms becomes 6.5.
     */
    private fun Long.toSeconds(): Double = this / 1000.0

    // Logs the waiting progress until the total wait time has passed or the thread is interrupted
    private fun waitForRetry(
        totalWaitMillis: Long,
        mode: ExecutionMode,
        waitingStartedAt: Instant
    ) {
        try {
            val totalSeconds: Double = totalWaitMillis.toSeconds()
            consoleLogWithTag(
                "Initial reply failed or timed out. Waiting for retry message on '${operation.topic}' with ${strategy.type.label} strategy (max $maxAttempts attempts, total wait time: ${totalSeconds}s).",
                mode
            )
            // Update console every second while waiting
            // Simple: sleep in 1-second intervals until elapsed >= totalWaitMillis
            var elapsed = 0L
            // Elapsed time comes from the clock rather than from a count of sleeps, so the last
            // line can read slightly past the total, such as 6.0 s when the wait is 6.0 s, before
            // the loop ends.
            while (elapsed < totalWaitMillis && !Thread.currentThread().isInterrupted) {
                // An interrupt during this sleep throws InterruptedException, which ends the loop
                // through the catch below.
                Thread.sleep(1000) // Sleep 1 second
                elapsed = (Instant.now().millis - waitingStartedAt.millis)
                val elapsedSeconds = elapsed.toSeconds()

                consoleLogWithTag(
                    message = "Waiting for retry message: ${"%.1f".format(elapsedSeconds)}s / ${
                        "%.1f".format(
                            totalSeconds
                        )
                    }s elapsed",
                    executionMode = mode
                )
            }
        } catch (_: InterruptedException) {
            // Interrupted once the retry exchange has finished
        }
    }

    /**
     * Removing the retry returns a single failure at once, while a topic change and message
     * differences are collected together, so both can be reported.
     */
    fun checkBackwardCompatibility(operationExchange: OperationExchange, resolver: Resolver, otherResolver: Resolver): List<Result> {
        val results: MutableList<Result> = mutableListOf()

        // The early return comes first because every later check dereferences
        // operationExchange.retryOperation.
        if (operationExchange.retryOperation == null) {
            // The breadcrumb uses the other exchange's operation name, while the message names
            // this retry operation.
            results.add(Result.Failure(breadCrumb = "operations.${operationExchange.operation.name}.x-ralraro-retry", message = "Removing the retry operation from '${operation.name}' is not backwards compatible"))
            return results.toList()
        }

        if (operation.topic != operationExchange.retryOperation.operation.topic) {
            results.add(
                Result.Failure(
                    breadCrumb = "operations.${operationExchange.retryOperation.operation.name}.x-ralraro-retry.channel.${operationExchange.retryOperation.operation.channel.address}.address",
                    message = "Changing the retry topic address from '${operation.topic}' to '${operationExchange.retryOperation.operation.topic}' is not backwards compatible"
                )
            )
        }

        // The message patterns are compared with this operation's action, and the returned results
        // are appended as they are.
        results.addAll(
            operation.messagePattern.checkBackwardCompatibility(
                other = operationExchange.retryOperation.operation.messagePattern,
                path = "operations.${operationExchange.retryOperation.operation.name}.x-ralraro-retry.messages",
                thisResolver = resolver,
                otherResolver = otherResolver,
                actionToPerform = operation.action
            )
        )

        return results.toList()
    }
}
