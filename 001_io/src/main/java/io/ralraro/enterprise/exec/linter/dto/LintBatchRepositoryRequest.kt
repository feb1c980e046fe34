/*
 * Holds one repository entry of a lint batch request as Jackson binds it: the repository's id, an
 * optional name, its url and branch, and the specifications to lint.
 */
package io.ralraro.enterprise.exec.linter.dto

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Jackson builds this through the annotated constructor, and id, url, branch and specifications
 * are non-null, so JSON that lacks them or sets them to null cannot produce an instance.
 */
data class LintBatchRepositoryRequest @JsonCreator constructor(
    @param:JsonProperty("id")
    @field:JsonProperty("id")
    val id: String,
    @param:JsonProperty("name")
    @field:JsonProperty("name")
    val name: String? = null,
    @param:JsonProperty("url")
    @field:JsonProperty("url")
    val url: String,
    @param:JsonProperty("branch")
    @field:JsonProperty("branch")
    val branch: String,
    @param:JsonProperty("specifications")
    @field:JsonProperty("specifications")
    val specifications: List<LintBatchSpecificationRequest>
)
