/*
 * Holds the test evidence for one operation as an immutable Jackson-mapped value. Each property is
 * annotated on both the constructor parameter and the backing field, so reading and writing use
 * the same JSON name.
 */
package io.ralraro.enterprise.exec.mcp.dto

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Only eligibleForCoverage, attempts and matches are nullable, so they alone can be absent or
 * null. The status strings and the three lists are declared non-null.
 */
data class TestOperationEvidence(
    @param:JsonProperty("operation")
    @field:JsonProperty("operation")
    val operation: Operation,
    @param:JsonProperty("coverageStatus")
    @field:JsonProperty("coverageStatus")
    val coverageStatus: String,
    @param:JsonProperty("eligibleForCoverage")
    @field:JsonProperty("eligibleForCoverage")
    val eligibleForCoverage: Boolean?,
    @param:JsonProperty("omittedStatus")
    @field:JsonProperty("omittedStatus")
    val omittedStatus: String,
    @param:JsonProperty("attempts")
    @field:JsonProperty("attempts")
    val attempts: Int?,
    @param:JsonProperty("matches")
    @field:JsonProperty("matches")
    val matches: Int?,
    @param:JsonProperty("testIds")
    @field:JsonProperty("testIds")
    val testIds: List<String>,
    @param:JsonProperty("executedTestIds")
    @field:JsonProperty("executedTestIds")
    val executedTestIds: List<String>,
    @param:JsonProperty("reasons")
    @field:JsonProperty("reasons")
    val reasons: List<String>
)
