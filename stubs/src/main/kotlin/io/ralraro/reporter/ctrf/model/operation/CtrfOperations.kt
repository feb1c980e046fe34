// Stand-in for the missing shared library: io.ralraro.reporter.ctrf.model.operation.OpenAPICtrfOperation,
// AsyncAPICtrfOperation, GraphQLCtrfOperation, GrpcCtrfOperation (written from their callers).
package io.ralraro.reporter.ctrf.model.operation

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import io.ralraro.reporter.ctrf.model.CtrfOperationMetrics
import io.ralraro.reporter.ctrf.model.CtrfRuleSnapshot
import io.ralraro.reporter.internal.dto.coverage.CoverageStatus
import io.ralraro.reporter.internal.dto.coverage.OmittedStatus
import io.ralraro.reporter.internal.dto.ctrf.CtrfOperation
import java.util.UUID

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
data class OpenAPICtrfOperation(
    val path: String = "",
    val method: String = "",
    val contentType: String? = null,
    val responseCode: Int = 0,
    val responseContentType: String? = null,
    override val testIds: Set<UUID> = emptySet(),
    override val coverageStatus: CoverageStatus? = null,
    override val omittedStatus: OmittedStatus? = null,
    val eligibleForCoverage: Boolean? = null,
    val metrics: CtrfOperationMetrics? = null,
    val reasons: List<CtrfRuleSnapshot>? = null
) : CtrfOperation {
    override fun withCoverage(testIds: Set<UUID>, coverageStatus: CoverageStatus, omittedStatus: OmittedStatus, eligibleForCoverage: Boolean, attempts: Int, matches: Int) =
        copy(testIds = testIds, coverageStatus = coverageStatus, omittedStatus = omittedStatus, eligibleForCoverage = eligibleForCoverage, metrics = CtrfOperationMetrics(attempts, matches))
}

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
data class AsyncAPICtrfOperation(
    val action: String = "",
    val channel: String = "",
    val operation: String = "",
    val protocol: String? = null,
    override val testIds: Set<UUID> = emptySet(),
    override val coverageStatus: CoverageStatus? = null,
    override val omittedStatus: OmittedStatus? = null,
    val eligibleForCoverage: Boolean? = null,
    val metrics: CtrfOperationMetrics? = null,
    val reasons: List<CtrfRuleSnapshot>? = null
) : CtrfOperation {
    override fun withCoverage(testIds: Set<UUID>, coverageStatus: CoverageStatus, omittedStatus: OmittedStatus, eligibleForCoverage: Boolean, attempts: Int, matches: Int) =
        copy(testIds = testIds, coverageStatus = coverageStatus, omittedStatus = omittedStatus, eligibleForCoverage = eligibleForCoverage, metrics = CtrfOperationMetrics(attempts, matches))
}

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
data class GraphQLCtrfOperation(
    val operationType: String = "",
    val operationName: String = "",
    override val testIds: Set<UUID> = emptySet(),
    override val coverageStatus: CoverageStatus? = null,
    override val omittedStatus: OmittedStatus? = null,
    val eligibleForCoverage: Boolean? = null,
    val metrics: CtrfOperationMetrics? = null,
    val reasons: List<CtrfRuleSnapshot>? = null
) : CtrfOperation {
    override fun withCoverage(testIds: Set<UUID>, coverageStatus: CoverageStatus, omittedStatus: OmittedStatus, eligibleForCoverage: Boolean, attempts: Int, matches: Int) =
        copy(testIds = testIds, coverageStatus = coverageStatus, omittedStatus = omittedStatus, eligibleForCoverage = eligibleForCoverage, metrics = CtrfOperationMetrics(attempts, matches))
}

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
data class GrpcCtrfOperation(
    val packageName: String = "",
    val service: String = "",
    val rpc: String = "",
    override val testIds: Set<UUID> = emptySet(),
    override val coverageStatus: CoverageStatus? = null,
    override val omittedStatus: OmittedStatus? = null,
    val eligibleForCoverage: Boolean? = null,
    val metrics: CtrfOperationMetrics? = null,
    val reasons: List<CtrfRuleSnapshot>? = null
) : CtrfOperation {
    override fun withCoverage(testIds: Set<UUID>, coverageStatus: CoverageStatus, omittedStatus: OmittedStatus, eligibleForCoverage: Boolean, attempts: Int, matches: Int) =
        copy(testIds = testIds, coverageStatus = coverageStatus, omittedStatus = omittedStatus, eligibleForCoverage = eligibleForCoverage, metrics = CtrfOperationMetrics(attempts, matches))
}
