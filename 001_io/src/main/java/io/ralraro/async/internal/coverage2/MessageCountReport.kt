/*
 * Prints a per-topic message count table to standard output, with rows sorted by actual count from
 * highest to lowest. printReport drives the whole flow: a banner, an early exit when nothing was
 * tracked, sorting, then buildLayout to size the columns, and finally the header and data rows.
 * The column widths come from the longest topic, count or label, so every cell lines up. An
 * Expected column is added only when some expected count is nonzero, and the row and header
 * printers read it by position as the third column.
 */
package io.ralraro.async.internal.coverage2

import io.ralraro.async.ExecutionMode
import kotlin.math.max

class MessageCountReport(
    private val actualCounts: Map<String, Int>,
    private val expectedCounts: Map<String, Int>,
    private val executionMode: ExecutionMode
) {
    fun printReport() {
        printHeader()

        // This early return is required because buildLayout calls maxOf on the sorted list, and
        // maxOf throws on an empty list.
        if (actualCounts.isEmpty()) {
            println("No messages were tracked during this period.")
            println()
            return
        }

        val sortedCounts = sortedActualCounts()
        val layout = buildLayout(sortedCounts)

        printLayoutHeader(layout)
        printRows(sortedCounts, layout.columns)

        println()
    }

    private data class Column(val header: String, val width: Int)
    private data class ReportLayout(val columns: List<Column>, val showExpectedColumn: Boolean)

    private fun sortedActualCounts(): List<Pair<String, Int>> {
        return actualCounts.toList().sortedWith(ByCountDescending())
    }

    private class ByCountDescending : Comparator<Pair<String, Int>> {
        override fun compare(a: Pair<String, Int>, b: Pair<String, Int>): Int {
            // The arguments are swapped so larger counts come first. sortedWith is stable, so
            // topics with equal counts keep the order of the map.
            return compareValues(b.second, a.second)
        }
    }

    private fun printHeader() {
        println()
        println("=".repeat(50))
        println("${executionMode.tag()} Message Count Report")
        println("=".repeat(50))
        println()
    }

    private fun buildLayout(sortedCounts: List<Pair<String, Int>>): ReportLayout {
        val topicColumn = Column(
            header = "Topic",
            width = max(sortedCounts.maxOf { (topic, _) -> topic.length }, "Topic".length)
        )

        // The width is never smaller than the 23-character label, so the label fits even without
        // the Expected column. For example, a largest count of 12345 still gives a width of 23.
        val actualColumn = Column(
            header = "Actual",
            width = max(
                sortedCounts.maxOf { (_, count) -> count.toString().length },
                max(MESSAGES_RECEIVED_LABEL.length, "Actual".length)
            )
        )

        // An expected map that is empty or holds only zeros hides the column. Its width is then
        // computed from all expected values, including those for topics that have no actual count.
        val showExpectedColumn = expectedCounts.values.any { it != 0 }
        if (!showExpectedColumn) {
            return ReportLayout(
                columns = listOf(topicColumn, actualColumn),
                showExpectedColumn = false
            )
        }

        val expectedColumn = Column(
            header = "Expected",
            width = max(
                expectedCounts.values.maxOfOrNull { it.toString().length } ?: 1,
                max("Expected".length, "-".length)
            )
        )
        return ReportLayout(
            columns = listOf(topicColumn, actualColumn, expectedColumn),
            showExpectedColumn = true
        )
    }

    private fun printLayoutHeader(layout: ReportLayout) {
        val columns = layout.columns
        val separator = separatorLine(columns)

        println(separator)
        if (layout.showExpectedColumn) {
            // The label spans the actual and expected columns plus the " | " between them
            val actualHeaderWidth = columns[1].width + columns[2].width + 3
            // The first header row puts the label across both numeric columns. The second header
            // row then names each column, with the topic cell left blank.
            println("| ${columns[0].header.padEnd(columns[0].width)} | ${MESSAGES_RECEIVED_LABEL.padEnd(actualHeaderWidth)} |")
            println(separator)
            println(
                "| ${"".padEnd(columns[0].width)} | ${columns[1].header.padEnd(columns[1].width)} | ${columns[2].header.padEnd(columns[2].width)} |"
            )
        } else {
            println("| ${columns[0].header.padEnd(columns[0].width)} | ${MESSAGES_RECEIVED_LABEL.padEnd(columns[1].width)} |")
        }
        println(separator)
    }

    private fun printRows(sortedCounts: List<Pair<String, Int>>, columns: List<Column>) {
        sortedCounts.forEach { (topic, count) ->
            val values = listOfNotNull(
                topic.padEnd(columns[0].width),
                count.toString().padEnd(columns[1].width),
                columns.getOrNull(2)?.let { column ->
                    val expected = expectedCounts[topic]?.toString() ?: "-"
                    expected.padEnd(column.width)
                }
            )
            println("| ${values.joinToString(" | ")} |")
        }
        println(separatorLine(columns))
    }

    private fun separatorLine(columns: List<Column>): String {
        // Each segment is the width plus 2 to cover the space on each side of a cell. For example,
        // a width of 5 gives seven dashes between the plus signs.
        return columns.joinToString(prefix = "+", separator = "+", postfix = "+") { column ->
            "-".repeat(column.width + 2)
        }
    }

    companion object {
        private const val MESSAGES_RECEIVED_LABEL = "No of messages received"
    }
}
