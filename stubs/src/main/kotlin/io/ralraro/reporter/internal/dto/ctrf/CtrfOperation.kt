// Stand-in for the missing shared library: io.ralraro.reporter.internal.dto.ctrf.CtrfOperation (written from its callers).
package io.ralraro.reporter.internal.dto.ctrf

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import io.ralraro.reporter.ctrf.model.operation.AsyncAPICtrfOperation
import io.ralraro.reporter.ctrf.model.operation.GraphQLCtrfOperation
import io.ralraro.reporter.ctrf.model.operation.GrpcCtrfOperation
import io.ralraro.reporter.ctrf.model.operation.OpenAPICtrfOperation
import io.ralraro.reporter.internal.dto.coverage.CoverageStatus
import io.ralraro.reporter.internal.dto.coverage.OmittedStatus
import java.util.UUID

/** One operation of a CTRF report's execution details, with the tests that exercised it. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(value = OpenAPICtrfOperation::class, name = "openapi"),
    JsonSubTypes.Type(value = AsyncAPICtrfOperation::class, name = "asyncapi"),
    JsonSubTypes.Type(value = GraphQLCtrfOperation::class, name = "graphql"),
    JsonSubTypes.Type(value = GrpcCtrfOperation::class, name = "grpc")
)
interface CtrfOperation {
    val testIds: Set<UUID>
    val coverageStatus: CoverageStatus?
    val omittedStatus: OmittedStatus?

    /** This operation carrying the results of coverage. */
    fun withCoverage(testIds: Set<UUID>, coverageStatus: CoverageStatus, omittedStatus: OmittedStatus, eligibleForCoverage: Boolean, attempts: Int, matches: Int): CtrfOperation
}
