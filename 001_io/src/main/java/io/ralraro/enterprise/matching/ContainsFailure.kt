/*
 * Describes a failed contains check as a summary message and path plus optional per-item failure
 * nodes. describe returns one failure MatchResult at the summary path. Its message is the summary,
 * then a blank line, then either a partial-match section grouped by array item or each detail's
 * truncated rendering.
 */
package io.ralraro.enterprise.matching

import io.ralraro.core.BreadCrumb

internal data class ContainsFailure(
    val summary: TemplateFailure,
    val details: List<MatchFailureNode> = emptyList(),
    val successfulAssertions: Int = 0,
    val includePartialMatchCaption: Boolean = true,
    val partialMatchExpression: String? = null,
    val completeMatchCount: Int = 0,
) {

    fun describe(matcherContext: MatcherContext): MatchResult {
        val detailMessage = details.takeIf { it.isNotEmpty() }
            ?.let {
                // The grouped form requires both the caption flag and a non-null expression;
                // otherwise the details are joined by blank lines at a two-space indent.
                val content = if (includePartialMatchCaption && partialMatchExpression != null) {
                    describePartialMatches(it, partialMatchExpression, matcherContext)
                } else {
                    it.joinToString("\n\n") { detail -> detail.truncateFailureNodes(summary.path, indent = "  ") }
                }
                "\n\n$content"
            }.orEmpty()

        // Example: "No item matched" with details becomes "No item matched." followed by the
        // details. With no details, the message is unchanged and detailMessage is empty.
        val punctuation = if (details.isNotEmpty() && !summary.message.endsWith('.')) "." else ""

        return MatchResult.failure(
            message = "${summary.message}$punctuation$detailMessage",
            path = summary.path,
            context = matcherContext
        )
    }

    private fun describePartialMatches(
        details: List<MatchFailureNode>,
        expression: String,
        matcherContext: MatcherContext
    ): String {
        // groupBy keeps indices in first-appearance order, and all nodes without an index share
        // one null group.
        val grouped = details.groupBy { it.arrayItemIndex }

        return buildString {
            append("Errors from items that partially matched $expression:")
            append("\n\n")
            append(grouped.entries.joinToString("\n\n") { (index, entryDetails) ->
                val iterationBreadcrumb = if (index != null) {
                    matcherContext.prefixPath(summary.path.crumbAt(index))
                } else {
                    matcherContext.prefixPath(summary.path)
                }
                val contents = entryDetails.flatMap { it.collectLeafMatchFailures(summary.path, matcherContext, indent = "    ") }
                    .joinToString("\n\n")
                "  • ${iterationBreadcrumb}\n\n${contents}"
            })
        }
    }
}
