// Stand-in for the missing shared library: io.ralraro.test ResultAssert, TestSkipReason, API, FixtureExecutionDetails
// (written from their callers).
package io.ralraro.test

import io.ralraro.core.Result
import io.ralraro.core.Substitution
import io.ralraro.reporter.ctrf.model.FixtureExecutionResult

/** Assertion on a [Result], for tests: [isSuccess] fails the test with the result's report. */
class ResultAssert(private val actual: Result) {
    fun isSuccess(): ResultAssert {
        if (!actual.isSuccess()) throw AssertionError(actual.reportString())
        return this
    }

    companion object {
        fun assertThat(actual: Result): ResultAssert = ResultAssert(actual)
    }
}

/** Why a contract test was not run. */
enum class TestSkipReason {
    EXCLUDED,
}

/** An API (method and path) that an application reports it serves. */
data class API(val method: String, val path: String)

/** What running the fixtures before or after a test gave: the combined result and the substitution they leave. */
data class FixtureExecutionDetails(
    val result: Result,
    val substitution: Substitution,
    val fixtureExecutionResults: List<FixtureExecutionResult>? = null,
) {
    val combinedResult: Result get() = result
    val updatedSubstitution: Substitution get() = substitution
}
