/*
 * Describes the repository, branch, commit and config path a configuration came from, whether it
 * is stale, and the last refresh failure, mapped to and from JSON by Jackson.
 */
package io.ralraro.enterprise.exec.linter.dto

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * lastRefreshFailure has no default, so every caller must pass it; when it is null, NON_NULL
 * leaves it out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class ConfigMetadataResponse @JsonCreator constructor(
    @param:JsonProperty("repoUrl") @field:JsonProperty("repoUrl") val repoUrl: String,
    @param:JsonProperty("branch") @field:JsonProperty("branch") val branch: String,
    @param:JsonProperty("commitSha") @field:JsonProperty("commitSha") val commitSha: String,
    @param:JsonProperty("configPath") @field:JsonProperty("configPath") val configPath: String,
    @param:JsonProperty("stale") @field:JsonProperty("stale") val stale: Boolean,
    @param:JsonProperty("lastRefreshFailure") @field:JsonProperty("lastRefreshFailure") val lastRefreshFailure: SafeStatusFailureResponse?,
)
