// Stand-in for the missing shared library: io.ralraro.core.report (calculateCoverage,
// calculateAbsoluteCoverage, toCoverageReportSpecifications, ReportGenerator) (written from its callers).
package io.ralraro.core.report

import io.ralraro.core.log.logger
import io.ralraro.reporter.RawReportType
import io.ralraro.reporter.ReportConfig
import io.ralraro.reporter.ReportTracker
import io.ralraro.reporter.commands.InsightsReportOptions
import io.ralraro.reporter.ctrf.CoverageReportSpecification
import io.ralraro.reporter.ctrf.CtrfReportGenerator
import io.ralraro.reporter.ctrf.model.CoverageReportOperation
import io.ralraro.reporter.ctrf.model.CtrfTestResultRecord
import io.ralraro.reporter.internal.dto.coverage.CoverageStatus
import io.ralraro.reporter.internal.dto.coverage.OmittedStatus
import java.io.File
import kotlin.math.roundToInt

private fun percentage(part: Int, whole: Int): Int = if (whole == 0) 0 else (part * 100.0 / whole).roundToInt()

/**
 * Percentage of the operations that count (included, not omitted, declared in the specification)
 * that were exercised.
 */
fun calculateCoverage(operations: List<CoverageReportOperation<*, *>>): Int {
    val counted = operations.filter {
        it.isIncluded && it.omittedStatus == OmittedStatus.NONE && it.coverageStatus != CoverageStatus.MISSING_IN_SPEC
    }
    return percentage(counted.count { it.coverageStatus.isCovered }, counted.size)
}

/** Percentage of all operations, whatever their inclusion, that were exercised. */
fun calculateAbsoluteCoverage(operations: List<CoverageReportOperation<*, *>>): Int =
    percentage(operations.count { it.coverageStatus.isCovered }, operations.size)

/** The operations grouped by the specification they belong to. */
fun toCoverageReportSpecifications(operations: List<CoverageReportOperation<*, *>>): List<CoverageReportSpecification> =
    CoverageReportSpecification.from(operations)

@JvmName("calculateCoverageOfOperations")
fun List<CoverageReportOperation<*, *>>.calculateCoverage(): Int = calculateCoverage(this)

@JvmName("calculateAbsoluteCoverageOfOperations")
fun List<CoverageReportOperation<*, *>>.calculateAbsoluteCoverage(): Int = calculateAbsoluteCoverage(this)

@JvmName("toCoverageReportSpecificationsOfOperations")
fun List<CoverageReportOperation<*, *>>.toCoverageReportSpecifications(): List<CoverageReportSpecification> =
    toCoverageReportSpecifications(this)

/** Writes a run's CTRF report (JSON, with an HTML view beside it) and hands it to insights reporting. */
object ReportGenerator {
    private const val DEFAULT_REPORT_FILE_NAME = "ctrf-report.json"

    fun generateReport(
        coverageReportSpecifications: List<CoverageReportSpecification>,
        startAt: Long,
        endAt: Long,
        coverage: Int,
        absoluteCoverage: Int,
        reportFile: File,
        generatedByTool: String,
        type: RawReportType,
        options: InsightsReportOptions,
    ): File {
        val records = coverageReportSpecifications.flatMap { it.testResultRecords }
        val report = CtrfReportGenerator.generate(
            records = records,
            specifications = coverageReportSpecifications,
            startTime = startAt,
            endTime = endAt,
            toolName = generatedByTool,
            coverage = coverage,
            absoluteCoverage = absoluteCoverage,
        )
        return saveAndSend(report, reportFile, type, options)
    }

    /** As above, writing ctrf/[reportFileName] and html/index.html in [outputDirectory]. */
    fun generateReport(
        specifications: List<CoverageReportSpecification>,
        startTime: Long,
        endTime: Long,
        coverage: Int,
        absoluteCoverage: Int,
        outputDirectory: File,
        version: String,
        rawReportType: RawReportType,
        options: InsightsReportOptions,
        reportFileName: String = DEFAULT_REPORT_FILE_NAME,
    ): File = saveAndSend(
        CtrfReportGenerator.generate(
            records = specifications.flatMap { it.testResultRecords }, specifications = specifications, startTime = startTime, endTime = endTime,
            toolName = version, coverage = coverage, absoluteCoverage = absoluteCoverage,
        ),
        outputDirectory, rawReportType, options, reportFileName,
    )

    /** A report of test records alone, with [totalCount] tests of which [skippedCount] were skipped. */
    @JvmName("generateReportFromRecords")
    fun generateReport(
        testResults: List<CtrfTestResultRecord>,
        startTime: Long,
        endTime: Long,
        totalCount: Int,
        skippedCount: Int,
        reportFile: File,
        tool: String,
        reportType: RawReportType,
        insightsReportOptions: InsightsReportOptions,
    ): File {
        val generated = CtrfReportGenerator.generate(
            records = testResults,
            startTime = startTime,
            endTime = endTime,
            toolName = tool,
            skippedCount = skippedCount,
        )
        val report = generated.copy(results = generated.results.copy(summary = generated.results.summary.copy(tests = totalCount)))
        return saveAndSend(report, reportFile, reportType, insightsReportOptions)
    }

    /** [reportDir] is the report folder of a run (e.g. build/reports/ralraro/grpc/test): JSON in ctrf/, the HTML view in html/index.html. */
    private fun saveAndSend(report: io.ralraro.reporter.ctrf.model.CtrfReport, reportDir: File, type: RawReportType, options: InsightsReportOptions, reportFileName: String = DEFAULT_REPORT_FILE_NAME): File {
        val saved = File(reportDir, "ctrf/$reportFileName").also { it.absoluteFile.parentFile.mkdirs() }
        CtrfReportGenerator.mapper.writeValue(saved, report)
        File(reportDir, "html").mkdirs()
        File(reportDir, "html/index.html").writeText(CtrfReportGenerator.html(report))
        logger.log("Report written to ${saved.canonicalPath}")
        ReportTracker.instance.send(report, type, options, ReportConfig())
        return saved
    }
}
