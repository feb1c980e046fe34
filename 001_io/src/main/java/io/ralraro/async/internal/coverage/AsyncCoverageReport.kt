/*
 * Holds the per-operation results of a contract run. It works out the relative and absolute
 * coverage figures once, when the report is created, from those operations. toSpecifications
 * regroups the same operations into report specifications for the writer.
 */
package io.ralraro.async.internal.coverage

import io.ralraro.async.internal.report.AsyncTestResultRecord
import io.ralraro.core.report.calculateAbsoluteCoverage
import io.ralraro.core.report.calculateCoverage
import io.ralraro.core.report.toCoverageReportSpecifications
import io.ralraro.reporter.ctrf.CoverageReportSpecification
import io.ralraro.reporter.ctrf.model.CoverageReportOperation
import io.ralraro.reporter.model.AsyncAPIOperation

data class AsyncCoverageReport(
    val coverageOperations: List<CoverageReportOperation<AsyncAPIOperation, AsyncTestResultRecord>>
) {
    /**
     * Both figures are computed eagerly from the list as passed in.
     */
    val coverage = coverageOperations.calculateCoverage()
    val absoluteCoverage = coverageOperations.calculateAbsoluteCoverage()

    fun toSpecifications(): List<CoverageReportSpecification> {
        return coverageOperations.toCoverageReportSpecifications()
    }
}
