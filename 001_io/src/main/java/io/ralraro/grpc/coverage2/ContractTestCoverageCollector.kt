/*
 * Accumulates contract-test result records and proto specs, then turns them into a
 * GrpcCoverageReport. Results and specs are only stored until buildReport runs. buildReport
 * snapshots the results, keeps one spec per canonical directory path, tags the run as
 * "ContractTest" and passes that context to GrpcCoverageReporter.
 */
package io.ralraro.grpc.coverage2

import io.ralraro.core.RalraroConfig
import io.ralraro.grpc.coverage.GrpcTestResultRecord
import io.ralraro.grpc.proto2.ProtoSpec

class ContractTestCoverageCollector(private val config: RalraroConfig) {
    private val results = mutableListOf<GrpcTestResultRecord>()
    private val specFiles = mutableListOf<ProtoSpec>()

    fun addResult(result: GrpcTestResultRecord) {
        results.add(result)
    }

    fun addSpecFiles(specs: List<ProtoSpec>) {
        specFiles.addAll(specs)
    }

    fun buildReport(): GrpcCoverageReport {
        val context = GrpcReportContext(
            testResultRecords = results.toList(),
            specifications = specFiles.distinctBy { it.specDir.canonicalPath },
            ralraroConfig = config,
            testType = "ContractTest",
        )
        return GrpcCoverageReport(GrpcCoverageReporter(context).buildCoverageReport())
    }
}
