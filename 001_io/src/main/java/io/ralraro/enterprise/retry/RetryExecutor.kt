/*
 * Resends a scenario link's request through a RetryPolicy until onResponse returns Stop or the
 * attempts run out. Each attempt runs the executor's pre-execution hook and sends the request. It
 * then passes the response to onResponse, whose Continue value becomes the context for the next
 * delay.
 */
package io.ralraro.enterprise.retry

import io.ralraro.core.HttpResponse
import io.ralraro.core.Result
import io.ralraro.core.log.logger
import io.ralraro.test.TestExecutor

class RetryExecutor(
    private val link: ScenarioLink,
    private val onResponse: (HttpResponse) -> AttemptResult<RetryOutcome, HttpResponse>,
    private val retryPolicy: RetryPolicy<RetryOutcome, HttpResponse> = RetryPolicy(
        DelayStrategy.RespectRetryAfter(1000L)
    ),
    private val fallbackResponse: HttpResponse? = null
) {

    /**
     * When fallbackResponse is set, it becomes the initial context, so the policy may sleep before
     * the first request.
     */
    fun execute(executor: TestExecutor): RetryOutcome =
        retryPolicy.run(
            onExhausted = { buildMaxRetriesFailure(it) },
            initialContext = fallbackResponse
        ) { attemptRequest(executor, it) }

    /**
     * attempts is the policy's configured maximum, passed in only when every attempt asked to
     * continue.
     */
    private fun buildMaxRetriesFailure(attempts: Int): RetryOutcome = RetryOutcome.Failure(
        Result.Failure("Max retries of $attempts exceeded with ${this.link.key}")
    )

    private fun attemptRequest(executor: TestExecutor, attempt: Int): AttemptResult<RetryOutcome, HttpResponse> {
        val request = link.request
        logger.log("Retrying Link (attempt $attempt): ${request.path} ...")
        // This runs before every send, so each retry repeats the scenario's pre-execution step.
        executor.preExecuteScenario(link.testScenario, request)
        return onResponse(executor.execute(request))
    }
}
