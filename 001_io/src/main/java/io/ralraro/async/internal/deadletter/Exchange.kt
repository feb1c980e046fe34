package io.ralraro.async.internal.deadletter

import io.ralraro.async.internal.execution.ScenarioExecutionDetails
import io.ralraro.async.internal.report.TimeoutConfig
import io.ralraro.core.Substitution
import org.joda.time.Instant

/**
 * Runtime execution strategy for retry flows.
 * Each implementation handles a specific runtime flow pattern (send-only retry, retry+reply).
 */
interface Exchange {
    /**
     * This runs one whole flow and returns its result together with the resulting substitution.
     */
    fun send(
        timeoutConfig: TimeoutConfig,
        preTestInstant: Instant,
        substitution: Substitution,
    ): ScenarioExecutionDetails
}
