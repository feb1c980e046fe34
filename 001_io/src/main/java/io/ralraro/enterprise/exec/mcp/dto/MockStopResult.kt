/*
 * Carries the JSON result of stopping a mock server. Each property is annotated on both the
 * constructor parameter and the field, so Jackson reads and writes the same key names. Only text,
 * mockId and status must be supplied; every other key has a default.
 */
package io.ralraro.enterprise.exec.mcp.dto

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.enterprise.exec.internal.ctrf.McpReportArtifact

/**
 * The mock key is written as an explicit null when absent, because its field-level ALWAYS
 * inclusion overrides a mapper that drops nulls. Both usage fields default to not_applicable, and
 * both lists default to empty.
 */
data class MockStopResult(
    @param:JsonProperty("contractVersion") @field:JsonProperty("contractVersion") val contractVersion: String = "1",
    @param:JsonProperty("operation") @field:JsonProperty("operation") val operation: String = "stop_mock_server",
    @param:JsonProperty("text") @field:JsonProperty("text") val text: String,
    @param:JsonProperty("mockId") @field:JsonProperty("mockId") val mockId: String,
    @param:JsonProperty("status") @field:JsonProperty("status") val status: String,
    @field:JsonInclude(JsonInclude.Include.ALWAYS)
    @param:JsonProperty("mock") @field:JsonProperty("mock") val mock: MockServerIdentity? = null,
    @param:JsonProperty("usageStatus") @field:JsonProperty("usageStatus") val usageStatus: String = "not_applicable",
    @param:JsonProperty("usageInterval") @field:JsonProperty("usageInterval") val usageInterval: String = "not_applicable",
    @param:JsonProperty("reports") @field:JsonProperty("reports") val reports: List<McpReportArtifact> = emptyList(),
    @param:JsonProperty("diagnostics") @field:JsonProperty("diagnostics") val diagnostics: List<String> = emptyList(),
)
