/*
 * Describes one specification in a submission for Jackson binding: its id, path and profile, all
 * required non-null strings.
 */
package io.ralraro.enterprise.exec.internal.insights

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class InsightsSpecificationSubmission @JsonCreator constructor(
    @JsonProperty("specId")
    val specId: String,
    @JsonProperty("specPath")
    val specPath: String,
    @JsonProperty("profile")
    val profile: String,
)
