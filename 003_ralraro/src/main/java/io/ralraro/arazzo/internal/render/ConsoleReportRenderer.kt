/*
 * Builds the plain-text console summary of an Arazzo coverage run. renderReport draws a table of
 * the coverage rows, titled with the coverage percentage and with columns sized by buildColumns.
 * It then appends one sentence for each nonzero count of missed steps, missed workflows and
 * partially missed workflows. render delegates to it.
 */
package io.ralraro.arazzo.internal.render

import io.ralraro.arazzo.internal.diagram.ArazzoReportInput
import io.ralraro.core.RalraroConfig
import io.ralraro.test.reports.coverage.console.ConsoleReport
import io.ralraro.test.reports.coverage.console.ReportColumn
import io.ralraro.test.reports.renderers.ReportRenderer

class ConsoleReportRenderer : ReportRenderer<ArazzoReportInput> {
    fun renderReport(input: ArazzoReportInput, ralraroConfig: RalraroConfig): String {
        val table = ConsoleReport(
            rows = input.coverageRows,
            columns = buildColumns(input),
            title = coverageTitle(input)
        ).generate()

        val stats = input.statistics
        val parts = mutableListOf<String>()
        // A message is added only when its count is above zero. After a full run parts stays
        // empty, so the output ends with two newlines after the table.
        if (stats.missedStepsCount > 0)
            parts.add("${stats.missedStepsCount.pluralize("step")} found in the specification have not been executed")
        if (stats.missedWorkflowsCount > 0)
            parts.add("${stats.missedWorkflowsCount.pluralize("workflow")} found in the specification have not been executed")
        if (stats.partiallyMissedWorkflowsCount > 0)
            parts.add("${stats.partiallyMissedWorkflowsCount.pluralize("workflow")} found in the specification have been partially executed")

        return "\n$table\n${parts.joinToString("\n")}\n"
    }

    /**
     * Adds an "s" unless the count is exactly 1: 1 gives "1 step" and 3 gives "3 steps".
     */
    private fun Int.pluralize(word: String) = "$this $word${if (this == 1) "" else "s"}"

    /**
     * coverageRows must not be empty, because maxOf throws on an empty list. Each data column is
     * as wide as its longest value, while the coverage column takes its header's length.
     */
    private fun buildColumns(input: ArazzoReportInput): List<ReportColumn> {
        val coverageWidth = "coverage".length
        val workflowWidth = input.coverageRows.maxOf { it.workflowName.length }
        val stepWidth = input.coverageRows.maxOf { it.stepName.length }
        val resultWidth = input.coverageRows.maxOf { it.resultStatus.text.length }

        return listOf(
            ReportColumn(header = "coverage", width = coverageWidth),
            ReportColumn(header = "workflow", width = workflowWidth),
            ReportColumn(header = "step", width = stepWidth),
            ReportColumn(header = "result", width = resultWidth)
        )
    }

    private fun coverageTitle(input: ArazzoReportInput): String =
        "${input.computeCoveragePercent()}% API Coverage"

    override fun render(report: ArazzoReportInput, ralraroConfig: RalraroConfig): String {
        return renderReport(report, ralraroConfig)
    }

}
