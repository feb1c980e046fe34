// Stand-in for the missing shared library: io.ralraro.test.reports.coverage.console ConsoleReport, ReportColumn,
// CoverageRow (written from their callers).
package io.ralraro.test.reports.coverage.console

/** A column of a console table: its name (the header) and width in characters. */
data class ReportColumn(val name: String, val width: Int) {
    val columnFormat: String get() = "%-${width}s"
}

/** A row of a console table, written cell by cell in the columns' formats. */
interface CoverageRow {
    fun toRowString(tableColumns: List<ReportColumn>): String
}

/** A console table: title, column headers, rows and a closing summary line, framed by rules. */
class ConsoleReport(
    private val rows: List<CoverageRow>,
    private val columns: List<ReportColumn>,
    private val totalsLine: String,
    private val title: String = "API COVERAGE SUMMARY",
) {
    fun generate(): String {
        val header = columns.joinToString(" | ", "| ", " |") { String.format(it.columnFormat, it.name) }
        val tableWidth = header.length
        val rule = "|" + "-".repeat(tableWidth - 2) + "|"
        fun boxed(text: String) = "| " + text.padEnd(tableWidth - 4) + " |"
        return listOf(rule, boxed(title), rule, header, rule)
            .plus(rows.map { it.toRowString(columns) })
            .plus(listOf(rule, boxed(totalsLine), rule))
            .joinToString(System.lineSeparator())
    }
}
