// Stand-in for the missing shared library: io.ralraro.reporter.ctrf.model (CtrfTestState, CtrfTestQualifiers,
// CtrfOperationQualifiers, CtrfOperationMetrics, CtrfRuleSnapshot, CtrfTestOutput, CtrfTestMetadata,
// FixtureExecutionResult, HttpFixtureExecutionResult, CtrfTestResultRecord, CoverageReportOperation, CtrfTestBase,
// CtrfReport, ExecutionDetail). Written from their callers; the report layout follows the CTRF JSON format.
package io.ralraro.reporter.ctrf.model

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fasterxml.jackson.annotation.JsonValue
import io.ralraro.reporter.internal.dto.coverage.CoverageStatus
import io.ralraro.reporter.internal.dto.coverage.OmittedStatus
import io.ralraro.reporter.internal.dto.ctrf.CtrfOperation
import io.ralraro.reporter.internal.dto.operation.APIOperation
import io.ralraro.reporter.model.SpecType
import io.ralraro.reporter.model.TestResult
import java.util.UUID

enum class CtrfTestState(@get:JsonValue val value: String) {
    PASSED("passed"),
    FAILED("failed"),
    SKIPPED("skipped"),
    PENDING("pending"),
    OTHER("other")
}

enum class CtrfTestQualifiers(@get:JsonValue val value: String) {
    UNDECLARED_RESPONSE("undeclared-response"),
    TERMINATED("terminated"),
    GENERATED("generated"),
    EXAMPLE("example")
}

enum class CtrfOperationQualifiers(@get:JsonValue val value: String) {
    DEPRECATED("deprecated"),
    EXCLUDED("excluded")
}

@JsonIgnoreProperties(ignoreUnknown = true)
data class CtrfOperationMetrics(val attempts: Int = 0, val matches: Int = 0)

/** A rule that affected an operation's status, as kept in the report. */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
data class CtrfRuleSnapshot(val id: String? = null, val summary: String? = null, val message: String? = null)

@JsonIgnoreProperties(ignoreUnknown = true)
data class CtrfTestOutput(val name: String = "", val message: String = "", val time: Long = 0L)

/** Result of one fixture run before or after a test. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "kind")
@JsonSubTypes(JsonSubTypes.Type(value = HttpFixtureExecutionResult::class, name = "http"))
interface FixtureExecutionResult {
    val fixtureNumber: String
    val type: String
    val error: String?
}

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
data class HttpFixtureExecutionResult(
    val request: String = "",
    val response: String = "",
    override val fixtureNumber: String = "",
    override val type: String = "",
    override val error: String? = null
) : FixtureExecutionResult

/** Extra fields of a CTRF test: what was sent, what came back, and fixture results. */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
class CtrfTestMetadata(
    request: String? = null,
    requestOriginal: String? = null,
    rawRequest: String? = null,
    val requestTime: Long? = null,
    response: List<CtrfTestOutput>? = null,
    output: List<CtrfTestOutput>? = null,
    ctrfTestOutputs: List<CtrfTestOutput>? = null,
    val beforeFixtureResult: List<FixtureExecutionResult>? = null,
    val afterFixtureResult: List<FixtureExecutionResult>? = null
) {
    val request: String? = request ?: requestOriginal ?: rawRequest
    val response: List<CtrfTestOutput>? = response ?: output ?: ctrfTestOutputs

    override fun equals(other: Any?): Boolean =
        other is CtrfTestMetadata && other.request == request && other.response == response && other.requestTime == requestTime &&
            other.beforeFixtureResult == beforeFixtureResult && other.afterFixtureResult == afterFixtureResult

    override fun hashCode(): Int = listOf(request, response, requestTime, beforeFixtureResult, afterFixtureResult).hashCode()
}

/** A test or mock interaction that goes into a CTRF report. */
interface CtrfTestResultRecord {
    val id: UUID
    val duration: Long
    val specification: String?
    val result: TestResult
    val isWip: Boolean
    val rawStatus: String?
    val repository: String?
    val branch: String?
    val testType: String
    val operations: Set<APIOperation>
    val specType: SpecType

    fun testName(): String
    fun testMessage(): String
    fun tags(): List<String>
    fun extraFields(): CtrfTestMetadata

    fun status(): CtrfTestState =
        when (result) {
            TestResult.Success -> CtrfTestState.PASSED
            TestResult.NotCovered -> CtrfTestState.SKIPPED
            TestResult.Failed -> CtrfTestState.FAILED
            TestResult.NotImplemented -> if (isWip) CtrfTestState.OTHER else CtrfTestState.FAILED
            TestResult.Error, TestResult.MissingInSpec -> CtrfTestState.OTHER
        }
}

/** One operation of a specification with its coverage status and the records that exercised it. */
class CoverageReportOperation<T : APIOperation, R : CtrfTestResultRecord>(
    val operation: T,
    val specConfig: CtrfSpecConfig,
    val coverageStatus: CoverageStatus,
    val isIncluded: Boolean = true,
    val omittedStatus: OmittedStatus = OmittedStatus.NONE,
    val testResultRecords: List<R> = emptyList()
) {
    constructor(
        ctrfSpecConfig: CtrfSpecConfig,
        operation: T,
        status: CoverageStatus,
        isApplicable: Boolean = true,
        omittedStatus: OmittedStatus = OmittedStatus.NONE,
        testResultRecords: List<R> = emptyList()
    ) : this(operation, ctrfSpecConfig, status, isApplicable, omittedStatus, testResultRecords)

    /** The operation as written into the report, with the ids of its tests and its metrics. */
    fun toCtrfOperation(): CtrfOperation = operation.toCtrfOperation().withCoverage(
        testIds = testResultRecords.map { it.id }.toSet(),
        coverageStatus = coverageStatus,
        omittedStatus = omittedStatus,
        eligibleForCoverage = isIncluded,
        attempts = testResultRecords.size,
        matches = testResultRecords.count { it.result == TestResult.Success }
    )

    override fun toString(): String = "CoverageReportOperation(operation=$operation, coverageStatus=$coverageStatus, records=${testResultRecords.size})"
}

/** One test of a CTRF report; [T] is the type of its extra fields. */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
open class CtrfTestBase<T>(
    val id: UUID = UUID.randomUUID(),
    val name: String = "",
    val status: CtrfTestState = CtrfTestState.OTHER,
    val duration: Long = 0L,
    val message: String? = null,
    val rawStatus: String? = null,
    val suite: String? = null,
    val type: String? = null,
    val tags: List<String>? = null,
    val extra: T? = null
)

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
class CtrfTest(
    id: UUID = UUID.randomUUID(),
    name: String = "",
    status: CtrfTestState = CtrfTestState.OTHER,
    duration: Long = 0L,
    message: String? = null,
    rawStatus: String? = null,
    suite: String? = null,
    type: String? = null,
    tags: List<String>? = null,
    extra: CtrfTestMetadata? = null
) : CtrfTestBase<CtrfTestMetadata>(id, name, status, duration, message, rawStatus, suite, type, tags, extra)

/** How one specification was exercised, and its operations. */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
data class ExecutionDetail(
    val protocol: String = "",
    val specification: String = "",
    val specType: String = "",
    val sourceProvider: String? = null,
    val repository: String? = null,
    val branch: String? = null,
    val testType: String? = null,
    val operations: List<CtrfOperation> = emptyList()
)

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
data class CtrfSummaryExtra(
    val coverage: Int? = null,
    val absoluteCoverage: Int? = null,
    val executionDetails: List<ExecutionDetail>? = null,
    val metadata: Map<String, Any?>? = null
)

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
data class CtrfSummary(
    val tests: Int = 0,
    val passed: Int = 0,
    val failed: Int = 0,
    val pending: Int = 0,
    val skipped: Int = 0,
    val other: Int = 0,
    val start: Long = 0L,
    val stop: Long = 0L,
    val extra: CtrfSummaryExtra? = null
)

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
data class CtrfTool(val name: String = "", val version: String? = null)

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
data class CtrfResults(
    val tool: CtrfTool = CtrfTool(),
    val summary: CtrfSummary = CtrfSummary(),
    val tests: List<CtrfTest> = emptyList()
)

/** A CTRF report (https://ctrf.io): tool, summary and tests. */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
data class CtrfReport(
    val reportFormat: String = "CTRF",
    val specVersion: String = "0.0.0",
    @get:JsonProperty("results") val results: CtrfResults = CtrfResults(),
    val generatedBy: String? = null
) {
    @JsonIgnore
    fun testCount(): Int = results.tests.size
}
