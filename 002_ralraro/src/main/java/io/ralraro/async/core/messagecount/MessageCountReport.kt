/*
 * Turns per-topic message counts into two reports: a JSON file and a console table. Both outputs
 * are driven by actualCounts, so a topic found only in expectedCounts gets no entry, while a topic
 * with no expected count shows "-". Entries are ordered by actual count, highest first, through
 * the two comparators. Ties keep the map's iteration order because sortedWith is stable. The
 * companion builds the default file path from the execution mode, and both public methods log a
 * failure through consoleLogWithTag before rethrowing it.
 */
package io.ralraro.async.core.messagecount

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.asString
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.report.MessageCountJsonReportMetadata
import io.ralraro.async.core.messagecount.ReportConstants.reportDirectory
import java.io.File
import kotlin.comparisons.compareValues

class MessageCountReport(
    private val actualCounts: Map<String, Int>,
    private val expectedCounts: Map<String, Int>,
    private val executionMode: ExecutionMode,
    private val reportPath: String = buildReportPath(executionMode)
) {

    /**
     * Orders report entries by actual count, descending, by parsing the stored count string back
     * with toInt; a count that does not parse throws here.
     */
    private class ActualCountComparator : Comparator<MessageCountJsonReportMetadata> {
        override fun compare(
            a: MessageCountJsonReportMetadata,
            b: MessageCountJsonReportMetadata
        ): Int {
            return compareValues(b.actualMessageCount.toInt(), a.actualMessageCount.toInt())
        }
    }

    /**
     * Same descending order as above, applied to the (topic, count) pairs behind the console
     * table.
     */
    private class CountPairComparator : Comparator<Pair<String, Int>> {
        override fun compare(a: Pair<String, Int>, b: Pair<String, Int>): Int {
            return compareValues(b.second, a.second)
        }
    }

    internal companion object ReportPathResolver {
        private const val receivedHeader = "No of messages received"

        /**
         * Example: TEST with the default arrow gives
         * build/reports/ralraro/async/test-message-count-report.json.
         */
        internal fun buildReportPath(mode: ExecutionMode, arrow: String = "async"): String {
            val fileName = "message-count-report.json"
            // Because this when is used as an expression, it must stay exhaustive, so a new
            // ExecutionMode will not compile until it gets an infix here.
            val infixType = when (mode) {
                ExecutionMode.TEST -> "test-"
                ExecutionMode.MOCK -> "mock-"
                ExecutionMode.NONE -> ""
            }
            val report = "$reportDirectory/$arrow/$infixType$fileName"
            return report
        }
    }

    internal fun generateJsonReport(): String {
        try {
            consoleLogWithTag("Generating the message count json report..", executionMode)
            val data = actualCounts.map { (topic, actual) ->
                @Suppress("UNCHECKED_CAST")
                val expected = (expectedCounts as Map<String, Any>).getOrDefault(topic, "-")
                MessageCountJsonReportMetadata(
                    topicName = topic,
                    actualMessageCount = actual.asString(),
                    expectedMessageCount = expected.asString()
                )
            }.sortedWith(ActualCountComparator()).asString()

            val file: File = File(reportPath)
            // Creates any missing directories first; a bare file name has no parent and is written
            // in the working directory.
            file.parentFile?.mkdirs()
            // use closes the writer even when write throws, and an existing report at this path is
            // overwritten.
            file.writer(Charsets.UTF_8).use { it.write(data) }
            // Backslashes become forward slashes, so the logged path uses forward slashes on
            // Windows too.
            val reportUrl = file.canonicalPath.replace("\\", "/")
            consoleLogWithTag("The message count report is generated at $reportUrl.", executionMode)
            return data
        } catch (e: Throwable) {
            consoleLogWithTag("Error generating the message count report: ${e.message}", executionMode)
            throw e
        }
    }

    internal fun printReport() {
        try {
            printHeader()

            // Returning here also protects the maxOf calls below, which throw on an empty list.
            if (actualCounts.isEmpty()) {
                println("No messages were tracked during this period.")
                println()
                return
            }

            val sorted = sortedCounts()
            val topicWidth = maxOf(sorted.maxOf { (topic, _) -> topic.length }, 5)
            val actualWidth = maxOf(sorted.maxOf { (_, count) -> count.toString().length }, 6)
            // Measured over all expected values, including topics that have no actual count and so
            // get no row.
            val expectedWidth = expectedCounts.values.maxOfOrNull { it.toString().length } ?: 1
            // The Expected column is at least 26 wide. Example: actual width 6 and expected width
            // 3 give 6 + 8 + 3 = 17, so 26 is used; widths 20 and 10 give 33.
            val countColumnWidth = maxOf(actualWidth + maxOf(expectedWidth, 8, 1) + 3, 26)

            printTableHeader(topicWidth, actualWidth, countColumnWidth)
            printTableRows(sorted, topicWidth, actualWidth, countColumnWidth)
        } catch (e: Throwable) {
            consoleLogWithTag("Error generating the message count report: ${e.message}", executionMode)
            throw e
        }
    }

    private fun sortedCounts(): List<Pair<String, Int>> {
        return actualCounts.toList().sortedWith(CountPairComparator())
    }

    private fun printHeader() {
        println()
        println("=".repeat(50))
        println("${executionMode.tag()} Message Count Report")
        println("=".repeat(50))
        println()
    }

    private fun printTableHeader(
        topicWidth: Int,
        actualWidth: Int,
        countColumnWidth: Int
    ) {
        val headerBorder = "+${"-".repeat(topicWidth + 2)}+${"-".repeat(actualWidth + 2)}+${"-".repeat(countColumnWidth + 2)}+"
        println(headerBorder)
        println("| ${"Topic".padEnd(topicWidth)} | ${receivedHeader.padEnd(35)} |")
        println(headerBorder)
        println("| ${"".padEnd(topicWidth)} | ${"Actual".padEnd(actualWidth)} | ${"Expected".padEnd(countColumnWidth)} |")
        println(headerBorder)
    }

    private fun printTableRows(
        sortedCounts: List<Pair<String, Int>>,
        topicWidth: Int,
        actualWidth: Int,
        countColumnWidth: Int
    ) {
        val headerBorder =
            "+${"-".repeat(topicWidth + 2)}+${"-".repeat(actualWidth + 2)}+${"-".repeat(countColumnWidth + 2)}+"
        sortedCounts.forEach { (topic, actual) ->
            val expected = expectedCounts[topic]?.toString() ?: "-"
            println(
                "| ${topic.padEnd(topicWidth)} | ${actual.toString().padEnd(actualWidth)} | ${
                    expected.padEnd(
                        countColumnWidth
                    )
                } |"
            )
        }
        println(headerBorder)
    }

}
