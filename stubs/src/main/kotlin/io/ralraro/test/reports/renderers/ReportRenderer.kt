// Stand-in for the missing shared library: io.ralraro.test.reports.renderers.ReportRenderer (written from its callers).
package io.ralraro.test.reports.renderers

import io.ralraro.core.RalraroConfig

/** Turns a report into text (console table, HTML...). */
interface ReportRenderer {
    fun render(report: Any, ralraroConfig: RalraroConfig): String
}
