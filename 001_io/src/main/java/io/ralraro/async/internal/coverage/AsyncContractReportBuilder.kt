/*
 * Collects contract-test results and AsyncAPI specs across calls, then turns them into a coverage
 * report in one build step. Records and specs build up in mutable lists. build snapshots them into
 * an AsyncReportContext labelled "ContractTest" and hands that context to
 * AsyncCoverageReportBuilder, whose operations become the report.
 */
package io.ralraro.async.internal.coverage

import io.ralraro.async.internal.bindings.AsyncSpec
import io.ralraro.async.internal.report.AsyncTestResultRecord
import io.ralraro.core.RalraroConfig

class AsyncContractReportBuilder(private val ralraroConfig: RalraroConfig) {
    private val testResultRecords = mutableListOf<AsyncTestResultRecord>()
    private val specifications = mutableListOf<AsyncSpec>()

    fun addTestResultRecord(testResultRecord: AsyncTestResultRecord) {
        testResultRecords.add(testResultRecord)
    }

    fun addSpecifications(newSpecifications: List<AsyncSpec>) {
        specifications.addAll(newSpecifications)
    }

    /**
     * The records are copied with toList, so records added after a build leave that report
     * unchanged, and build can be called again to get a fresh report.
     */
    fun build(): AsyncCoverageReport {
        val reportContext =
            AsyncReportContext(
                testResultRecords = testResultRecords.toList(),
                // A spec file added more than once is reported only once
                specifications = specifications.distinctBy { it.specFile.canonicalPath },
                ralraroConfig = ralraroConfig,
                testType = "ContractTest"
            )

        val coverageReportOperations = AsyncCoverageReportBuilder(reportContext).buildOperations()

        return AsyncCoverageReport(coverageReportOperations)
    }
}
