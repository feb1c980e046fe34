// Stand-in for the missing shared library: io.ralraro.reporter.ctrf.CtrfReportGenerator (report writer).
package io.ralraro.reporter.ctrf

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ralraro.reporter.ctrf.model.CtrfReport
import io.ralraro.reporter.ctrf.model.CtrfResults
import io.ralraro.reporter.ctrf.model.CtrfSummary
import io.ralraro.reporter.ctrf.model.CtrfSummaryExtra
import io.ralraro.reporter.ctrf.model.CtrfTest
import io.ralraro.reporter.ctrf.model.CtrfTestResultRecord
import io.ralraro.reporter.ctrf.model.CtrfTestState
import io.ralraro.reporter.ctrf.model.CtrfTool
import io.ralraro.reporter.ctrf.model.operation.OpenAPICtrfOperation
import java.io.File

/** Builds CTRF reports from test records and coverage, and writes them as JSON and HTML. */
object CtrfReportGenerator {
    val mapper: ObjectMapper = ObjectMapper().registerKotlinModule().enable(SerializationFeature.INDENT_OUTPUT)

    fun toCtrfTest(record: CtrfTestResultRecord): CtrfTest = CtrfTest(
        id = record.id,
        name = record.testName(),
        status = record.status(),
        duration = record.duration,
        message = record.testMessage(),
        rawStatus = record.rawStatus,
        suite = record.specification,
        type = record.testType,
        tags = record.tags().ifEmpty { null },
        extra = record.extraFields()
    )

    /** A report of [records], with the coverage of [specifications] in its summary. */
    fun generate(
        records: List<CtrfTestResultRecord>,
        specifications: List<CoverageReportSpecification> = emptyList(),
        startTime: Long = 0L,
        endTime: Long = 0L,
        toolName: String,
        coverage: Int? = null,
        absoluteCoverage: Int? = null,
        skippedCount: Int = 0,
        metadata: Map<String, Any?>? = null
    ): CtrfReport {
        val tests = records.distinctBy { it.id }.map(::toCtrfTest)
        val summary = CtrfSummary(
            tests = tests.size + skippedCount,
            passed = tests.count { it.status == CtrfTestState.PASSED },
            failed = tests.count { it.status == CtrfTestState.FAILED },
            pending = tests.count { it.status == CtrfTestState.PENDING },
            skipped = tests.count { it.status == CtrfTestState.SKIPPED } + skippedCount,
            other = tests.count { it.status == CtrfTestState.OTHER },
            start = startTime,
            stop = endTime,
            extra = CtrfSummaryExtra(
                coverage = coverage,
                absoluteCoverage = absoluteCoverage,
                executionDetails = specifications.map { it.toExecutionDetail() }.ifEmpty { null },
                metadata = metadata
            )
        )
        return CtrfReport(results = CtrfResults(tool = CtrfTool(toolName.trim()), summary = summary, tests = tests), generatedBy = toolName.trim())
    }

    /** Writes [report] as JSON to [reportFile] and an HTML view beside it; returns the JSON file. */
    fun save(report: CtrfReport, reportFile: File): File {
        reportFile.absoluteFile.parentFile?.mkdirs()
        mapper.writeValue(reportFile, report)
        File(reportFile.absoluteFile.parentFile, reportFile.nameWithoutExtension + ".html").writeText(html(report))
        return reportFile
    }

    private fun escape(text: String?): String =
        text.orEmpty().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /** A plain HTML page listing the summary, the operations and the tests of [report]. */
    fun html(report: CtrfReport): String {
        val summary = report.results.summary
        val operations = summary.extra?.executionDetails.orEmpty().flatMap { detail ->
            detail.operations.map { detail.specification to it }
        }
        return buildString {
            append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>").append(escape(report.generatedBy)).append("</title></head><body>")
            append("<h1>").append(escape(report.results.tool.name)).append("</h1>")
            append("<p>Tests: ${summary.tests}, passed: ${summary.passed}, failed: ${summary.failed}, skipped: ${summary.skipped}, other: ${summary.other}")
            summary.extra?.coverage?.let { append(", coverage: $it%") }
            append("</p>")
            if (operations.isNotEmpty()) {
                append("<h2>Operations</h2><table border=\"1\"><tr><th>Specification</th><th>Operation</th><th>Status</th><th>Tests</th></tr>")
                operations.forEach { (spec, operation) ->
                    append("<tr><td>").append(escape(spec)).append("</td><td>").append(escape((operation as? OpenAPICtrfOperation)?.let { "${it.method} ${it.path} -> ${it.responseCode}" } ?: operation.toString())).append("</td><td>")
                        .append(escape(operation.coverageStatus?.value)).append("</td><td>").append(operation.testIds.size).append("</td></tr>")
                }
                append("</table>")
            }
            append("<h2>Tests</h2><table border=\"1\"><tr><th>Name</th><th>Status</th><th>Duration (ms)</th><th>Message</th></tr>")
            report.results.tests.forEach { test ->
                append("<tr><td>").append(escape(test.name)).append("</td><td>").append(test.status.value).append("</td><td>").append(test.duration)
                    .append("</td><td><pre>").append(escape(test.message)).append("</pre></td></tr>")
            }
            append("</table></body></html>")
        }
    }
}
