/*
 * Renders Arazzo coverage as plain text for the console. render passes the report's coverage rows,
 * four columns sized from those rows and a percentage title to ConsoleReport. It then adds footer
 * lines for any steps or workflows that were missed or only partly run.
 */
package io.ralraro.arazzo.internal.render

import io.ralraro.arazzo.internal.report.ArazzoReportInput
import io.ralraro.core.RalraroConfig
import io.ralraro.test.reports.coverage.console.ConsoleReport
import io.ralraro.test.reports.coverage.console.ReportColumn
import io.ralraro.test.reports.renderers.ReportRenderer

class ConsoleReportRenderer : ReportRenderer<ArazzoReportInput> {
    override fun render(
        report: ArazzoReportInput,
        ralraroConfig: RalraroConfig,
    ): String {
        val consoleReport =
            ConsoleReport(
                report.coverageRows,
                buildColumns(report),
                coverageTitle(report),
            )
        val rendered = consoleReport.generate()
        val footer = buildFooter(report)

        // The output starts with a newline and ends with one. With no footer lines the join is
        // empty, so two newlines follow the table.
        return "\n$rendered\n${footer.joinToString("\n")}\n"
    }

    private fun buildFooter(report: ArazzoReportInput): List<String> {
        val statistics = report.statistics
        return buildList {
            // Each count above zero adds one line, in this order: missed steps, missed workflows,
            // partly executed workflows. If all three counts are zero the list is empty.
            if (statistics.missedStepsCount > 0) {
                add("${formatCount(statistics.missedStepsCount, "step")} found in the specification have not been executed")
            }
            if (statistics.missedWorkflowsCount > 0) {
                add("${formatCount(statistics.missedWorkflowsCount, "workflow")} found in the specification have not been executed")
            }
            if (statistics.partiallyMissedWorkflowsCount > 0) {
                add("${formatCount(statistics.partiallyMissedWorkflowsCount, "workflow")} found in the specification have been partially executed")
            }
        }
    }

    /**
     * Adds "s" unless count is exactly 1. For example, (3, "step") gives "3 steps", (1,
     * "workflow") gives "1 workflow", and 0 gives "0 steps".
     */
    private fun formatCount(
        count: Int,
        label: String,
    ): String = "$count $label${if (count == 1) "" else "s"}"

    // Each column is as wide as its longest value
    private fun buildColumns(report: ArazzoReportInput): List<ReportColumn> {
        // Only the coverage column has a fixed width; the other three are measured from the rows.
        val percentWidth = 8
        // When coverageRows is empty each of these widths is zero.
        // A header longer than every value is not counted.
        val workflowWidth = report.coverageRows.maxOfOrNull { it.workflow.length } ?: 0
        val stepWidth = report.coverageRows.maxOfOrNull { it.step.length } ?: 0
        val resultWidth = report.coverageRows.maxOfOrNull { it.result.displayName.length } ?: 0

        return listOf(
            ReportColumn("coverage", percentWidth),
            ReportColumn("workflow", workflowWidth),
            ReportColumn("step", stepWidth),
            ReportColumn("result", resultWidth),
        )
    }

    private fun coverageTitle(report: ArazzoReportInput): String {
        // A coveragePercent of 75 gives "75% API Coverage".
        return "${report.coveragePercent}% API Coverage"
    }
}
