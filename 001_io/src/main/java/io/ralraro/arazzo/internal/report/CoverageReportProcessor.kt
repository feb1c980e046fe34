package io.ralraro.arazzo.internal.report

import io.ralraro.arazzo.internal.report.renderers.CoverageSummaryRenderer
import io.ralraro.arazzo.internal.report.renderers.HtmlReportRenderer
import io.ralraro.core.RalraroConfig
import io.ralraro.core.log.logger
import io.ralraro.test.reports.ReportProcessor

/**
 * Prints the coverage summary of a workflow test run, then writes its HTML report.
 */
class CoverageReportProcessor(private val report: CoverageReport) : ReportProcessor<CoverageReport> {
    override fun process(ralraroConfig: RalraroConfig) {
        listOf(CoverageSummaryRenderer(), HtmlReportRenderer()).forEach { renderer ->
            logger.log(renderer.render(report, ralraroConfig))
        }
    }
}
