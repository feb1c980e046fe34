/*
 * Holds the per-operation results of mock usage. It derives the relative and absolute coverage
 * figures once, at construction. toSpecifications regroups the same operations into report
 * specifications, and the mock report writer consumes them.
 */
package io.ralraro.async.internal.coverage

import io.ralraro.async.internal.report.AsyncTestResultRecord
import io.ralraro.core.report.calculateAbsoluteCoverage
import io.ralraro.core.report.calculateCoverage
import io.ralraro.core.report.toCoverageReportSpecifications
import io.ralraro.reporter.ctrf.CoverageReportSpecification
import io.ralraro.reporter.ctrf.model.CoverageReportOperation
import io.ralraro.reporter.model.AsyncAPIOperation

data class AsyncMockUsageReport(
    val coverageOperations: List<CoverageReportOperation<AsyncAPIOperation, AsyncTestResultRecord>>
) {
    /**
     * Computed eagerly from the list as given, not recomputed later.
     */
    val coverage = coverageOperations.calculateCoverage()
    val absoluteCoverage = coverageOperations.calculateAbsoluteCoverage()

    fun toSpecifications(): List<CoverageReportSpecification> {
        return coverageOperations.toCoverageReportSpecifications()
    }
}
