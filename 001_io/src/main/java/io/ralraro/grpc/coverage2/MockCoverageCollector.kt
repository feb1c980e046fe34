/*
 * Accumulates mock-run result records and proto specs, then turns them into a GrpcMockUsageReport.
 * Records arrive in batches through addResults. buildReport passes a copy of the records through
 * toList, so later additions leave a built report unchanged. It keeps one spec per canonical
 * directory path and tags the run as "Mock".
 */
package io.ralraro.grpc.coverage2

import io.ralraro.core.RalraroConfig
import io.ralraro.grpc.coverage.GrpcTestResultRecord
import io.ralraro.grpc.proto2.ProtoSpec

class MockCoverageCollector(private val config: RalraroConfig) {
    private val results = mutableListOf<GrpcTestResultRecord>()
    private val specFiles = mutableListOf<ProtoSpec>()

    fun addResults(records: List<GrpcTestResultRecord>) {
        results.addAll(records)
    }

    fun addSpecFiles(specs: List<ProtoSpec>) {
        specFiles.addAll(specs)
    }

    fun buildReport(): GrpcMockUsageReport {
        val context = GrpcReportContext(
            testResultRecords = results.toList(),
            specifications = specFiles.distinctBy { it.specDir.canonicalPath },
            ralraroConfig = config,
            testType = "Mock",
        )
        return GrpcMockUsageReport(GrpcCoverageReporter(context).buildCoverageReport())
    }
}
