/*
 * Records the outcome of a contains check, where a null failure means success. resolve turns it
 * into a MatchResult through ContainsFailure.describe, and toResult turns it into a
 * TemplateMatchResult of failure nodes. The companion builds either a success or a single-message
 * mismatch.
 */
package io.ralraro.enterprise.matching

import io.ralraro.core.BreadCrumb

internal data class ContainsExecution(
    val failure: ContainsFailure? = null
) {
    fun resolve(ctx: MatcherContext): MatchResult {
        return failure?.describe(ctx) ?: MatchResult.MatchSuccess(ctx)
    }

    fun toResult(testKey: BreadCrumb, assertionDescription: String): TemplateMatchResult =
        failure?.let { details ->
            TemplateMatchResult(
                if (details.details.isEmpty()) {
                    // With no detail nodes, the summary becomes one node at testKey.
                    listOf(
                        MatchFailureNode(
                            path = testKey,
                            matcherExpression = assertionDescription,
                            message = details.summary.message
                        )
                    )
                } else if (details.completeMatchCount > 0 && details.partialMatchExpression != null) {
                    // When at least one item matched completely and a partial-match expression
                    // exists, the details are nested as children of one parent node that carries
                    // the expression. For example, completeMatchCount 1 with an expression set
                    // gives one node with children.
                    listOf(
                        MatchFailureNode(
                            path = testKey,
                            matcherExpression = assertionDescription,
                            message = details.summary.message,
                            children = details.details,
                            nestedPartialMatchExpression = details.partialMatchExpression
                        )
                    )
                } else {
                    // Otherwise the detail nodes are reported flat, without a summary node.
                    details.details
                },
                successfulAssertions = details.successfulAssertions
            )
        } ?: TemplateMatchResult.createMatched()

    companion object {
        fun empty(): ContainsExecution = ContainsExecution()

        // A mismatch built here has no details, so toResult yields a single node and describe
        // yields just the message.
        fun forMismatch(message: String, path: BreadCrumb) =
            ContainsExecution(ContainsFailure(TemplateFailure(message, path)))
    }
}
