/*
 * Renders a coverage report as console text tables. render casts the report to CoverageReport, and
 * renderReport splits it into workflow sections. With more than one section, each section gets its
 * own titled table and pending notes, and a combined summary for the whole report follows.
 * Otherwise one table covers all of the report's rows. buildColumns sizes the columns from the
 * longest cell values and the title, and ConsoleReport draws the table.
 */
package io.ralraro.arazzo.internal.report.renderers

import io.ralraro.arazzo.internal.report.ArazzoResultStatistics
import io.ralraro.arazzo.internal.report.ArazzoSpecCoverageSection
import io.ralraro.arazzo.internal.report.CoverageReport
import io.ralraro.arazzo.internal.report.WorkflowCoverageRow
import io.ralraro.core.RalraroConfig
import io.ralraro.test.reports.coverage.console.ConsoleReport
import io.ralraro.test.reports.coverage.console.ReportColumn
import io.ralraro.test.reports.renderers.ReportRenderer
import kotlin.math.max

class CoverageSummaryRenderer : ReportRenderer {
    fun renderReport(report: CoverageReport, ralraroConfig: RalraroConfig): String {
        val sections = report.summarizeByWorkflow()
        // Zero or one section falls through to the single-table path, which uses the report's own
        // rows and percentage rather than the section's.
        if (sections.size > 1) {
            val renderedSections = sections.joinToString("\n\n") { renderWorkflow(this, it) }
            return "\n$renderedSections\n\n${buildCombinedSummary(report)}\n"
        }

        val onlySection = sections.firstOrNull()
        val rows = report.coverageRows

        val summary = buildSummary(
            summaryLabel = coverageLabel(coveragePercent = report.coveragePercentage()),
            rows = rows,
        )
        // Notes come from the only section's statistics when there is one, else from the report's.
        // With no notes the output ends in a blank line after the table.
        val pendingNotes = buildPendingNotes(onlySection?.statistics ?: report.statistics)
        return "\n$summary\n${pendingNotes.joinToString("\n")}\n"
    }

    companion object {
        /**
         * Lives in the companion, so it reaches the private builders through the renderer it is
         * passed. A section with no pending notes gets no trailing newline.
         */
        private fun renderWorkflow(
            renderer: CoverageSummaryRenderer,
            section: ArazzoSpecCoverageSection,
        ): String {
            val rows = section.coverageRows
            val title = "RALRARO API COVERAGE SUMMARY - ${section.displayName}"
            val summary = renderer.buildSummary(
                summaryLabel = renderer.coverageLabel(coveragePercent = section.coveragePercent),
                reportTitle = title,
                rows = rows,
            )
            val pendingNotes = renderer.buildPendingNotes(section.statistics).joinToString("\n")
            return summary + if (pendingNotes.isEmpty()) "" else "\n$pendingNotes"
        }
    }

    private fun buildSummary(
        summaryLabel: String,
        reportTitle: String = "RALRARO API COVERAGE SUMMARY",
        rows: List<WorkflowCoverageRow>,
    ): String {
        val columns = buildColumns(rows, reportTitle)
        return ConsoleReport(rows, columns, summaryLabel, reportTitle).generate()
    }

    /**
     * maxOf throws NoSuchElementException on an empty list, so at least one row is required.
     */
    private fun buildColumns(rows: List<WorkflowCoverageRow>, reportTitle: String): List<ReportColumn> {
        val coverageWidth = 8
        val stepWidth = rows.maxOf { it.step.length }
        val workflowWidth = rows.maxOf { it.workflow.length }
        val resultWidth = rows.maxOf { it.result.label.length }
        val titleWidth = reportTitle.length + 4
        val tableWidth = computeTableWidth(workflowWidth, stepWidth, resultWidth)
        // Widen the workflow column so the table is never narrower than its title
        val workflowExtra = max(0, titleWidth - tableWidth)

        // Example: the default 28-character title gives titleWidth 32. Workflow 5, step 4 and
        // result 4 give a table of 8+5+4+4+11 = 32, so nothing is added. Workflow 3 gives 30 and
        // widens the workflow column to 5.
        return listOf(
            ReportColumn("coverage", coverageWidth),
            ReportColumn("workflow", workflowWidth + workflowExtra),
            ReportColumn("step", stepWidth),
            ReportColumn("result", resultWidth),
        )
    }

    /**
     * The leading 8 repeats coverageWidth in buildColumns, so the two must change together.
     */
    private fun computeTableWidth(workflowWidth: Int, stepWidth: Int, resultWidth: Int): Int {
        return 8 + workflowWidth + stepWidth + resultWidth + 9 + 2
    }

    /**
     * Each non-zero count adds one line, in the order missed steps, missed workflows, partially
     * executed workflows. When all three counts are zero the list is empty.
     */
    private fun buildPendingNotes(statistics: ArazzoResultStatistics): List<String> {
        val notes = mutableListOf<String>()

        if (statistics.missedStepsCount > 0) {
            notes += "${formatCount(statistics.missedStepsCount, "step")} found in the specification have not been executed"
        }

        if (statistics.missedWorkflowsCount > 0) {
            notes += "${formatCount(statistics.missedWorkflowsCount, "workflow")} found in the specification have not been executed"
        }

        if (statistics.partiallyMissedWorkflowsCount > 0) {
            notes += "${formatCount(statistics.partiallyMissedWorkflowsCount, "workflow")} found in the specification have been partially executed"
        }

        return notes
    }

    /**
     * Uses the whole report's statistics and percentage, not any single section's, under the
     * heading "Combined summary".
     */
    private fun buildCombinedSummary(report: CoverageReport): String {
        val notes = buildPendingNotes(report.statistics)
        val lines = listOf("Combined summary", coverageLabel(report.coveragePercentage())) + notes
        return lines.joinToString("\n")
    }

    private fun coverageLabel(coveragePercent: Int): String =
        "$coveragePercent% API Coverage"

    /**
     * Adds "s" unless the count is 1, giving "0 steps", "1 step" and "2 steps".
     */
    private fun formatCount(count: Int, noun: String): String =
        "$count $noun${if (count == 1) "" else "s"}"

    /**
     * A report of any other type fails the cast with ClassCastException.
     */
    override fun render(report: Any, ralraroConfig: RalraroConfig): String =
        renderReport(report as CoverageReport, ralraroConfig)
}
