/*
 * Runs scenarios as JUnit dynamic tests, keeps a record of each outcome and its timing, and
 * afterwards writes the reports built from those records. Each test adds a TestRecord to the
 * shared testResults list under a lock on that list and then asserts success. generateReports has
 * to run after the tests and holds the same lock. It writes the JUnit XML first, because the HTML
 * report is built from that file's path, then writes CTRF output only when configured, then the
 * coverage and test-data reports and a console summary.
 */
package io.ralraro.async.core.report2

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.consoleLog
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.internal.scenario.Scenario2
import io.ralraro.async.core.config.ralraroConfig
import io.ralraro.async.core.constants.newLine
import io.ralraro.async.core.report.CoverageReport
import io.ralraro.async.core.report.ExecutionTiming
import io.ralraro.async.core.report.HtmlTestReport
import io.ralraro.async.core.report.JUnitXmlReport
import io.ralraro.async.core.report.TestDataReport
import io.ralraro.async.core.report.TestRecord
import io.ralraro.async.ralraro.async.core.VersionInfo
import io.ralraro.core.ReportFormatterType
import io.ralraro.core.RalraroConfig
import io.ralraro.core.getConfigFilePath
import io.ralraro.core.log.getLogger
import io.ralraro.core.report.ctrfSpecConfigsFrom
import io.ralraro.reporter.ctrf.CtrfReportGenerator
import org.assertj.core.api.Assertions
import org.junit.jupiter.api.DynamicTest
import java.io.File
import java.util.stream.Stream
import kotlin.streams.asStream

class TestReportGenerator {
    private val testResults: MutableList<TestRecord> = mutableListOf()
    private val executionMode: ExecutionMode = ExecutionMode.TEST
    /**
     * Read once when the generator is created; the report section check and the CTRF, coverage and
     * test-data reports all use this value.
     */
    private val ralraroConfig: RalraroConfig = ralraroConfig()

    fun toDynamicTests(scenarios: Sequence<Scenario2>, setup: () -> Unit = {}): Stream<DynamicTest> {
        // The sequence is mapped lazily, so no scenario runs here; each runs only when JUnit
        // executes its DynamicTest.
        return scenarios.mapIndexed { index, scenario ->
            DynamicTest.dynamicTest(scenario.name) {
                try {
                    // setup runs before every scenario inside the outer try, so a setup failure is
                    // logged with the scenario name and fails that test; the start time is taken
                    // afterwards, so setup time is not counted.
                    setup()
                    val startTime = System.currentTimeMillis()
                    getLogger().newLine()
                    consoleLogWithTag("Starting test >> ${scenario.name}\n", mode = executionMode)
                    val outcome = try {
                        scenario.run()
                    } catch (e: Throwable) {
                        consoleLogWithTag("Failed to run the test '${scenario.name}': ${e.message}")
                        throw e
                    }

                    if (!outcome.isSuccess()) {
                        consoleLogWithTag("Test failed with following errors:${newLine}${outcome.failureMessage()}", mode = executionMode)
                    }

                    consoleLogWithTag("Result: ${if (outcome.isSuccess()) "PASSED" else "FAILED"}", mode = executionMode)

                    consoleLogWithTag("<< Test finished\n", mode = executionMode)
                    // Test threads add records under the same lock that generateReports holds, and
                    // the record is added before the assertion so that failed scenarios are still
                    // reported.
                    synchronized(testResults) {
                        testResults.add(TestRecord.TestRecordFactory.create(scenario, outcome, ExecutionTiming(startTime, System.currentTimeMillis())))
                    }
                    // Turns an unsuccessful outcome into a test failure that carries the outcome's
                    // failure message.
                    Assertions.assertThat(outcome.isSuccess()).withFailMessage(outcome.failureMessage()).isTrue
                } catch (e: Throwable) {
                    consoleLogWithTag("Failed to run the test '${scenario.name}': ${e.message}")
                    throw e
                }
            }
        }.asStream()
    }

    fun generateReports(version: String = VersionInfo.describe(), suiteName: String, startTime: Long) {
        // Holding the lock for the whole generation keeps the record list from changing between
        // the reports.
        synchronized(testResults) {
            val junitXmlReportPath = writeJunitXmlReport()

            consoleLogWithTag("Generating HTML Report...", mode = executionMode)
            // Built from the XML file just written, so it must follow writeJunitXmlReport.
            HtmlTestReport(junitXmlReportPath, "build/reports/ralraro", version).generate("index")

            val report = ralraroConfig.report
            // CTRF output is written only when the config has a report section with a CTRF
            // formatter, and a null report section skips it; the end time is taken at this call.
            if (report?.getFormatterWithType(ReportFormatterType.CTRF) != null) {
                writeCtrfReport(testResults, suiteName, startTime, System.currentTimeMillis())
            }

            CoverageReport(
                testResults,
                suiteName = suiteName,
                reportPath = "build/reports/ralraro/$suiteName/coverage-report.json",
                ralraroConfig = ralraroConfig
            ).generate()
            TestDataReport(testResults, ralraroConfig, "build/reports/ralraro/$suiteName/test-data-report.json").generate()
            printTestSummary()
        }
    }

    private fun writeCtrfReport(results: List<TestRecord>, suiteName: String, startTime: Long, endTime: Long) {
        // Each TestRecord is wrapped as an AsyncCtrfTestResultRecord, and the custom mapper below
        // keeps only records of that type when it computes coverage status.
        val records = results.map { testRecord -> AsyncCtrfTestResultRecord.from(testRecord) }
        val specConfigs = ctrfSpecConfigsFrom(ralraroConfig, records, suiteName, "ASYNCAPI")

        val resultFilePath = "build/reports/ralraro/$suiteName/test/ctrf/ctrf-report.json"
        val metaData = mapOf("ralraroConfigPath" to getConfigFilePath())

        CtrfReportGenerator.convertAndSave(
            records = records,
            specConfigs = specConfigs,
            reportPath = resultFilePath,
            startTime = startTime,
            endTime = endTime,
            metadata = metaData,
            customMapper = { records ->
                AsyncCtrfTestResultRecord.coverageStatusOf(records.filterIsInstance<AsyncCtrfTestResultRecord>())
            },
        )
    }

    private fun writeJunitXmlReport(): String {
        val junitXmlReportFileName = "TEST-junit-jupiter.xml"
        val junitXmlReportPath = "build/reports/ralraro/$junitXmlReportFileName"

        consoleLogWithTag("Generating JUnitXml report...", mode = executionMode)
        val xmlReport = JUnitXmlReport(testResults)
        val xmlContent = xmlReport.generate()

        consoleLogWithTag("Saving JUnitXml report at $junitXmlReportPath...", mode = executionMode)
        val xmlFile = File(junitXmlReportPath)
        // Creates build/reports/ralraro when it does not exist yet. writeText then overwrites
        // any earlier report.
        xmlFile.parentFile.mkdirs()
        xmlFile.writeText(xmlContent)
        // This path is what generateReports passes to HtmlTestReport.
        return junitXmlReportPath
    }

    private fun printTestSummary() {
        val totalTests = testResults.size
        val passedTests = testResults.count { it.outcome().isSuccess() }
        // Every record that is not a success counts as failed, so 10 records with 7 successes
        // print Passed: 7 and Failed: 3.
        val failedTests = totalTests - passedTests

        consoleLogWithTag("Test Summary: ", mode = executionMode)
        consoleLog("Total Tests: $totalTests")
        consoleLog("Passed: $passedTests")
        consoleLog("Failed: $failedTests")
    }
}
