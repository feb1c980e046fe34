/*
 * Optional arguments for linting an OpenAPI spec; the computed getters supply defaults.
 */
package io.ralraro.enterprise.exec.mcp.dto

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class LintOpenApiSpecArgs @JsonCreator constructor(
    @JsonProperty("specPath")
    val specPath: String? = null,
    @JsonProperty("ruleset")
    val ruleset: String? = null,
    @JsonProperty("excludeRules")
    val excludeRules: List<String>? = null
) {
    /**
     * Null ruleset yields "lenient".
     */
    val effectiveRuleset: String
        get() = ruleset ?: "lenient"

    /**
     * Null yields an empty list, so callers iterate without null checks.
     */
    val effectiveExcludeRules: List<String>
        get() = excludeRules ?: emptyList()
}
