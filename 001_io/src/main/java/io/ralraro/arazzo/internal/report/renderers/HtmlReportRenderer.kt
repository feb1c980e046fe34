/*
 * Produces the HTML coverage report. It builds a ReportContext from the coverage report, the
 * configured success criteria, HTML settings read from the environment and the app version.
 * HtmlReportGenerator then writes the file without opening it. The returned string is a message
 * naming the written file, not the HTML itself.
 */
package io.ralraro.arazzo.internal.report.renderers

import io.ralraro.arazzo.internal.report.CoverageReport
import io.ralraro.arazzo.internal.report2.HtmlReportConfiguration
import io.ralraro.arazzo.internal.report2.HtmlReportGenerator
import io.ralraro.arazzo.internal.report2.ReportConfiguration
import io.ralraro.arazzo.internal.report2.ReportContext
import io.ralraro.core.RalraroConfig
import io.ralraro.core.SuccessCriteria
import io.ralraro.core.log.logger
import io.ralraro.enterprise.arazzo.VersionInfo
import io.ralraro.test.reports.renderers.ReportRenderer

class HtmlReportRenderer : ReportRenderer {
    fun renderHtml(report: CoverageReport, ralraroConfig: RalraroConfig): String {
        logger.log("Generating HTML report...")

        // The !! throws NullPointerException when the config has no report section.
        val successCriteria: SuccessCriteria = ralraroConfig.report!!.successCriteria
        val htmlReportConfiguration = HtmlReportConfiguration.fromEnvironment()
        val reportContext = ReportContext(
            reportConfiguration = ReportConfiguration(
                configuration = htmlReportConfiguration,
                successCriteria = successCriteria,
            ),
            reportData = report,
            version = getAppVersion(),
            ralraroConfig = ralraroConfig,
        )

        val reportUri = HtmlReportGenerator(reportContext)
            .writeReport(isOpenReport = false)
            .toURI()
            .path
            .replace("./", "")

        return "Successfully generated HTML report at file:///$reportUri"
    }

    private fun getAppVersion(): String = VersionInfo.version

    override fun render(report: Any, ralraroConfig: RalraroConfig): String =
        renderHtml(report as CoverageReport, ralraroConfig)
}
