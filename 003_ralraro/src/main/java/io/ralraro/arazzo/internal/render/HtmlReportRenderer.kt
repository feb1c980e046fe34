package io.ralraro.arazzo.internal.render

import io.ralraro.arazzo.internal.diagram.ArazzoReportInput
import io.ralraro.arazzo.internal.htmlreport.HtmlReportConfiguration
import io.ralraro.arazzo.internal.htmlreport.HtmlReportGenerator
import io.ralraro.arazzo.internal.htmlreport.HtmlReportInput
import io.ralraro.arazzo.internal.htmlreport.ReportConfiguration2
import io.ralraro.core.RalraroConfig
import io.ralraro.core.log.logger
import io.ralraro.enterprise.arazzo.VersionInfo
import io.ralraro.test.reports.renderers.ReportRenderer

class HtmlReportRenderer: ReportRenderer<ArazzoReportInput> {
    fun renderReport(
        report: ArazzoReportInput,
        ralraroConfig: RalraroConfig
    ): String {
        logger.log("Generating HTML report...")

        // The !! throws NullPointerException when the config has no report section, so one must be
        // set before this renderer runs.
        val reportConfiguration = ralraroConfig.report!!
        val successCriteria = reportConfiguration.successCriteria

        val htmlConfig = HtmlReportConfiguration.fromFlags()
        val htmlInput = HtmlReportInput(
            reportConfiguration = ReportConfiguration2(
                htmlReport = htmlConfig,
                successCriteria = successCriteria
            ),
            reportData = report,
            version = getVersion(),
            ralraroConfig = ralraroConfig
        )
        val htmlReportPath = HtmlReportGenerator(htmlInput).generateReport(false).toURI().path
        return "Successfully generated HTML report at file:///${htmlReportPath.replace("./", "")}"
    }

    private fun getVersion(): String {
        return VersionInfo.version
    }

    override fun render(
        report: ArazzoReportInput,
        ralraroConfig: RalraroConfig
    ): String = renderReport(report, ralraroConfig)

}
