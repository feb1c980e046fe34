/*
 * Holds the run_contract_test request fields, which Jackson binds by name. Only configPath is
 * non-null, and additionalArgs and filter default to null.
 */
package io.ralraro.enterprise.exec.internal.mcp2

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class EnterpriseContractTestArgs @JsonCreator constructor(
    @JsonProperty("configPath") val configPath: String,
    @JsonProperty("additionalArgs") val additionalArgs: List<String>? = null,
    @JsonProperty("filter") val filter: String? = null
)
