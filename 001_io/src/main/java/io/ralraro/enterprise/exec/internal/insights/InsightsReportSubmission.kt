/*
 * Carries a report submission that Jackson builds through the annotated constructor: the full JSON
 * report, its specifications, and repository and build details. toReportOptions copies the
 * repository, branch, metadata and build fields into a new InsightsReportOptions; the report tree
 * and specifications are not carried into it.
 */
package io.ralraro.enterprise.exec.internal.insights

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.reporter.commands.InsightsReportOptions
import io.ralraro.reporter.dto.LintServerRalraroMetadata

/**
 * repoName, buildId, runAttempt and ralraroMetadata are the only nullable properties; every other
 * property must be present as a non-null value.
 */
data class InsightsReportSubmission @JsonCreator constructor(
    @JsonProperty("requestId")
    val requestId: String,

    /** Full report as a JSON tree. */
    @JsonProperty("report")
    val report: JsonNode,

    @JsonProperty("specifications")
    val specifications: List<InsightsSpecificationSubmission>,

    @JsonProperty("repoId")
    val repoId: String,

    @JsonProperty("repoName")
    val repoName: String?,

    @JsonProperty("repoUrl")
    val repoUrl: String,

    @JsonProperty("branchName")
    val branchName: String,

    @JsonProperty("buildId")
    val buildId: String?,

    @JsonProperty("runAttempt")
    val runAttempt: String?,

    @JsonProperty("metadata")
    val metadata: Map<String, String>,

    @JsonProperty("configPath")
    val configPath: String,

    @JsonProperty("ralraroMetadata")
    val ralraroMetadata: LintServerRalraroMetadata? = null,
) {
    fun toReportOptions(): InsightsReportOptions =
        InsightsReportOptions().apply {
            // The presence of a build id marks the run as CI.
            ci = this@InsightsReportSubmission.buildId != null
            this.repoId = this@InsightsReportSubmission.repoId
            this.repoName = this@InsightsReportSubmission.repoName
            this.repoUrl = this@InsightsReportSubmission.repoUrl
            this.branchName = this@InsightsReportSubmission.branchName
            // toMutableMap makes a separate map, so later edits to the options' metadata leave
            // this submission's map unchanged.
            this.metadata = this@InsightsReportSubmission.metadata.toMutableMap()
            this.ralraroMetadata = this@InsightsReportSubmission.ralraroMetadata
            // buildId and runAttempt are set only together, and only when a build id exists; with
            // a null buildId, any runAttempt is dropped and the options keep whatever values they
            // started with.
            if (this@InsightsReportSubmission.buildId != null) {
                this.buildId = this@InsightsReportSubmission.buildId
                this.runAttempt = this@InsightsReportSubmission.runAttempt
            }
        }
}
