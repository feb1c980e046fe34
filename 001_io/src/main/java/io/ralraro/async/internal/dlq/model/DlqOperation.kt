/*
 * Waits for and checks a message on a dead-letter topic after an asynchronous exchange, and
 * compares two dead-letter definitions for backward compatibility. `receive` gets the expected
 * pattern from the `TopicExecutor` and starts a background thread that logs progress about once a
 * second. It then runs the exchange bounded by the configured wait and interrupts the logging
 * thread on both the normal and the exception path. Every outcome becomes an `AsyncResult` that
 * keeps the caller's primary message result and adds the dead-letter one.
 * `checkBackwardCompatibility` treats this instance as the existing definition and the exchange's
 * `dlqOperation` as the changed one.
 */
package io.ralraro.async.internal.dlq.model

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
import org.joda.time.Instant

/**
 * `waitTimeInSeconds` is the whole time `receive` allows the exchange; it is turned into
 * milliseconds for both the exchange timeout and the progress log.
 */
data class DlqOperation(
    val operation: Operation,
    val waitTimeInSeconds: Int
) {
    fun receive(
        topicExecutor: TopicExecutor,
        asyncResult: AsyncResult,
        startTime: Instant,
        timeoutConfig: TimeoutConfig,
        executionMode: ExecutionMode,
        substitution: Substitution,
    ): ScenarioExecutionDetails {
        // The expected pattern is resolved against the earlier `asyncResult`, so the dead-letter
        // check can depend on what the primary exchange produced.
        val returnValue = topicExecutor.resolveReturnValue(asyncResult, operation)

        // `deadline` is captured when the call starts and is the origin from which the progress
        // thread measures elapsed time.
        val deadline = Instant.now()
        // The `1000L` literal makes the product a `Long`, for example 30 seconds gives 30000.
        val waitMsInTotal = waitTimeInSeconds * 1000L

        // The waiting thread is stopped as soon as the exchange ends
        val waitingThread: Thread? = startWaitingThread(waitMsInTotal, deadline, executionMode)

        return try {
            // The exchange gets a copy of `timeoutConfig` built from `waitMsInTotal`, while the
            // original config is still used later for `getProtocol` on failure.
            val messageExchangeDetails = topicExecutor.executeExchange(
                op = operation,
                expectedPattern = returnValue,
                timeout = timeoutConfig.copy(waitMsInTotal),
                startTime = startTime,
                substitution = substitution,
            )

            // Stops the progress logging once the exchange has finished.
            waitingThread?.interrupt()
            // On this path the substitution returned is the exchange's updated one, not the one
            // passed in.
            val result = messageExchangeDetails.result
            val updatedSubstitution = messageExchangeDetails.substitution

            // Both branches build the same `AsyncResult`, and only the log line differs, so the
            // pass or fail outcome travels inside `actualDlqMessageResult` for the caller to
            // judge; duration is measured from the caller's `startTime`, not from `deadline`.
            if (result.isSuccess()) {
                consoleLogWithTag("Successfully received valid DLQ message on topic '${operation.topic}'", executionMode)
                ScenarioExecutionDetails(
                    result = AsyncResult(
                        actualMessageResult = asyncResult.actualMessageResult,
                        actualDlqMessageResult = result.actualMessageResult,
                        operationExchange = topicExecutor.scenario,
                        duration = Instant.now().millis - startTime.millis,
                    ),
                    substitution = updatedSubstitution
                )
            } else {
                consoleLogWithTag("Received DLQ message but validation failed: ${result.buildFailureReport()}", executionMode)
                ScenarioExecutionDetails(
                    result = AsyncResult(
                        actualMessageResult = asyncResult.actualMessageResult,
                        actualDlqMessageResult = result.actualMessageResult,
                        operationExchange = topicExecutor.scenario,
                        duration = Instant.now().millis - startTime.millis,
                    ),
                    substitution = updatedSubstitution
                )
            }
        } catch (exception: Exception) {
            // The interrupt inside the try is skipped when `executeExchange` throws, so the thread
            // must be stopped again here or it would keep logging until the full wait ran out.
            waitingThread?.interrupt()
            consoleLogWithTag("Failed to receive valid DLQ message within ${waitTimeInSeconds}s: ${exception.message}", executionMode)
            // With no message received, a failed `MessageResult` with a null message is built, and
            // the original substitution is returned unchanged.
            ScenarioExecutionDetails(
                result = AsyncResult(
                    actualMessageResult = asyncResult.actualMessageResult,
                    actualDlqMessageResult = MessageResult.create(
                        message = null,
                        result = Result.Failure(
                            "Failed to receive valid DLQ message after waiting ${waitTimeInSeconds}s on topic '${operation.topic}'. Error: ${exception.message}"
                        ),
                        protocol = topicExecutor.getProtocol(operation, timeoutConfig),
                    ),
                    operationExchange = topicExecutor.scenario,
                    duration = Instant.now().millis - startTime.millis,
                ),
                substitution = substitution
            )
        }
    }

    /**
     * Returns the collected results, and an empty list means no incompatibility was found.
     */
    fun checkBackwardCompatibility(
        operationExchange: OperationExchange,
        resolver: Resolver,
        otherResolver: Resolver,
    ): List<Result> {
        val results = mutableListOf<Result>()

        // A removed dead-letter operation yields a single failure and skips the topic and message
        // checks.
        if (operationExchange.dlqOperation == null) {
            results.add(Result.Failure(
                breadCrumb = "operations.${operationExchange.operation.name}.x-ralraro-dlq",
                message = "Removing the DLQ operation from '${this.operation.name}' is not backwards compatible"
            ))
        } else {
            // A topic change is recorded, but the message comparison below still runs, so both
            // problems can be reported together.
            if (this.operation.topic != operationExchange.dlqOperation.operation.topic) {
                results.add(Result.Failure(
                    breadCrumb = "operations.${operationExchange.dlqOperation.operation.name}.x-ralraro-dlq.channel.${operationExchange.dlqOperation.operation.channel.name}.address",
                    message = "Changing the DLQ topic address from '${this.operation.topic}' to " +
                            "'${operationExchange.dlqOperation.operation.topic}' is not backwards compatible"
                ))
            }

            // The message-pattern comparison uses this operation's action and the same breadcrumb
            // prefix as the other failures.
            results.addAll(
                this.operation.messagePattern.checkBackwardCompatibility(
                    operationExchange.dlqOperation.operation.messagePattern,
                    "operations.${operationExchange.dlqOperation.operation.name}.x-ralraro-dlq.messages",
                    resolver,
                    otherResolver,
                    this.operation.action
                )
            )
        }

        // Returns a read-only copy so callers cannot change the accumulated list.
        return results.toList()
    }

    /**
     * The thread starts before it is returned, so the caller only needs to interrupt it.
     */
    private fun startWaitingThread(waitMsInTotal: Long, deadline: Instant, executionMode: ExecutionMode): Thread {
        return Thread {
            try {
                val waitingSeconds = toSeconds(waitMsInTotal)
                consoleLogWithTag("Waiting for DLQ message on '${operation.topic}' (wait time: ${waitingSeconds}s).", executionMode)

                var elapsedMs = 0L
                // The loop ends when elapsed time reaches the total or the thread is interrupted;
                // an interrupt during `sleep` is thrown and caught below. For example, a 3000 ms
                // total logs at about 1, 2 and 3 seconds and then stops.
                while (elapsedMs < waitMsInTotal && !Thread.currentThread().isInterrupted) {
                    Thread.sleep(1000L)

                    // Elapsed time is re-read from the clock rather than summed, so slow logging
                    // does not make the count drift.
                    elapsedMs = Instant.now().millis - deadline.millis
                    val elapsedSeconds = toSeconds(elapsedMs)
                    val elapsedSecondsStr = "%.1f".format(elapsedSeconds)
                    val waitingSecondsStr = "%.1f".format(waitingSeconds)
                    consoleLogWithTag("Waiting for DLQ message: ${elapsedSecondsStr}s / ${waitingSecondsStr}s elapsed", executionMode)
                }
            } catch (_: InterruptedException) {
                // An interrupt simply ends the progress logging
            }
        }.apply { start() }
    }

    /**
     * Returns fractional seconds, so 2500 ms becomes 2.5 and is printed as "2.5".
     */
    private fun toSeconds(millis: Long): Double {
        return millis / 1000.0
    }
}
