/*
 * Jackson-mapped pending request linking a request id and repository URL to an optional build id
 * and its specifications.
 */
package io.ralraro.enterprise.exec.linter.dto

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * buildId is the only nullable property, so it is the only key NON_NULL can omit.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class UnpublishedRequestResponse @JsonCreator constructor(
    @JsonProperty("requestId")
    val requestId: String,
    @JsonProperty("repoUrl")
    val repoUrl: String,
    @JsonProperty("buildId")
    val buildId: String?,
    @JsonProperty("specifications")
    val specifications: List<UnpublishedSpecificationResponse>
)
