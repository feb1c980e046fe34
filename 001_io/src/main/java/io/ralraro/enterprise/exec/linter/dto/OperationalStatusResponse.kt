/*
 * Jackson-mapped, immutable snapshot of the linter's operational state: status, version, instance
 * id and start time as strings, plus nested license and insights status objects and a list of
 * config metadata entries.
 */
package io.ralraro.enterprise.exec.linter.dto

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Every property is non-nullable, so Kotlin rejects null at construction and this NON_NULL rule
 * has nothing to drop.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class OperationalStatusResponse @JsonCreator constructor(
    @JsonProperty("status")
    val status: String,
    @JsonProperty("linterVersion")
    val linterVersion: String,
    @JsonProperty("instanceId")
    val instanceId: String,
    @JsonProperty("startedAt")
    val startedAt: String,
    @JsonProperty("license")
    val license: LicenseStatusResponse,
    @JsonProperty("insights")
    val insights: InsightsStatusResponse,
    @JsonProperty("configs")
    val configs: List<ConfigMetadataResponse>
)
