/*
 * Bundles the HTML report settings and the success criteria into one immutable value.
 */
package io.ralraro.arazzo.internal.report2

import io.ralraro.core.SuccessCriteria

data class ReportConfiguration(val configuration: HtmlReportConfiguration, val successCriteria: SuccessCriteria)
