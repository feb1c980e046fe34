/*
 * Renders one workflow step as a pipe-delimited console table row, choosing each cell by column
 * name and formatting it with that column's format.
 */
package io.ralraro.arazzo.internal.report

import io.ralraro.arazzo.internal.flow.ResultStatus
import io.ralraro.test.reports.coverage.console.CoverageRow
import io.ralraro.test.reports.coverage.console.ReportColumn

internal class WorkflowCoverageRow(
    val workflow: String,
    val step: String,
    val coveragePercent: Int = 0,
    val result: ResultStatus,
    val coverageKnown: Boolean = true,
    val scenarioCount: Int,
) : CoverageRow {
    override fun toRowString(tableColumns: List<ReportColumn>): String =
        tableColumns.joinToString(separator = " | ", prefix = "| ", postfix = " |") { column ->
            cellValue(column)
        }

    /**
     * Only the names workflow, step, coverage and result are handled; any other column name
     * throws, so every table column must use one of these four.
     */
    private fun cellValue(column: ReportColumn): CharSequence {
        val rawValue = when (column.name) {
            "workflow" -> workflow
            "step" -> step
            "coverage" -> if (coverageKnown) "$coveragePercent%" else ""
            "result" -> result.label
            else -> throw Exception("Unknown column name: ${column.name}")
        }
        return column.columnFormat.format(rawValue)
    }
}
