/*
 * Renders coverage rows as a pipe-delimited text table: a bordered banner, a column header with a
 * dash separator, one line per expanded row, then a bordered footer holding the caller's title.
 * The constructor first checks that every row key is a column name. It then derives column formats
 * through TextReportColumn.computeColumns and flattens multi-valued cells into single-valued rows.
 * formatSummary joins the three sections with the platform line separator and appends one more.
 */
package io.ralraro.grpc.coverage

class SummaryTableFormatter(
    private val columnNames: List<String>,
    private val rows: List<Map<String, List<String>>>,
    private val title: String,
) {
    /**
     * Kotlin runs init blocks and property initializers in declaration order, so an unknown key
     * fails here before any column work is done.
     */
    init {
        validateColumns()
    }

    private val coverageRows = TextReportColumn.computeColumns(rows, columnNames)
    private val formattedRows = toFormattedRows(rows)

    fun formatSummary(): String {
        return listOf(
            formatTableHeader(),
            formatRows(),
            formatFooter()
        ).joinToString(System.lineSeparator()) + System.lineSeparator()
    }

    private fun formatTableHeader(): String {
        // Width inside the leading "| " and trailing " |"
        val lineLength = headerLine().length - 4
        return listOf(
            borderLine(lineLength),
            titleLine(lineLength),
            borderLine(lineLength),
            headerLine(),
            separatorLine()
        ).joinToString(System.lineSeparator())
    }

    private fun titleLine(lineLength: Int): String {
        // Left-justifies the banner text to the header's inner width; a longer text is not cut, so
        // this line would then extend past the borders.
        return "| " + "%-${lineLength}s".format(summaryHeader) + " |"
    }

    private fun borderLine(lineLength: Int): String {
        return "|-${"-".repeat(lineLength)}-|"
    }

    private fun headerLine(): String {
        return coverageRows.joinToString(" | ", "| ", " |") { "${it.format.format(it.name)}" }
    }

    private fun separatorLine(): String {
        return coverageRows.joinToString("-|-", "|-", "-|") { "-".repeat(it.maxSizeOfRowInThisColumn) }
    }

    private fun formatRows(): String {
        val rowStrings = formattedRows.map { row ->
            row.entries.joinToString(" | ", "| ", " |") { (key, value) ->
                val format = with(TextReportColumn) { coverageRows.findFormat(key) }
                format.format(value)
            }
        }
        return rowStrings.joinToString(System.lineSeparator())
    }

    private fun formatFooter(): String {
        // Reuses the header's inner width so the footer borders line up with the table above.
        val lineLength = headerLine().length - 4
        val titleRow = "| " + "%-${lineLength}s".format(title) + " |"
        val footerBottom = borderLine(lineLength)
        return listOf(
            footerBottom,
            titleRow,
            footerBottom
        ).joinToString(System.lineSeparator())
    }

    // Expands each row into one line per list index, using "" where a column has fewer values
    private fun toFormattedRows(rows: List<Map<String, List<String>>>): List<Map<String, String>> {
        return rows.flatMap { row ->
            val maxRows = row.values.fold(row.values.first().size) { acc, s ->
                maxOf(acc, s.size)
            }

            // For {a=[x, y], b=[z]} this yields {a=x, b=z} and {a=y, b=}.
            List(maxRows) { idx ->
                row.mapValues { (_, list) ->
                    list.getOrNull(idx) ?: ""
                }
            }
        }
    }

    companion object {
        private const val summaryHeader = "RALRARO API COVERAGE SUMMARY"
    }

    private fun validateColumns() {
        val allKeys = rows.flatMap { it.keys }
        val validKeys = allKeys.all { it in columnNames }
        if (!validKeys) throw Exception("Rows contain some keys which are not present in columnNames")
    }
}
