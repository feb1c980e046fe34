/*
 * Names the git repository URL to lint and an optional branch, which stays null when unset.
 */
package io.ralraro.enterprise.exec.linter.dto

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class LintBatchGitRequest @JsonCreator constructor(
    @JsonProperty("url")
    val url: String,
    @JsonProperty("branch")
    val branch: String? = null
)
