/*
 * One workflow-step row of the console coverage table, rendered by walking the requested columns
 * in order.
 */
package io.ralraro.arazzo.internal.report

import io.ralraro.arazzo.internal.execution.ResultStatus
import io.ralraro.test.reports.coverage.console.CoverageRow
import io.ralraro.test.reports.coverage.console.ReportColumn

class WorkflowCoverageRow(
    val specFile: String,
    val label: String? = null,
    val workflow: String,
    val step: String,
    val coveragePercent: Int = 0,
    val result: ResultStatus,
    val coverageShown: Boolean = true,
    val count: Int,
): CoverageRow {
    override fun toRowString(tableColumns: List<ReportColumn>): String {
        // Cells are joined with " | " and wrapped in "| " and " |". For example, %s formats with
        // workflow "login" and step "s1" give "| login | s1 |". When coverageShown is false the
        // coverage cell is empty, and unknown column names throw.
        return tableColumns.joinToString(" | ", "| ", " |") { column ->
            val text = when(column.name) {
                "workflow" ->  workflow
                "step" -> step
                "coverage" ->  if (coverageShown) "$coveragePercent%" else ""
                "result" -> result.label
                else -> throw Exception("Unknown column name: ${column.name}")
            }

            // Each cell is shaped by its column's own format string.
            String.format(column.columnFormat, text)
        }
    }
}
