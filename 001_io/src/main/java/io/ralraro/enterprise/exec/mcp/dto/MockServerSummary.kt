/*
 * Pairs a mock server's identity with its state string, one per listed entry.
 */
package io.ralraro.enterprise.exec.mcp.dto

import com.fasterxml.jackson.annotation.JsonProperty

data class MockServerSummary(
    @param:JsonProperty("mock") @field:JsonProperty("mock") val mock: MockServerIdentity,
    @param:JsonProperty("state") @field:JsonProperty("state") val state: String
)
