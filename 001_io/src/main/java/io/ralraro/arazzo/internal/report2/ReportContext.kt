package io.ralraro.arazzo.internal.report2

import io.ralraro.arazzo.internal.report.CoverageReport
import io.ralraro.core.RalraroConfig

/**
 * What one HTML report is built from: the run's config, the page settings, the coverage data and
 * the program version.
 */
internal class ReportContext(
    val ralraroConfig: RalraroConfig,
    val reportConfiguration: ReportConfiguration,
    reportData: CoverageReport,
    version: String,
) {
    val coverageReport: CoverageReport = reportData
    val reportVersion: String = version
    val testConfiguration: RalraroConfig get() = ralraroConfig
}
