// Stand-in for the missing shared library: io.ralraro.core.config.v3.ralraro.Governance, Report, ReportFormat
// (written from their callers).
package io.ralraro.core.config.v3.ralraro

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonValue

enum class ReportFormat(@get:JsonValue val value: String) {
    HTML("html"),
    CTRF("ctrf"),
    TEXT("text")
}

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
data class Report(val formats: List<ReportFormat>? = null, val outputDirectory: String? = null)

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
data class Governance(val report: Report? = null)
