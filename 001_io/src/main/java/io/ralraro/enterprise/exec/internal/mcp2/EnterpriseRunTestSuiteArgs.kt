/*
 * Arguments for a test-suite run, bound by Jackson: configPath is required, and filter is optional
 * and defaults to null.
 */
package io.ralraro.enterprise.exec.internal.mcp2

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class EnterpriseRunTestSuiteArgs
    @JsonCreator
    constructor(
        @JsonProperty("configPath") val configPath: String,
        @JsonProperty("filter") val filter: String? = null,
    )
