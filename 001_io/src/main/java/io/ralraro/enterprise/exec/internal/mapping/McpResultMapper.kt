/*
 * Maps one TestRunResult into an MCP tool response that carries a human-readable text block and a
 * structured envelope, both built from the same converted report artifacts and summaries.
 * toToolResult converts the inventories, derives a status and hands those converted lists to
 * buildEnvelope, so the text and the structured content agree. Free-text fields pass through
 * truncate before leaving the mapper: diagnostics, warnings, failed-test scenarios and messages,
 * and evidence reasons. The mapper holds no state, so each call is independent.
 */
package io.ralraro.enterprise.exec.internal.mapping

import io.ralraro.enterprise.exec.internal.ctrf.McpReportArtifact
import io.ralraro.enterprise.exec.internal.ctrf.TestSummary
import io.ralraro.enterprise.exec.mcp.dto.ConfigIdentity
import io.ralraro.enterprise.exec.mcp.dto.DependencyUsageEvidence
import io.ralraro.enterprise.exec.mcp.dto.FailedTestResult
import io.ralraro.enterprise.exec.mcp.dto.McpTestEnvelope
import io.ralraro.enterprise.exec.mcp.dto.McpTestStatus
import io.ralraro.enterprise.exec.mcp.dto.RuntimeIdentity
import io.ralraro.enterprise.exec.mcp.dto.TestCounts
import io.ralraro.enterprise.exec.mcp.dto.TestLog
import io.ralraro.enterprise.exec.mcp.dto.TestReportArtifact
import io.ralraro.enterprise.exec.mcp.dto.TestScope
import io.ralraro.enterprise.exec.mcp.dto.TestSummaryResult
import io.ralraro.enterprise.executable.VersionInfo

/**
 * Converts process-level test results into the versioned MCP contract.
 * Untrusted process text is bounded at every MCP boundary.
 */
class McpResultMapper {
    fun toToolResult(result: TestRunResult): McpTestToolResult {
        // Main inventory artifacts come first, followed by dependency inventory artifacts; a
        // missing inventory adds an empty list rather than failing.
        val artifacts = (result.inventory?.artifacts.orEmpty() + result.dependencyInventory?.artifacts.orEmpty()).map(::toReportArtifact)
        val summaries = result.inventory?.summaries.orEmpty().map(::toSummaryResult)
        // The checks run in order, so verified wins even when executionError is also set. An exit
        // code of 0 with no failed tests still gives INCOMPLETE because the run was not verified.
        // Any other exit code, or a positive failure count, gives FAILED. With no exit code and no
        // error, the status is INCOMPLETE.
        val status = when {
            result.verified -> McpTestStatus.PASSED
            result.executionError -> McpTestStatus.ERROR
            result.exitCode != null -> if (result.exitCode == 0 && (result.inventory?.failedTests ?: 0) <= 0) McpTestStatus.INCOMPLETE else McpTestStatus.FAILED
            else -> McpTestStatus.INCOMPLETE
        }
        val envelope = buildEnvelope(result, status, artifacts, summaries)
        return McpTestToolResult(
            text = buildString {
            // The header shows the operation and the upper-cased wire value of the status,
            // followed by the verified flag.
            append("Ralraro Enterprise ").append(result.operation).append(": ").append(status.toWireValue().uppercase())
            append(" (verified=").append(result.verified).append(")\n")
            // Each summary line reads like "- spec: 3/5 passed, 2 failed". The failed suffix is
            // added inside also only when failed is positive, so it lands before the newline.
            for (summary in summaries) append("- ").append(summary.specification).append(": ").append(summary.passed).append('/').append(summary.total).append(" passed").also {
                if (summary.failed > 0) append(", ").append(summary.failed).append(" failed")
            }.append('\n')
            // Diagnostics are cut to the same 2,000-character limit used in the envelope.
            for (diagnostic in result.diagnostics) append("- Diagnostic: ").append(truncate(diagnostic, MAX_DIAGNOSTIC_LENGTH)).append('\n')
            for (artifact in artifacts) append("- CTRF: ").append(artifact.ctrfPath).append('\n')
            result.logPath?.let { append("- Log: ").append(it).append('\n') }
            // The log summary follows a blank line and is not truncated; trimEnd drops the
            // trailing newline left by the last item.
            if (result.logSummary.isNotBlank()) append("\n").append(result.logSummary)
            }.trimEnd(),
            isError = !result.verified,
            structuredContent = envelope.toStructuredContent(),
        )
    }

    /**
     * The contract version is fixed at "1". Each filter is sent both as a nullable value and as a
     * list of zero or one elements. Counts default to 0 when there is no inventory. The runtime
     * identity pairs the executable VersionInfo with the core one.
     */
    private fun buildEnvelope(result: TestRunResult, status: McpTestStatus, artifacts: List<TestReportArtifact>, summaries: List<TestSummaryResult>): McpTestEnvelope =
        McpTestEnvelope(
        "1",
        operation = result.operation,
        status = status,
        verified = result.verified,
        runId = result.runId,
        runtime = RuntimeIdentity(VersionInfo.describe(), io.ralraro.enterprise.core.VersionInfo.describe()),
        config = ConfigIdentity(result.configPath, result.configIdentity),
        scope = TestScope(result.scope, result.requestedFilter, listOfNotNull(result.requestedFilter), result.effectiveFilter, listOfNotNull(result.effectiveFilter)),
        startedAt = result.startedAt.toString(),
        finishedAt = result.finishedAt.toString(),
        exitCode = result.exitCode,
        diagnostics = result.diagnostics.map { truncate(it, MAX_DIAGNOSTIC_LENGTH) },
        warnings = result.warnings.map { truncate(it, MAX_DIAGNOSTIC_LENGTH) },
        reports = artifacts,
        dependencyUsage = DependencyUsageEvidence(result.dependencyUsageStatus),
        testSummaries = summaries,
        counts = TestCounts(result.inventory?.executedTests ?: 0, result.inventory?.failedTests ?: 0, result.inventory?.skippedTests ?: 0),
        reportDirectory = result.reportDirectory,
        log = TestLog(result.logSummary, result.logPath, result.logTruncated),
    )

    private fun toSummaryResult(summary: io.ralraro.enterprise.exec.internal.ctrf.TestSummary): TestSummaryResult =
        TestSummaryResult(summary.specPath, summary.reportPath, summary.total, summary.passed, summary.failed, summary.failedTests.map {
            // Scenarios are limited to 500 characters and messages to 2,000.
            FailedTestResult(truncate(it.scenario, MAX_REASON_LENGTH), truncate(it.message, MAX_DIAGNOSTIC_LENGTH))
        })

    private fun toReportArtifact(artifact: McpReportArtifact): TestReportArtifact =
        TestReportArtifact(
            role = artifact.role,
            protocol = artifact.protocol,
            ctrfPath = artifact.ctrfPath,
            htmlPath = artifact.htmlPath,
            specifications = artifact.specifications,
            specificationTypes = artifact.specificationTypes,
            tests = artifact.tests,
            passed = artifact.passed,
            failed = artifact.failed,
            skipped = artifact.skipped,
            operations = artifact.operations.map { evidence ->
                evidence.copy(reasons = evidence.reasons.map { truncate(it, MAX_DIAGNOSTIC_LENGTH) })
            },
        )

    /**
     * A string of exactly max characters is returned unchanged. With max 500, a 501-character
     * string becomes its first 500 characters plus the marker, so the output is longer than max by
     * the marker's length.
     */
    private fun truncate(value: String, max: Int): String = if (value.length <= max) value else value.take(max) + "… [truncated]"

    private companion object {
        // Untrusted external diagnostics are bounded before crossing MCP boundaries.
        const val MAX_REASON_LENGTH = 500
        const val MAX_DIAGNOSTIC_LENGTH = 2_000
    }
}
