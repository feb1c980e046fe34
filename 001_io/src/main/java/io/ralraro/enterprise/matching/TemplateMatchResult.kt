/*
 * Accumulates the outcome of matching a template as a list of failure nodes and a count of
 * successful assertions. No method mutates a result; merge, addFailure and combine return a new
 * instance or the unchanged receiver.
 */
package io.ralraro.enterprise.matching

import io.ralraro.core.BreadCrumb

data class TemplateMatchResult(
    val failures: List<MatchFailureNode> = emptyList(),
    val successfulAssertions: Int = 0
) {
    /**
     * Concatenates the failures in order and sums the counts, so 2 and 3 successes give 5.
     */
    fun merge(other: TemplateMatchResult): TemplateMatchResult {
        return TemplateMatchResult(
            failures = this.failures + other.failures,
            successfulAssertions = this.successfulAssertions + other.successfulAssertions
        )
    }

    fun addFailure(breadCrumb: BreadCrumb, description: String, payloadItemIndex: Int? = null): TemplateMatchResult {
        // A result without failures has nothing to wrap
        if (hasNoFailures()) return this

        // Nests every current failure as children of one new node, leaving a single root failure
        // while the success count is kept.
        val failure = MatchFailureNode(path = breadCrumb, matcherExpression = description, children = this.failures, arrayItemIndex = payloadItemIndex)
        return copy(
            failures = listOf(failure)
        )
    }

    fun hasNoFailures(): Boolean = failures.isEmpty()

    /**
     * True only when something failed and at least one assertion succeeded.
     */
    fun isPartialMatch(): Boolean = !hasNoFailures() && successfulAssertions > 0

    companion object {
        fun createMatched(): TemplateMatchResult {
            return TemplateMatchResult(successfulAssertions = 1)
        }

        /**
         * Starts with zero successes, so a result built here is never a partial match.
         */
        fun createFailure(description: String?, breadCrumb: BreadCrumb, pattern: String? = null): TemplateMatchResult {
            return TemplateMatchResult(
                failures = listOf(MatchFailureNode(path = breadCrumb, message = description, matcherExpression = pattern)),
                successfulAssertions = 0
            )
        }

        fun combine(results: List<TemplateMatchResult>, displayPath: BreadCrumb): TemplateMatchResult {
            // Keep only the failures of partial matches; they provide the most useful details.
            // Without any, a single failure at the display path is reported.
            val failures = results.filter(TemplateMatchResult::isPartialMatch)
                .flatMap(TemplateMatchResult::failures)
                .ifEmpty { listOf(MatchFailureNode(path = displayPath)) }

            // Successes are summed over all results, including those whose failures were dropped,
            // so counts 0, 2 and 1 give 3.
            return TemplateMatchResult(
                failures = failures,
                successfulAssertions = results.sumOf(TemplateMatchResult::successfulAssertions)
            )
        }
    }
}
