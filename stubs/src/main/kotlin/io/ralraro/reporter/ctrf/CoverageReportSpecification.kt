// Stand-in for the missing shared library: io.ralraro.reporter.ctrf.CoverageReportSpecification (written from its callers).
package io.ralraro.reporter.ctrf

import io.ralraro.reporter.ctrf.model.CoverageReportOperation
import io.ralraro.reporter.ctrf.model.CtrfSpecConfig
import io.ralraro.reporter.ctrf.model.CtrfTestResultRecord
import io.ralraro.reporter.ctrf.model.ExecutionDetail

/** The operations of one specification, as they go into a CTRF report's execution details. */
data class CoverageReportSpecification(
    val specConfig: CtrfSpecConfig,
    val operations: List<CoverageReportOperation<*, *>>
) {
    val testResultRecords: List<CtrfTestResultRecord>
        get() = operations.flatMap { it.testResultRecords }.distinctBy { it.id }

    fun toExecutionDetail(): ExecutionDetail = ExecutionDetail(
        protocol = specConfig.protocol,
        specification = specConfig.specification,
        specType = specConfig.specType,
        sourceProvider = specConfig.sourceProvider,
        repository = specConfig.repository,
        branch = specConfig.branch,
        testType = specConfig.testType,
        operations = operations.map { it.toCtrfOperation() }
    )

    companion object {
        /** Groups operations by the specification they belong to, keeping their order. */
        fun from(operations: List<CoverageReportOperation<*, *>>): List<CoverageReportSpecification> =
            operations.groupBy { it.specConfig }.map { (config, ops) -> CoverageReportSpecification(config, ops) }
    }
}
