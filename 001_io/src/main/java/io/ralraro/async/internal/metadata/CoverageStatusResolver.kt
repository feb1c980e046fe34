/*
 * Turns an operation's matched async results into a coverage status. Any result means COVERED.
 * Otherwise "ContractTest" gives NOT_TESTED and "Mock" gives NOT_USED.
 */
package io.ralraro.async.internal.metadata

import io.ralraro.async.internal.execution.AsyncResult
import io.ralraro.reporter.internal.dto.coverage.CoverageStatus

internal object CoverageStatusResolver {
    fun resolveStatus(
        results: List<AsyncResult>,
        testType: String,
    ): CoverageStatus =
        when {
            // Results are checked before the test type, so an unknown type only throws when
            // results is empty.
            results.isNotEmpty() -> CoverageStatus.COVERED
            testType == "ContractTest" -> CoverageStatus.NOT_TESTED
            testType == "Mock" -> CoverageStatus.NOT_USED
            else -> error("Unsupported async test type: $testType")
        }
}
