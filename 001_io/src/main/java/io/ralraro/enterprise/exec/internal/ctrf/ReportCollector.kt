/*
 * Gathers the test reports found for one run mode into a single inventory. ReportPaths finds each
 * report. Its CTRF file is parsed when it exists, and CtrfSummaryBuilder turns each report into an
 * inspection. The inspections are merged into artifacts, summaries, diagnostics and summed test
 * counts.
 */
package io.ralraro.enterprise.exec.internal.ctrf

import io.ralraro.core.defaultReportDirPath
import java.nio.file.Files
import java.nio.file.Path

class ReportCollector(
    mode: String,
    reportDirPath: Path = defaultReportDirPath,
) {
    /**
     * Turns "mock" into "stub" before ReportPaths and CtrfSummaryBuilder get it, so the two names
     * are handled alike from here on.
     */
    private val mode: String = if (mode == "mock") "stub" else mode
    private val reportStore = ReportPaths(this.mode, reportDirPath)
    private val reportParser = CtrfReportParser()
    private val reportEntryFactory = CtrfSummaryBuilder(this.mode)

    fun clearReports() {
        reportStore.clearReports()
    }

    fun buildSummary(): McpReportInventory {
        val reportInspections =
            reportStore.findExistingReports()
                .map { report ->
                    val parseResult =
                        report.ctrf.takeIf(Files::isRegularFile)
                            ?.let(reportParser::parse)

                    reportEntryFactory.summarize(files = report, parseResult = parseResult)
                }
        val diagnostics =
            reportInspections
                .flatMap(McpReportInspection::diagnostics)
                .toMutableList()

        // When nothing is found, the inventory still carries one diagnostic naming the absolute,
        // normalized report directory.
        if (reportInspections.isEmpty()) {
            diagnostics += "No fresh CTRF or HTML test report was produced under ${reportStore.reportDir.toAbsolutePath().normalize()}"
        }

        val artifacts = reportInspections.mapNotNull(McpReportInspection::artifact)
        val summaries = reportInspections.flatMap(McpReportInspection::summaries)

        return McpReportInventory(
            artifacts = artifacts,
            summaries = summaries,
            diagnostics = diagnostics,
            executedTests = reportInspections.sumOf(McpReportInspection::executedTests),
            failedTests = reportInspections.sumOf(McpReportInspection::failedTests),
            skippedTests = reportInspections.sumOf(McpReportInspection::skippedTests),
            role = if (mode == "test") "sut" else "stub",
        )
    }

    /**
     * Rebuilds and re-parses the whole inventory on each call, because nothing is cached.
     */
    fun getFailures(): List<TestSummary> = buildSummary().summaries
}
