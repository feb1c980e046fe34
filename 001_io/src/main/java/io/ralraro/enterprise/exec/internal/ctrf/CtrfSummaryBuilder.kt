package io.ralraro.enterprise.exec.internal.ctrf

import io.ralraro.enterprise.exec.mcp.dto.AsyncApiOperation
import io.ralraro.enterprise.exec.mcp.dto.GraphQlOperation
import io.ralraro.enterprise.exec.mcp.dto.GrpcOperation
import io.ralraro.enterprise.exec.mcp.dto.OpenApiOperation
import io.ralraro.enterprise.exec.mcp.dto.Operation
import io.ralraro.enterprise.exec.mcp.dto.TestOperationEvidence
import io.ralraro.reporter.ctrf.model.CtrfReport
import io.ralraro.reporter.ctrf.model.CtrfRuleSnapshot
import io.ralraro.reporter.ctrf.model.CtrfTestBase
import io.ralraro.reporter.ctrf.model.CtrfTestState
import io.ralraro.reporter.ctrf.model.ExecutionDetail
import io.ralraro.reporter.ctrf.model.operation.AsyncAPICtrfOperation
import io.ralraro.reporter.ctrf.model.operation.GraphQLCtrfOperation
import io.ralraro.reporter.ctrf.model.operation.GrpcCtrfOperation
import io.ralraro.reporter.ctrf.model.operation.OpenAPICtrfOperation
import io.ralraro.reporter.internal.dto.ctrf.CtrfOperation
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

/**
 * Summarizes one CTRF report. The mode "test" summarizes tests run against a system and yields
 * per-spec summaries. Any other mode is treated as stub usage.
 */
class CtrfSummaryBuilder(private val mode: String) {
    fun summarize(files: McpReportFiles, parseResult: CtrfParseResult?): McpReportInspection {
        val reportFile = files.ctrf
        val htmlFile = files.html
        val warnings = mutableListOf<String>()

        // A missing CTRF file ends the inspection at once, so a missing HTML report is not
        // reported alongside it.
        if (!Files.isRegularFile(reportFile)) {
            return McpReportInspection(
                diagnostics = listOf("Missing CTRF report: ${reportFile.absolutePathString()}")
            )
        }

        if (!Files.isRegularFile(htmlFile)) {
            warnings += "Missing HTML report: ${htmlFile.absolutePathString()}"
        }

        // A null parse result is reported the same way as a missing file, but any HTML warning
        // already collected is kept.
        if (parseResult == null) {
            warnings += "Missing CTRF report: ${reportFile.absolutePathString()}"
            return McpReportInspection(
                diagnostics = warnings
            )
        }

        val report = parseResult.report
            ?: run {
                warnings += "Unreadable CTRF report ${reportFile.absolutePathString()}: ${parseResult.error ?: "Unknown CTRF parse error"}"
                return McpReportInspection(
                    diagnostics = warnings
                )
            }

        val testsById = report.results.tests.associateBy { it.id }
        val executionDetails = report.results.summary.extra?.executionDetails.orEmpty()
        // Details with a blank specification or no operations carry nothing to report on in either
        // mode.
        val operationExecutionDetails = executionDetails.filterNot { detail ->
            detail.specification.isBlank() || detail.operations.isEmpty()
        }
        // Only details whose operations reference tests present in this report
        val connectedExecutionDetails = operationExecutionDetails.filterNot { detail ->
            detail.specification.isBlank() || detail.operations.none { operation ->
                operation.testIds.any(testsById::containsKey)
            }
        }
        // In test mode, details whose operations name no test in this report are dropped. Stub
        // mode keeps them, because stub usage need not link to tests.
        val selectedExecutionDetails = if (mode == "test") {
            connectedExecutionDetails
        } else {
            operationExecutionDetails
        }

        val executedTests = report.results.tests.count { it.status in executedStates }
        val failedTests = report.results.tests.count { it.status in failingStates }
        // Every test that is not executed counts as skipped, so executed plus skipped always
        // equals the total.
        val skippedTests = report.results.tests.count { it.status !in executedStates }

        if (mode == "test") {
            if (executedTests == 0) {
                warnings += "CTRF report contains no executed tests: ${reportFile.absolutePathString()}"
            }
            if (skippedTests > 0) {
                warnings += "CTRF report contains $skippedTests skipped or pending tests: ${reportFile.absolutePathString()}"
            }
            if (connectedExecutionDetails.isEmpty()) {
                warnings += "CTRF report has no execution details linked to test IDs: ${reportFile.absolutePathString()}"
            }
        } else if (operationExecutionDetails.isEmpty()) {
            warnings += "Stub usage CTRF report contains no contract operations: ${reportFile.absolutePathString()}"
        }

        // Blank protocols are ignored. Exactly one protocol is used as is, none falls back to the
        // protocol recorded for the files, and two or more become "mixed".
        val protocols = selectedExecutionDetails.map(ExecutionDetail::protocol).filter(String::isNotBlank).distinct()
        // These are the test IDs that the selected details reference, even if the report lacks the
        // test.
        val reportedTestIds = selectedExecutionDetails.flatMap { detail -> detail.operations.flatMap(CtrfOperation::testIds) }.toSet()
        // Spec names combine the detail specifications with the non-blank suite names of
        // referenced tests, deduplicated and sorted for stable output.
        val specNames = (selectedExecutionDetails.map(ExecutionDetail::specification) +
            report.results.tests.filter { it.id in reportedTestIds }.mapNotNull { it.suite?.takeIf(String::isNotBlank) })
            .distinct()
            .sorted()

        val suite = McpReportArtifact(
            role = if (mode == "test") "sut" else "stub",
            protocol = protocols.singleOrNull() ?: if (protocols.isEmpty()) files.protocol else "mixed",
            ctrfPath = reportFile.absolutePathString(),
            htmlPath = htmlFile.absolutePathString(),
            specifications = specNames,
            specificationTypes = selectedExecutionDetails.map(ExecutionDetail::specType).filter(String::isNotBlank).distinct().sorted(),
            tests = report.results.tests.size,
            passed = report.results.tests.count { it.status == CtrfTestState.PASSED },
            failed = failedTests,
            skipped = skippedTests,
            operations = selectedExecutionDetails.flatMap { detail -> detail.operations.map { it.toOperationEvidence(testsById) } }
        )

        // Per-spec summaries are built only in test mode, and always from the linked details.
        val specs = if (mode == "test") {
            report.summarizeSpecifications(connectedExecutionDetails, testsById, reportFile)
        } else {
            emptyList()
        }

        return McpReportInspection(
            artifact = suite,
            summaries = specs,
            diagnostics = warnings,
            executedTests = executedTests,
            failedTests = failedTests,
            skippedTests = skippedTests
        )
    }

    private fun CtrfReport.summarizeSpecifications(
        executionDetails: List<ExecutionDetail>,
        testsById: Map<UUID, CtrfTestBase<*>>,
        reportFile: Path
    ): List<TestSummary> {
        return executionDetails
            .groupBy(ExecutionDetail::specification)
            .mapNotNull { (specPath, details) ->
                val testIds = details.flatMap { detail -> detail.operations.flatMap(CtrfOperation::testIds) }.distinct()
                // IDs absent from the report are dropped. A spec whose IDs all miss the report is
                // left out entirely.
                val tests = testIds.mapNotNull(testsById::get)
                if (tests.isEmpty()) {
                    return@mapNotNull null
                }

                // OTHER counts as failing here, matching the suite-level failed count.
                val failedTests = tests.filter { it.status in failingStates }
                TestSummary(
                    specPath = specPath,
                    reportPath = reportFile.absolutePathString(),
                    total = tests.size,
                    passed = tests.count { it.status == CtrfTestState.PASSED },
                    failed = failedTests.size,
                    failedTests = failedTests.sortedWith(compareBy(CtrfTestBase<*>::name)).map { FailedTest(scenario = it.name, message = it.message.orEmpty()) }
                )
            }
    }

    private fun CtrfOperation.toOperationEvidence(
        testsById: Map<UUID, CtrfTestBase<*>>
    ): TestOperationEvidence {
        // An operation subtype outside these four throws. That exception escapes summarize, so no
        // inspection is returned.
        val operation: Operation = when (this) {
            is OpenAPICtrfOperation -> OpenApiOperation(path = path, method = method, responseCode = responseCode)
            is AsyncAPICtrfOperation -> AsyncApiOperation(action = action, channel = channel, operation = this.operation)
            is GraphQLCtrfOperation -> GraphQlOperation(operationType = operationType, operationName = operationName)
            is GrpcCtrfOperation -> GrpcOperation(packageName = packageName, service = service, rpc = rpc)
            else -> throw IllegalArgumentException("Unsupported CTRF operation type: ${this::class.qualifiedName}")
        }

        // Test IDs are sorted by their string form so the output order is repeatable. A test ID
        // missing from the report never appears in executedTestIds.
        return TestOperationEvidence(
            operation = operation,
            coverageStatus = coverageStatus?.value ?: "unknown",
            eligibleForCoverage = eligibleForCoverage(),
            omittedStatus = omittedStatus?.value ?: "unknown",
            attempts = attempts(),
            matches = matches(),
            testIds = testIds.sortedWith(compareBy(UUID::toString)).map(UUID::toString),
            executedTestIds = testIds.sortedWith(compareBy(UUID::toString))
                .filter { testsById[it]?.status in executedStates }
                .map(UUID::toString),
            reasons = reasons().orEmpty().mapNotNull(CtrfRuleSnapshot::summary)
        )
    }

    /**
     * Unknown subtypes yield null rather than a default value, so "not reported" is kept apart
     * from false.
     */
    private fun CtrfOperation.eligibleForCoverage(): Boolean? {
        return when (this) {
            is OpenAPICtrfOperation -> eligibleForCoverage
            is AsyncAPICtrfOperation -> eligibleForCoverage
            is GraphQLCtrfOperation -> eligibleForCoverage
            is GrpcCtrfOperation -> eligibleForCoverage
            else -> null
        }
    }

    private fun CtrfOperation.attempts(): Int? {
        return when (this) {
            is OpenAPICtrfOperation -> metrics?.attempts
            is AsyncAPICtrfOperation -> metrics?.attempts
            is GraphQLCtrfOperation -> metrics?.attempts
            is GrpcCtrfOperation -> metrics?.attempts
            else -> null
        }
    }

    private fun CtrfOperation.matches(): Int? {
        return when (this) {
            is OpenAPICtrfOperation -> metrics?.matches
            is AsyncAPICtrfOperation -> metrics?.matches
            is GraphQLCtrfOperation -> metrics?.matches
            is GrpcCtrfOperation -> metrics?.matches
            else -> null
        }
    }

    /**
     * Unlike the other accessors, this one yields an empty list for unknown subtypes rather than
     * null.
     */
    private fun CtrfOperation.reasons(): List<CtrfRuleSnapshot>? {
        return when (this) {
            is OpenAPICtrfOperation -> reasons
            is AsyncAPICtrfOperation -> reasons
            is GraphQLCtrfOperation -> reasons
            is GrpcCtrfOperation -> reasons
            else -> emptyList()
        }
    }

    /**
     * Normalized absolute paths keep warnings and report paths comparable whatever the working
     * directory.
     */
    private fun Path.absolutePathString(): String =
        toAbsolutePath().normalize().toString()

    private companion object CtrfTestStateSets {
        // OTHER is in both sets, so such a test counts as executed and also as failed.
        val executedStates = setOf(CtrfTestState.PASSED, CtrfTestState.FAILED, CtrfTestState.OTHER)
        val failingStates = setOf(CtrfTestState.FAILED, CtrfTestState.OTHER)
    }
}
