/*
 * Bundles the report configuration, Arazzo report data, version string and config needed to render
 * the HTML report.
 */
package io.ralraro.arazzo.internal.report2

import io.ralraro.arazzo.internal.report.ArazzoReportInput
import io.ralraro.core.RalraroConfig

data class ArazzoHtmlReportInput(
    val htmlReportConfiguration: ReportConfiguration2,
    val reportInput: ArazzoReportInput,
    val ralraroVersion: String,
    val ralraroConfig: RalraroConfig,
)
