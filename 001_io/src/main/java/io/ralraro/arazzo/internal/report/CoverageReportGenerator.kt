/*
 * Gathers workflow sources, run timing, hooks, test records and outcomes into one CoverageReport
 * and passes it to each report processor. publishReports first resolves the report configuration,
 * falling back to a default with a logged notice. It then builds the report data and wraps it in
 * processors. Each processor runs with that configuration applied to the main config. Statistics,
 * coverage rows and API information are all derived from the same operations list.
 */
package io.ralraro.arazzo.internal.report

import io.ralraro.arazzo.external.WorkFlowTestHook
import io.ralraro.core.ReportConfiguration
import io.ralraro.core.RalraroConfig
import io.ralraro.core.configFileName
import io.ralraro.core.log.logger
import io.ralraro.test.reports.ReportProcessor
import java.io.File

class CoverageReportGenerator(
    val config: RalraroConfig,
    val workflows: List<ArazzoReportSpecSource>,
    val startedAt: Long,
    val endedAt: Long,
    val hooks: List<WorkFlowTestHook> = emptyList(),
    val operations: List<ArazzoTestResultRecord>,
    val outcomes: List<ArazzoWorkflowOutput> = emptyList(),
) {
    fun publishReports() {
        val reportConfiguration = loadReportConfiguration()

        val reportData = buildReportData()
        val reportProcessors = createProcessors(reportData)

        reportProcessors.forEach { processor ->
            processor.process(config.updateReportConfiguration(reportConfiguration))
        }
    }

    private fun createProcessors(report: CoverageReport): List<ReportProcessor<CoverageReport>> {
        return listOf(CoverageReportProcessor(report))
    }

    private fun buildReportData(): CoverageReport {
        return CoverageReport(
            endedAt,
            startedAt,
            getConfigFilePath(),
            computeStatistics(operations),
            buildCoverageRows(operations),
            toApiInformations(operations),
            hooks,
            operations,
            workflows,
            outcomes,
        )
    }

    private fun loadReportConfiguration(): ReportConfiguration {
        return config.report
            ?: run { logger.log("Could not load report configuration, coverage will be calculated but no coverage threshold will be enforced"); ReportConfiguration.default }
    }

    private fun getConfigFilePath(): String {
        // Resolves the config file name against the working directory into an absolute canonical
        // path. canonicalPath can throw IOException.
        return File(configFileName).canonicalPath
    }

    private fun toApiInformations(records: List<ArazzoTestResultRecord>): List<ApiInformation> {
        // distinct() uses data-class equality, so records that share the same API fields yield one
        // entry, kept in first-seen order.
        return records.map { it.apiInformation }.distinct()
    }
}
