/*
 * Gathers specifications and test result records from concurrent callers under the instance lock,
 * then compares them for coverage. coverageReport flattens the operations of the recorded results
 * into a tested set and subtracts it from every operation the specifications expose.
 */
package io.ralraro.graphql.files.reporting

import io.ralraro.core.RalraroConfig
import io.ralraro.graphql.field.GraphQLSpecification
import io.ralraro.graphql.files.coverage.GraphQLCoverageReport
import io.ralraro.reporter.ctrf.model.CtrfTestResultRecord

/** Gathers the results of a GraphQL contract test run and the operations of its specifications. */
class GraphQLReporter(val ralraroConfig: RalraroConfig) {
    private val specifications = mutableListOf<GraphQLSpecification>()
    private val results = mutableListOf<CtrfTestResultRecord>()

    @Synchronized
    fun addSpecifications(specs: List<GraphQLSpecification>) {
        specifications.addAll(specs)
    }

    @Synchronized
    fun addTestResult(record: CtrfTestResultRecord) {
        results.add(record)
    }

    @Synchronized
    fun coverageReport(): GraphQLCoverageReport {
        val tested = results.flatMap { it.operations }.toSet()
        // Set subtraction: spec operations {A, B, C} with tested {A, D} leave {B, C}, so the
        // untested count is 2.
        val untested = specifications.flatMap { it.toApiOperations() }.toSet() - tested
        return GraphQLCoverageReport(results.toList(), untested.size)
    }
}
