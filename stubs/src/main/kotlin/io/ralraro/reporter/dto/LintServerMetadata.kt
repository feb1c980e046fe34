// Stand-in for the missing shared library: io.ralraro.reporter.dto.LintServerRalraroMetadata, LinterSpecificationMetadata (written from their callers).
package io.ralraro.reporter.dto

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class LinterSpecificationMetadata @JsonCreator constructor(
    @JsonProperty("specId") val specId: String,
    @JsonProperty("specPath") val specPath: String,
    @JsonProperty("profile") val profile: String?
)

data class LintServerRalraroMetadata @JsonCreator constructor(
    @JsonProperty("runId") val runId: String,
    @JsonProperty("commitSha") val commitSha: String?,
    @JsonProperty("repoUrl") val repoUrl: String?,
    @JsonProperty("linterVersion") val linterVersion: String?,
    @JsonProperty("specifications") val specifications: List<LinterSpecificationMetadata> = emptyList()
)
