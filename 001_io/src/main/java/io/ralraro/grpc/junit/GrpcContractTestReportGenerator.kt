/*
 * Builds the gRPC contract test coverage report after the tests have run. It deletes the temporary
 * descriptor set files, feeds the specifications and every recorded test result into a coverage
 * collector, and writes the built report under the test subfolder of the configured gRPC report
 * directory.
 */
package io.ralraro.grpc.junit

import io.ralraro.grpc.coverage2.ContractTestCoverageCollector
import io.ralraro.grpc.coverage2.CoverageReportWriter
import io.ralraro.grpc.support.ConfigHelper
import java.io.File
import java.nio.file.Path

object GrpcContractTestReportGenerator {
    fun generateReport(grpcContractTestInternal: RalraroGrpcContractTestInternal) {
        // File.delete returns false instead of throwing, so a file that is already gone does not
        // stop the report.
        grpcContractTestInternal.tempDescriptorSetFiles.forEach { descriptorPath ->
            File(descriptorPath).delete()
        }

        val outputDirectory: Path = ConfigHelper.grpcReportDir(grpcContractTestInternal.ralraroConfig)

        val collector = ContractTestCoverageCollector(grpcContractTestInternal.ralraroConfig)

        collector.addSpecFiles(grpcContractTestInternal.specifications)

        grpcContractTestInternal.testResultRecords.forEach { record ->
            collector.addResult(record)
        }

        // The report goes one level below the report directory, for example reports/grpc/test.
        val projectDir = outputDirectory.resolve("test")

        val report = collector.buildReport()
        CoverageReportWriter.writeCoverageReport(projectDir, report, grpcContractTestInternal.settings.insightsReportOptions)
    }
}
