/*
 * Writes the Arazzo report to an HTML file and returns a message pointing at that file. render
 * takes the HTML formatter and success criteria from the config's report section. It bundles them
 * with the report, the version and the config into an HtmlReportInput, which HtmlReportGenerator
 * then writes to disk.
 */
package io.ralraro.arazzo.internal.render

import io.ralraro.arazzo.VersionInfo
import io.ralraro.arazzo.internal.report.ArazzoReportInput
import io.ralraro.arazzo.internal.report2.HtmlReportGenerator
import io.ralraro.arazzo.internal.report2.HtmlReportInput
import io.ralraro.arazzo.internal.report2.ReportConfiguration2
import io.ralraro.core.RalraroConfig
import io.ralraro.core.log.logger
import io.ralraro.test.reports.renderers.ReportRenderer

class HtmlReportRenderer : ReportRenderer<ArazzoReportInput> {
    override fun render(
        report: ArazzoReportInput,
        ralraroConfig: RalraroConfig,
    ): String {
        logger.log("Generating HTML report...")
        // This !! and the one on getHTMLFormatter throw a NullPointerException if the config has
        // no report section or no HTML formatter. Either case stops rendering before any file is
        // written.
        val configuration = ralraroConfig.getReport()!!
        val input =
            HtmlReportInput(
                reportConfiguration =
                    ReportConfiguration2(
                        configuration.getHTMLFormatter()!!,
                        configuration.getSuccessCriteria(),
                    ),
                report = report,
                version = getVersion(),
                ralraroConfig = ralraroConfig,
            )

        val reportFile = HtmlReportGenerator(input).writeReport(false)
        // Every "./" in the file's URI path is removed before the path goes into the returned
        // message.
        val path = reportFile.toURI().path.replace("./", "")
        return "Successfully generated HTML report at file:///$path"
    }

    private fun getVersion(): String = VersionInfo.version
}
