/*
 * Gives the CI build context for a lint batch; Jackson binds each field by its JSON property name
 * through the annotated constructor.
 */
package io.ralraro.enterprise.exec.linter.dto

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class LintBatchCiRequest @JsonCreator constructor(
    @JsonProperty("buildId")
    val buildId: String,
    @JsonProperty("runAttempt")
    val runAttempt: String = "1",
    @JsonProperty("metadata")
    val metadata: Map<String, String>? = null
)
