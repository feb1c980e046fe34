/*
 * Holds repoDir, targetPath and baseBranch, which Jackson binds by name through the annotated
 * constructor. Each is nullable and defaults to null.
 */
package io.ralraro.enterprise.exec.internal.mcp2

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

class RepoArgs @JsonCreator constructor(
    @JsonProperty("repoDir") val repoDir: String? = null,
    @JsonProperty("targetPath") val targetPath: String? = null,
    @JsonProperty("baseBranch") val baseBranch: String? = null
)
