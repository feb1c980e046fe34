/*
 * Writes gRPC test-coverage and mock-usage reports through ReportGenerator. The two top-level
 * functions differ only in the report type they accept and the RawReportType they pass, TEST or
 * MOCK. Both convert the report to specifications, pass on its coverage and absolute coverage, use
 * the given path as the output directory and label the output with the current version. The
 * CoverageReportWriter object forwards to them unchanged.
 */
package io.ralraro.grpc.coverage2

import io.ralraro.core.report.ReportGenerator
import io.ralraro.enterprise.core.VersionInfo
import io.ralraro.reporter.RawReportType
import io.ralraro.reporter.commands.InsightsReportOptions
import java.nio.file.Path

fun writeCoverageReport(path: Path, report: GrpcCoverageReport, options: InsightsReportOptions) {
    ReportGenerator.generateReport(
        report.toSpecifications(),
        0L,
        0L,
        report.coverage,
        absoluteCoverage = report.absoluteCoverage,
        outputDirectory = path.toFile(),
        version = "Ralraro gRPC ${VersionInfo.describe()}",
        rawReportType = RawReportType.TEST,
        options = options,
    )
}

fun writeMockUsageReport(path: Path, report: GrpcMockUsageReport, options: InsightsReportOptions) {
    ReportGenerator.generateReport(
        report.toSpecifications(),
        0L,
        0L,
        report.coverage,
        absoluteCoverage = report.absoluteCoverage,
        outputDirectory = path.toFile(),
        version = "Ralraro gRPC ${VersionInfo.describe()}",
        rawReportType = RawReportType.MOCK,
        options = options,
    )
}

/**
 * Callers reach the functions of this file as CoverageReportWriter.fn().
 */
object CoverageReportWriter {
    fun writeCoverageReport(path: Path, report: GrpcCoverageReport, options: InsightsReportOptions) =
        io.ralraro.grpc.coverage2.writeCoverageReport(path, report, options)

    fun writeMockUsageReport(path: Path, report: GrpcMockUsageReport, options: InsightsReportOptions) =
        io.ralraro.grpc.coverage2.writeMockUsageReport(path, report, options)
}
