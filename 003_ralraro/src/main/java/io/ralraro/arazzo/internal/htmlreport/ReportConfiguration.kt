/*
 * Pairs the HTML report settings with the run's success criteria.
 */
package io.ralraro.arazzo.internal.htmlreport

import io.ralraro.core.SuccessCriteria

data class ReportConfiguration(val configuration: HtmlReportConfiguration, val successCriteria: SuccessCriteria)
