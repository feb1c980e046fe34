/*
 * Writes async coverage reports to a file through ReportGenerator. One function writes
 * contract-test coverage with its start and end times, and the other writes mock usage tagged as a
 * mock report. Each passes the report's specifications and both coverage figures through
 * unchanged. AsyncReportWriter offers the contract writer as a member of a singleton object.
 */
package io.ralraro.async.internal.coverage

import io.ralraro.core.report.ReportGenerator
import io.ralraro.license.core.VersionInfo
import io.ralraro.reporter.RawReportType
import io.ralraro.reporter.commands.InsightsReportOptions
import java.nio.file.Path

fun writeContractReport(
    path: Path,
    report: AsyncCoverageReport,
    startTime: Long,
    endTime: Long,
    options: InsightsReportOptions,
) {
    // The tool label is "Ralraro-async" followed directly by VersionInfo.describe(), with no
    // separator added here.
    ReportGenerator.generateReport(
        coverageReportSpecifications = report.toSpecifications(),
        startAt = startTime,
        endAt = endTime,
        coverage = report.coverage,
        absoluteCoverage = report.absoluteCoverage,
        reportFile = path.toFile(),
        generatedByTool = "Ralraro-async${VersionInfo.describe()}",
        type = RawReportType.TEST,
        options = options
    )
}

fun writeMockReport(
    path: Path,
    usage: AsyncMockUsageReport,
    options: InsightsReportOptions,
) {
    // Mock usage has no run window, so start and end are zero
    ReportGenerator.generateReport(
        coverageReportSpecifications = usage.toSpecifications(),
        startAt = 0,
        endAt = 0,
        coverage = usage.coverage,
        absoluteCoverage = usage.absoluteCoverage,
        reportFile = path.toFile(),
        generatedByTool = "Ralraro-async${VersionInfo.describe()}",
        type = RawReportType.MOCK,
        options = options
    )
}

object AsyncReportWriter {
    /**
     * The call uses the fully qualified name because, inside the object, an unqualified
     * writeContractReport with matching arguments resolves to this member and would recurse
     * forever instead of reaching the top-level function.
     */
    fun writeContractReport(path: Path, report: AsyncCoverageReport, startTime: Long, endTime: Long, options: InsightsReportOptions) =
        io.ralraro.async.internal.coverage.writeContractReport(path, report, startTime, endTime, options)
}
