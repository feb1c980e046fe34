/*
 * Holds the JSON reply for starting a mock server. Contract version and operation have fixed
 * defaults, while the caller must supply status, message and the mock's identity. Diagnostics
 * default to an empty list.
 */
package io.ralraro.enterprise.exec.mcp.dto

import com.fasterxml.jackson.annotation.JsonProperty

data class MockStartResult(
    @param:JsonProperty("contractVersion") @field:JsonProperty("contractVersion") val contractVersion: String = "1",
    @param:JsonProperty("operation") @field:JsonProperty("operation") val operation: String = "start_mock_server",
    @param:JsonProperty("status") @field:JsonProperty("status") val status: String,
    @param:JsonProperty("message") @field:JsonProperty("message") val message: String,
    @param:JsonProperty("mock") @field:JsonProperty("mock") val mock: MockServerIdentity,
    @param:JsonProperty("diagnostics") @field:JsonProperty("diagnostics") val diagnostics: List<String> = emptyList()
)
