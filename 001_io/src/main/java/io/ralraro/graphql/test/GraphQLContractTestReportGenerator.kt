/*
 * Writes the test CTRF report for a finished GraphQL run: it creates the report directory if
 * needed and passes the runner's coverage report and insights options to generateTestCtrfReport.
 */
package io.ralraro.graphql.test

import io.ralraro.graphql.files.dirs.GraphQLReportDirs
import io.ralraro.graphql.report.GraphQLContractTestRunner

object GraphQLContractTestReportGenerator {
    fun generateReport(testInstance: GraphQLContractTestRunner) {
        val ctrfReportPath = GraphQLReportDirs.ensureDir(GraphQLReportDirs.reportDir()).resolve("test")
        val coverageReport = testInstance.reporter.coverageReport()
        generateTestCtrfReport(ctrfReportPath, coverageReport, testInstance.settings.insightsReportOptions)
    }
}
