/*
 * Pairs a report formatter with success criteria, carrying both together as one value.
 */
package io.ralraro.arazzo.internal.report2

import io.ralraro.core.ReportFormatter
import io.ralraro.core.SuccessCriteria

data class ReportConfiguration(
    val configuration: ReportFormatter,
    val successCriteria: SuccessCriteria,
)
