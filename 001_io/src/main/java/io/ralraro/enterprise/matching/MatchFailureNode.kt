/*
 * Renders a tree of match failures as indented text, in two ways. truncateFailureNodes dumps every
 * node, with each path shown relative to its parent. collectLeafMatchFailures flattens the tree
 * into one block per failing leaf and passes the chain of ancestors to MatchFailureTrace. A node
 * with both a nested partial-match expression and a message is handled by describePartialMatch
 * instead. That method groups the node's children by arrayItemIndex and calls
 * collectLeafMatchFailures again for each child.
 */
package io.ralraro.enterprise.matching

import io.ralraro.core.BreadCrumb

/**
 * A node in the match-failure tree. [path] locates this node relative to its parent
 * (a single field token such as `.id`, or a bracket expression such as `[1]` / `['.']`).
 *
 * [arrayItemIndex] and [nestedPartialMatchExpression] annotate nodes beneath an array that
 * itself carries a partial-match directive, so the describer can group per-item failures.
 */
data class MatchFailureNode(
    val path: BreadCrumb,
    val matcherExpression: String? = null,
    val message: String? = null,
    val children: List<MatchFailureNode> = emptyList(),
    val arrayItemIndex: Int? = null,
    val nestedPartialMatchExpression: String? = null
) {

    /**
     * Each child gets this node's path as its parent, so its breadcrumb is relative to this node.
     * If the breadcrumb is empty but a matcher exists, only "→ should match" is printed. If both
     * are absent, the header is empty.
     */
    fun truncateFailureNodes(parentPath: BreadCrumb, indent: String): String {
        val breadcrumb = path.value.trimCrumb(parentPath.value)
        val expSuffix = matcherExpression?.let { " — should match $it" }.orEmpty()

        val header =
            when {
                breadcrumb.isNotEmpty() -> "$indent>> $breadcrumb$expSuffix"
                matcherExpression != null -> "$indent→ should match $matcherExpression"
                else -> ""
            }
        val body = message?.let { "\n\n${it.prependIndent(indent)}" }.orEmpty()
        val childStr =
            children.joinToString(separator = "\n") { child ->
                child.truncateFailureNodes(path, "$indent  ")
            }
        // Children that render only whitespace add nothing, so no trailing newline is left behind.
        val childSection = if (childStr.isBlank()) "" else "\n$childStr"

        return header + body + childSection
    }

    fun collectLeafMatchFailures(
        parentPath: BreadCrumb,
        ctx: MatcherContext,
        indent: String,
        trail: List<MatchFailureNode> = emptyList(),
    ): List<String> {
        // Holds the chain from the root down to this node. The trail passed to children includes
        // this node, and the trail passed to describePartialMatch does not.
        val nodes = trail + this

        // Recursion stops here for partial-match nodes, and their children are reported per item
        // rather than flattened.
        if (this.nestedPartialMatchExpression != null && this.message != null)
            return listOf(
                describePartialMatch(
                    crumb = parentPath,
                    ctx = ctx,
                    indentLevel = indent,
                    trail = trail
                )
            )

        val leafMsg = message?.let {
            listOf(MatchFailureTrace(nodes, it).describe(parentPath, ctx, indent))
        }.orEmpty()

        // Children reuse the same parentPath and indent, so leaves at any depth print at one
        // level, each carrying its own chain.
        val childrenMsg = children.flatMap { child ->
            child.collectLeafMatchFailures(parentPath, ctx, indent, nodes)
        }

        // Failure with neither message nor informative children
        return (leafMsg + childrenMsg).ifEmpty {
            listOf(
                MatchFailureTrace(
                    nodes,
                    "The array item did not completely satisfy the matcher."
                ).describe(parentPath, ctx, indent)
            )
        }
    }

    private fun describePartialMatch(
        crumb: BreadCrumb,
        ctx: MatcherContext,
        indentLevel: String,
        trail: List<MatchFailureNode>
    ): String {
        val expressionList = requireNotNull(nestedPartialMatchExpression)
        val failureList = children
        // groupBy keeps indices in first-seen order. For example, children with indices 1, 1 and
        // null form two groups: two nodes under crumbAt(1), and one under this node's own path.
        val grouped = failureList.groupBy { it.arrayItemIndex }
        val sub = grouped.entries.joinToString("\n\n") { (index, items) ->
            val header = index?.let {
                ctx.prefixPath(path.crumbAt(it))
            } ?: ctx.prefixPath(path)
            // Items are indented four more spaces and keep the original parentPath. The trail gets
            // this node appended, so their matcher paths include the partial-match expression.
            val body = items.flatMap { node ->
                node.collectLeafMatchFailures(crumb, ctx, "$indentLevel    ", trail + this)
            }.joinToString("\n\n")
            "$indentLevel  • $header\n\n$body"
        }

        // Lays out the node path, the message, a line naming the partial-match expression, and
        // then the bulleted per-item sections.
        return buildString {
            append("$indentLevel>> ${ctx.prefixPath(path)}")
            append("\n\n")
            append((message ?: "").prependIndent(indentLevel))
            append("\n\n")
            append("${indentLevel}Errors from items that partially matched $expressionList:")
            append("\n\n")
            append(sub)
        }
    }
}
