/*
 * Finishes a test run by writing the contract report from the recorded test results, printing
 * message path counts, then printing a pass/fail summary. All inputs come from TestRunState.
 * writeReport holds the testResults lock across the three steps, so code that also synchronizes on
 * that list cannot change it between the report, the counts and the summary.
 */
package io.ralraro.async.internal.report

import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLog
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.config.asyncReportDirPath
import io.ralraro.async.internal.coverage.AsyncContractReportBuilder
import io.ralraro.async.internal.coverage.AsyncReportWriter
import io.ralraro.async.internal.coverage2.MessageCountReport
import io.ralraro.async.internal.metadata.TestExecutionMetadata

object TestReportWriter {
    private val executionMode = ExecutionMode.TEST

    fun writeReport() {
        synchronized(TestRunState.testResults) {
            writeReportFile(TestRunState.testResults, TestRunState.startTime, System.currentTimeMillis())
            submitPathCounts()
            printSummary()
        }
    }

    private fun printSummary() {
        val totalTests = TestRunState.testResults.size
        val passed = TestRunState.testResults.count {
            it.asyncResult.isSuccess()
        }
        // Every result that is not a success counts as failed; e.g. 10 results with 7 successes
        // gives 3 failed.
        val failed = totalTests - passed

        consoleLogWithTag("Test Summary: ", executionMode)
        consoleLog("Total Tests: $totalTests")
        consoleLog("Passed: $passed")
        consoleLog("Failed: $failed")
    }

    private fun writeReportFile(testResults: List<TestExecutionMetadata>, start: Long, end: Long) {
        // Reports go into a test subfolder of the report directory under the root contract path.
        val reportDir = TestRunState.rootContractPath.asyncReportDirPath().resolve("test")
        val contractReportBuilder = AsyncContractReportBuilder(TestRunState.rootContractPath)
        contractReportBuilder.addSpecifications(TestRunState.specPath.toList())
        testResults
            .map { AsyncTestResultRecord.create(it) }
            .forEach { contractReportBuilder.addTestResultRecord(it) }

        AsyncReportWriter.writeContractReport(reportDir, contractReportBuilder.build(), start, end, TestRunState.pathCount)
    }

    private fun submitPathCounts() {
        val pathDetails = TestRunState.testResults.flatMap { it.asyncResult.messageTexts() }
        // Counts how often each message text occurs across all results; e.g. [a, b, a] becomes
        // {a=2, b=1}.
        val pathCount = pathDetails.groupBy { it }.mapValues { it.value.size }
        MessageCountReport(pathCount, TestRunState.channelOperationPathCount, executionMode).printReport()
    }
}
