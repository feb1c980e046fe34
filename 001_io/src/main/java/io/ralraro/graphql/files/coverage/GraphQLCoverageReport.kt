package io.ralraro.graphql.files.coverage

import io.ralraro.reporter.ctrf.model.CtrfTestResultRecord

/**
 * Results of a contract test run. Operations of the specifications that no test reached count as
 * skipped, and in the total.
 */
data class GraphQLCoverageReport(
    val testResults: List<CtrfTestResultRecord>,
    val skippedCount: Int,
) {
    val totalCount: Int get() = testResults.size + skippedCount
}

/** Requests a mock served, with the operations no request reached counted as skipped. */
data class GraphQLMockUsageReport(
    val mockResults: List<CtrfTestResultRecord>,
    val mockSkipped: Int,
) {
    val mockTotal: Int get() = mockResults.size + mockSkipped
}
