/*
 * Describes one test outcome for a CTRF report: implementers supply the name, message, tags and
 * extra fields, and status() derives the CTRF state from result and isWip.
 */
package io.ralraro.reporter.ctrf.model

import io.ralraro.reporter.model.TestResult

interface TestResultRecord {
    val duration: Long
    val specification: String?
    val rawStatus: String?
    val testType: String
    val result: TestResult
    val isWip: Boolean
    val sourceRepository: String?
    val sourceRepositoryBranch: String?

    fun testName(): String

    fun testMessage(): String

    fun status(): CtrfTestState =
        when (this.result) {
            TestResult.Success -> CtrfTestState.PASSED
            TestResult.NotCovered -> CtrfTestState.SKIPPED
            TestResult.Failed -> CtrfTestState.FAILED
            // A not-implemented test maps to OTHER only when it is marked work in progress;
            // otherwise it is FAILED.
            TestResult.NotImplemented -> if (isWip) CtrfTestState.OTHER else CtrfTestState.FAILED
            TestResult.Error, TestResult.MissingInSpec -> CtrfTestState.OTHER
        }

    fun tags(): List<String>

    fun extraFields(): Map<String, Any>
}
