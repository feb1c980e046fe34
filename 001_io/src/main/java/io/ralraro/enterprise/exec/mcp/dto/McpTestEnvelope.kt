/*
 * Holds the full result of a test run as one Jackson-mapped record: status, identity, scope,
 * timing, diagnostics, reports, counts and log. Each property carries the same JSON name on both
 * the constructor parameter and the field, so reading and writing use identical keys. A caller
 * turns the record into a plain map through the mapping factory.
 */
package io.ralraro.enterprise.exec.mcp.dto

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.enterprise.exec.internal.mapping.TestEnvelopeFactory

/**
 * exitCode and reportDirectory are nullable and marked Include.ALWAYS, so Jackson writes them as
 * null rather than dropping them, even under a mapper-wide non-null inclusion rule.
 */
data class McpTestEnvelope(
    @param:JsonProperty("contractVersion") @field:JsonProperty("contractVersion") val contractVersion: String,
    @param:JsonProperty("operation") @field:JsonProperty("operation") val operation: String,
    @param:JsonProperty("status") @field:JsonProperty("status") val status: McpTestStatus,
    @param:JsonProperty("verified") @field:JsonProperty("verified") val verified: Boolean,
    @param:JsonProperty("runId") @field:JsonProperty("runId") val runId: String,
    @param:JsonProperty("runtime") @field:JsonProperty("runtime") val runtime: RuntimeIdentity,
    @param:JsonProperty("config") @field:JsonProperty("config") val config: ConfigIdentity,
    @param:JsonProperty("scope") @field:JsonProperty("scope") val scope: TestScope,
    @param:JsonProperty("startedAt") @field:JsonProperty("startedAt") val startedAt: String,
    @param:JsonProperty("finishedAt") @field:JsonProperty("finishedAt") val finishedAt: String,
    @param:JsonProperty("exitCode") @field:JsonProperty("exitCode")
    @field:JsonInclude(JsonInclude.Include.ALWAYS)
    val exitCode: Int?,
    @param:JsonProperty("diagnostics") @field:JsonProperty("diagnostics") val diagnostics: List<String>,
    @param:JsonProperty("warnings") @field:JsonProperty("warnings") val warnings: List<String>,
    @param:JsonProperty("reports") @field:JsonProperty("reports") val reports: List<TestReportArtifact>,
    @param:JsonProperty("dependencyUsage") @field:JsonProperty("dependencyUsage") val dependencyUsage: DependencyUsageEvidence,
    @param:JsonProperty("testSummaries") @field:JsonProperty("testSummaries") val testSummaries: List<TestSummaryResult>,
    @param:JsonProperty("counts") @field:JsonProperty("counts") val counts: TestCounts,
    @param:JsonProperty("reportDirectory") @field:JsonProperty("reportDirectory")
    @field:JsonInclude(JsonInclude.Include.ALWAYS)
    val reportDirectory: String?,
    @param:JsonProperty("log") @field:JsonProperty("log") val log: TestLog
) {
    // Builds the map through TestEnvelopeFactory.toMap rather than the field annotations, so its
    // keys and values follow that factory.
    fun toStructuredContent(): Map<String, Any?> {
        return TestEnvelopeFactory.toMap(this)
    }
}
