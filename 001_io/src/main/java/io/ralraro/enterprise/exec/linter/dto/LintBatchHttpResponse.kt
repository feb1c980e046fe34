/*
 * The reply to a lint batch: a result string, where the config came from, the linter version and a
 * list of reports in received order.
 */
package io.ralraro.enterprise.exec.linter.dto

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class LintBatchHttpResponse @JsonCreator constructor(
    @JsonProperty("result")
    val result: String,
    @JsonProperty("config")
    val config: LintConfigProvenanceHttpResponse,
    @JsonProperty("linterVersion")
    val linterVersion: String,
    @JsonProperty("reports")
    val reports: List<LintReportHttpResponse>
)
