/*
 * Records where a lint configuration came from as four strings (commit SHA, repository URL, branch
 * and config path), which Jackson reads and writes under the same property names.
 */
package io.ralraro.enterprise.exec.linter.dto

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * All four parameters are non-null, so a missing or null value in the JSON fails construction.
 */
data class LintConfigProvenanceHttpResponse @JsonCreator constructor(
    @param:JsonProperty("commitSha")
    @field:JsonProperty("commitSha")
    val commitSha: String,
    @param:JsonProperty("repoUrl")
    @field:JsonProperty("repoUrl")
    val repoUrl: String,
    @param:JsonProperty("branch")
    @field:JsonProperty("branch")
    val branch: String,
    @param:JsonProperty("configPath")
    @field:JsonProperty("configPath")
    val configPath: String
)
