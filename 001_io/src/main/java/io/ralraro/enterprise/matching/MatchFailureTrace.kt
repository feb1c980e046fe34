/*
 * Describes one failing leaf together with its ancestors, root first. describe prints the leaf's
 * prefixed path and its message. If any node in the chain has a matcher expression, it appends a
 * matcher path built by describeTrail from those nodes only.
 */
package io.ralraro.enterprise.matching

import io.ralraro.core.BreadCrumb

internal data class MatchFailureTrace(
    val nodes: List<MatchFailureNode>,
    val message: String
) {

    fun describe(parentPath: BreadCrumb, ctx: MatcherContext, indent: String) : String {
        // The leaf is the last node, and last() throws if the list is empty.
        // collectLeafMatchFailures always appends the leaf, so the list it builds is never empty.
        val leaf = nodes.last()

        val matcherNodes = nodes.filter { it.matcherExpression != null }
        val matcherPathSuffix = if (matcherNodes.isNotEmpty()) {
            val trail = describeTrail(matcherNodes, parentPath, ctx, "$indent  ")
            "\n\n" + indent + "Matcher path to this failure:\n\n" + trail
        } else {
            ""
        }
        return buildString {
            append("$indent>> ${ctx.prefixPath(leaf.path)}")
            append("\n\n")
            append(message.prependIndent(indent))
            append(matcherPathSuffix)
        }
    }

    // One line per matcher hop, each labelled with the path relative to the previous matcher node.
    private fun describeTrail(trail: List<MatchFailureNode>, parentPath: BreadCrumb, ctx: MatcherContext, indent: String): String {
        val start = trail.first()
        // The first hop is labelled with the caller's parentPath, not the first matcher node's own
        // path.
        val firstLine = indent + ctx.prefixPath(parentPath) + ": ${start.matcherExpression}"
        val rest = trail.zipWithNext { from, to ->
            val relative = to.path.value.trimCrumb(from.path.value).removePrefix(".")
            // An empty relative path means the next matcher sits at the same location as the
            // previous one, so only the arrow and expression are printed.
            if (relative.isEmpty()) {
                "$indent→ ${to.matcherExpression}"
            } else {
                "$indent→ $relative: ${to.matcherExpression}"
            }
        }
        return (listOf(firstLine) + rest).joinToString("\n")
    }
}
