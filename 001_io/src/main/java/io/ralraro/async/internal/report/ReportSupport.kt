package io.ralraro.async.internal.report

import io.ralraro.async.internal.insights.report.ReportSetup
import io.ralraro.reporter.commands.InsightsReportOptions

/** Prepares the report of a test run started by the top-level test command. */
internal object ReportSupport {
    fun prepare(options: InsightsReportOptions) {
        ReportSetup.configure(options)
    }
}
