/*
 * Collects specifications and served-request records through chainable add calls. build then
 * counts the specification operations that no record mentions as skipped. Both lists only grow.
 */
package io.ralraro.graphql.files.ctrf

import io.ralraro.graphql.field.GraphQLSpecification
import io.ralraro.graphql.files.coverage.GraphQLMockUsageReport
import io.ralraro.reporter.ctrf.model.CtrfTestResultRecord
import java.io.File

/** Builds the mock usage report of a GraphQL mock from the requests it served. */
class CtrfMockReport(val baseDirectory: File) {
    private val specifications = mutableListOf<GraphQLSpecification>()
    private val results = mutableListOf<CtrfTestResultRecord>()

    fun addSpecifications(specs: List<GraphQLSpecification>): CtrfMockReport = apply { specifications.addAll(specs) }

    fun addTestResults(records: List<CtrfTestResultRecord>): CtrfMockReport = apply { results.addAll(records) }

    fun build(): GraphQLMockUsageReport {
        val used = results.flatMap { it.operations }.toSet()
        // This is a set difference: 5 operations with 3 used leaves 2 skipped, and used operations
        // that are not in the specifications are ignored.
        val unused = specifications.flatMap { it.toApiOperations() }.toSet() - used
        return GraphQLMockUsageReport(results.toList(), unused.size)
    }
}
