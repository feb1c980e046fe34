/*
 * Gathers mock-usage test results and AsyncAPI specs, then builds a usage report from them. Unlike
 * the contract builder, records arrive as whole lists. build snapshots both lists into an
 * AsyncReportContext labelled "Mock", so the shared operation-matching path runs with the mock
 * test type and yields the operations counted for mock usage.
 */
package io.ralraro.async.internal.coverage

import io.ralraro.async.internal.bindings.AsyncSpec
import io.ralraro.async.internal.report.AsyncTestResultRecord
import io.ralraro.core.RalraroConfig

class AsyncMockReportBuilder(private val ralraroConfig: RalraroConfig) {
    private val testResultRecords = mutableListOf<AsyncTestResultRecord>()
    private val specifications = mutableListOf<AsyncSpec>()

    fun addTestResultRecords(newTestResultRecords: List<AsyncTestResultRecord>) {
        testResultRecords.addAll(newTestResultRecords)
    }

    fun addSpecifications(newSpecifications: List<AsyncSpec>) {
        specifications.addAll(newSpecifications)
    }

    /**
     * The records are copied, so records added after a build leave that built report unchanged.
     */
    fun build(): AsyncMockUsageReport {
        val reportContext =
            AsyncReportContext(
                testResultRecords = testResultRecords.toList(),
                // A spec file added more than once is reported only once
                specifications = specifications.distinctBy { it.specFile.canonicalPath },
                ralraroConfig = ralraroConfig,
                testType = "Mock"
            )

        val coverageReportOperations = AsyncCoverageReportBuilder(reportContext).buildOperations()

        return AsyncMockUsageReport(coverageReportOperations)
    }
}
