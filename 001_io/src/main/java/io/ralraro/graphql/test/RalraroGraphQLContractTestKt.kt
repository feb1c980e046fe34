/*
 * Turns GraphQL coverage and mock-usage results into CTRF report files through the shared
 * ReportGenerator. Both functions pass arguments of the same shape: the result list, two zero
 * longs, a total and a skipped count, the target file, and a tool name that carries the version
 * description. The report type tells TEST output apart from MOCK output.
 */
@file:JvmName("RalraroGraphQLContractTestKt")

package io.ralraro.graphql.test

import io.ralraro.core.report.ReportGenerator
import io.ralraro.enterprise.core.VersionInfo
import io.ralraro.graphql.files.coverage.GraphQLCoverageReport
import io.ralraro.graphql.files.coverage.GraphQLMockUsageReport
import io.ralraro.reporter.RawReportType
import io.ralraro.reporter.commands.InsightsReportOptions
import java.nio.file.Path

fun generateTestCtrfReport(
    ctrfReportPath: Path,
    coverageReport: GraphQLCoverageReport,
    insightsReportOptions: InsightsReportOptions,
) {
    ReportGenerator.generateReport(
        coverageReport.testResults,
        0L,
        0L,
        coverageReport.totalCount,
        skippedCount = coverageReport.skippedCount,
        reportFile = ctrfReportPath.toFile(),
        tool = "Ralraro GraphQL ${VersionInfo.describe()}",
        reportType = RawReportType.TEST,
        insightsReportOptions = insightsReportOptions,
    )
}

/**
 * This is the same call as the test report, but it reads mockResults, mockTotal and mockSkipped
 * and tags the output as MOCK.
 */
fun generateMockUsageCtrfReport(
    ctrfReportPath: Path,
    mockUsageReport: GraphQLMockUsageReport,
    insightsReportOptions: InsightsReportOptions,
) {
    ReportGenerator.generateReport(
        mockUsageReport.mockResults,
        0L,
        0L,
        mockUsageReport.mockTotal,
        skippedCount = mockUsageReport.mockSkipped,
        reportFile = ctrfReportPath.toFile(),
        tool = "Ralraro GraphQL ${VersionInfo.describe()}",
        reportType = RawReportType.MOCK,
        insightsReportOptions = insightsReportOptions,
    )
}
