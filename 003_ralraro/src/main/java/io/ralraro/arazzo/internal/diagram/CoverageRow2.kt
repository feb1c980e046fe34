/*
 * Renders one step of a workflow as a table row for the console coverage report, pairing workflow,
 * step, coverage percentage and result status with the columns the caller supplies.
 */
package io.ralraro.arazzo.internal.diagram

import io.ralraro.arazzo.internal.runner.TestResultStatus
import io.ralraro.test.reports.coverage.console.CoverageRow
import io.ralraro.test.reports.coverage.console.ReportColumn

class CoverageRow2(
    val workflow: String,
    val step: String,
    val percentage: Int = 0,
    val result: TestResultStatus,
    val showCoverage: Boolean = true,
    val stepCount: Int
) : CoverageRow {
    /**
     * Each column picks its cell by name, so an unrecognised column name throws rather than
     * leaving a blank cell. Cells are joined with " | " between pipe borders.
     */
    override fun toRowString(tableColumns: List<ReportColumn>): String {
        return tableColumns.joinToString(
            separator = " | ",
            prefix = "| ",
            postfix = " |",
        ) { column ->
            val columnValue = when (column.name) {
                "result" -> {
                    result.label
                }

                "coverage" -> {
                    if (showCoverage) "${percentage}%"
                    else ""
                }

                "step" -> step

                "workflow" -> workflow

                else -> throw Exception("Unknown column name: ${column.name}")
            }

            String.format(column.columnFormat, columnValue)
        }
    }
}
