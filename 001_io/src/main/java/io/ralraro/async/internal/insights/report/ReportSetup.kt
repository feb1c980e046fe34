package io.ralraro.async.internal.insights.report

import io.ralraro.async.internal.report.TestRunState
import io.ralraro.reporter.commands.InsightsReportOptions

/** Hands the report options of a test run to the report written at its end. */
internal object ReportSetup {
    fun configure(options: InsightsReportOptions) {
        TestRunState.pathCount = options
    }
}
