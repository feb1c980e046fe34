/*
 * The top-level JSON body of a lint batch request: git config and repository are required, and CI
 * context may be absent.
 */
package io.ralraro.enterprise.exec.linter.dto

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class LintBatchHttpRequest @JsonCreator constructor(
    @JsonProperty("config")
    val config: LintBatchConfigRequest,
    @JsonProperty("repository")
    val repository: LintBatchRepositoryRequest,
    @JsonProperty("ci")
    val ci: LintBatchCiRequest? = null
)
