// Stand-in for the missing shared library: io.ralraro.reporter.dto.LintServerRalraroMetadata, LinterSpecificationMetadata (written from their callers).
package io.ralraro.reporter.dto

data class LinterSpecificationMetadata(
    val specId: String,
    val specPath: String,
    val profile: String?
)

data class LintServerRalraroMetadata(
    val runId: String,
    val commitSha: String?,
    val repoUrl: String?,
    val linterVersion: String?,
    val specifications: List<LinterSpecificationMetadata> = emptyList()
)
