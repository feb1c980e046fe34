/*
 * Bundles what the Arazzo HTML report generator reads: report settings, collected test results,
 * version string and core configuration.
 */
package io.ralraro.arazzo.internal.htmlreport

import io.ralraro.arazzo.internal.diagram.ArazzoReportInput
import io.ralraro.core.RalraroConfig

data class ArazzoHtmlReportInput(
    val htmlReportConfiguration: ReportConfiguration2,
    val reportInput: ArazzoReportInput,
    val ralraroVersion: String,
    val ralraroConfig: RalraroConfig,
)
