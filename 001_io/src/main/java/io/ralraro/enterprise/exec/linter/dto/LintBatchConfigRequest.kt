/*
 * Holds the required git source for a lint batch, nested under the request's config object.
 */
package io.ralraro.enterprise.exec.linter.dto

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class LintBatchConfigRequest @JsonCreator constructor(
    @JsonProperty("git")
    val git: LintBatchGitRequest
)
