/*
 * Wraps the per-operation results of a gRPC contract-test run and computes the coverage and
 * absolute-coverage figures once, at construction, using the shared core report helpers.
 */
package io.ralraro.grpc.coverage2

import io.ralraro.core.report.calculateAbsoluteCoverage
import io.ralraro.core.report.calculateCoverage
import io.ralraro.core.report.toCoverageReportSpecifications
import io.ralraro.grpc.coverage.GrpcTestResultRecord
import io.ralraro.reporter.ctrf.CoverageReportSpecification
import io.ralraro.reporter.ctrf.model.CoverageReportOperation
import io.ralraro.reporter.model.GrpcAPIOperation

data class GrpcCoverageReport(
    val coverageOperations: List<CoverageReportOperation<GrpcAPIOperation, GrpcTestResultRecord>>,
) {
    val coverage: Int = calculateCoverage(coverageOperations)
    val absoluteCoverage: Int = calculateAbsoluteCoverage(coverageOperations)

    /**
     * Builds a new specification list on each call from the same operations behind the two
     * figures.
     */
    fun toSpecifications(): List<CoverageReportSpecification> = toCoverageReportSpecifications(coverageOperations)
}
