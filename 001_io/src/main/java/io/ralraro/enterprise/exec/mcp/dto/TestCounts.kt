/*
 * Holds the executed, failed and skipped totals as separate integers. Nothing here checks how
 * failed or skipped relate to executed.
 */
package io.ralraro.enterprise.exec.mcp.dto

import com.fasterxml.jackson.annotation.JsonProperty

data class TestCounts(
    @param:JsonProperty("executed") @field:JsonProperty("executed") val executed: Int,
    @param:JsonProperty("failed") @field:JsonProperty("failed") val failed: Int,
    @param:JsonProperty("skipped") @field:JsonProperty("skipped") val skipped: Int,
)
