/*
 * Describes one specification in a lint batch (its id and path, with an optional download URL and
 * profile), bound by Jackson through the annotated constructor.
 */
package io.ralraro.enterprise.exec.linter.dto

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * downloadUrl and profile may be absent or null, while id and path are non-null and must be
 * present.
 */
data class LintBatchSpecificationRequest @JsonCreator constructor(
    @param:JsonProperty("id")
    @field:JsonProperty("id")
    val id: String,
    @param:JsonProperty("path")
    @field:JsonProperty("path")
    val path: String,
    @param:JsonProperty("downloadUrl")
    @field:JsonProperty("downloadUrl")
    val downloadUrl: String? = null,
    @param:JsonProperty("profile")
    @field:JsonProperty("profile")
    val profile: String? = null
)
