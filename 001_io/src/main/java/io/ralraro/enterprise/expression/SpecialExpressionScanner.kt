/*
 * Walks a JSON-like tree and sorts each string value into template value, substitution, matcher or
 * pattern token, returning one pointer-tagged occurrence per flagged string. The traversal is
 * delegated to a Traverser built on the same adapter, so strings are read the same way the tree is
 * walked. findOccurrences takes a different route: it reports every node recorded in a template
 * trace index as a template value without inspecting any strings. Pattern tokens can be left out
 * through skipPatternTokens.
 */
package io.ralraro.enterprise.expression

import io.ralraro.core.BreadCrumb
import io.ralraro.core.Resolver
import io.ralraro.core.Substitution
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.isDollarMethodOrLookup
import io.ralraro.core.pattern.isPatternToken
import io.ralraro.core.value.StringValue
import io.ralraro.enterprise.expression.ExpressionKind.MATCHER
import io.ralraro.enterprise.expression.ExpressionKind.PATTERN_TOKEN
import io.ralraro.enterprise.expression.ExpressionKind.SUBSTITUTION
import io.ralraro.enterprise.expression.ExpressionKind.TEMPLATE_VALUE
import io.ralraro.enterprise.interpolation.ExpressionResolver
import io.ralraro.enterprise.json.template.JsonLikeAdapter
import io.ralraro.enterprise.matching.Matcher
import io.ralraro.enterprise.matching.MatcherContext
import io.ralraro.enterprise.template.TemplateResult
import io.ralraro.enterprise.template.trace.TemplateTraceIndex
import io.ralraro.enterprise.traversal.Traverser

@Suppress("DEPRECATION")
class SpecialExpressionScanner<N>(
    private val adapter: JsonLikeAdapter<N>,
    private val skipPatternTokens: Boolean = false,
    private val settings: ExpressionResolver = ExpressionResolver(),
) {
    private val traverser = Traverser(adapter)

    /**
     * A null index yields an empty list, and each key of the index's nodes map becomes one
     * TEMPLATE_VALUE occurrence.
     */
    fun findOccurrences(index: TemplateTraceIndex<*>?): List<SpecialExpressionOccurrence> {
        return if (index == null) listOf()
        else index.nodes.keys.map { pointer -> SpecialExpressionOccurrence(pointer, TEMPLATE_VALUE) }
    }

    /**
     * Nodes whose asString is null, and strings that fit no kind, are skipped, so results are only
     * flagged strings in traversal order.
     */
    fun scan(node: N): List<SpecialExpressionOccurrence> {
        val occurrences = mutableListOf<SpecialExpressionOccurrence>()
        traverser.traverse(node) { current, pointer ->
            val string = adapter.asString(current) ?: return@traverse
            val kind = classify(string) ?: return@traverse
            occurrences.add(SpecialExpressionOccurrence(pointer, kind))
        }
        return occurrences
    }

    /**
     * The first matching check wins, so a string that both resolves as a template and contains a
     * lookup is reported only as TEMPLATE_VALUE.
     */
    private fun classify(string: String): ExpressionKind? = when {
        isTemplateValue(string) -> TEMPLATE_VALUE
        isSubstitution(string) -> SUBSTITUTION
        isMatcher(string) -> MATCHER
        isPatternToken(string) && skipPatternTokens.not() -> PATTERN_TOKEN
        else -> null
    }

    /**
     * The cheap check for the template start sequence avoids calling the resolver on plain
     * strings, and only a Success result counts.
     */
    private fun isTemplateValue(string: String): Boolean {
        val containsExpression = string.contains(TEMPLATE_START)
        if (containsExpression.not()) return false

        return settings.resolve(string) is TemplateResult.Success
    }

    private fun isMatcher(string: String): Boolean {
        val looksLikeMatcher = isDollarMethodOrLookup(string)
        if (looksLikeMatcher.not()) return false

        // A trial match runs against the registry with an empty breadcrumb and a fresh Resolver,
        // and only a HasValue result marks the string as a matcher.
        val result = Matcher.REGISTRY.match(
            breadCrumb = BreadCrumb.from(),
            value = StringValue(string),
            context = MatcherContext(Resolver()),
        )
        return result is HasValue
    }

    private fun isSubstitution(string: String): Boolean {
        return Substitution.isOrContainsLookup(string) || Substitution.isOrContainsCapture(string)
    }

    private companion object {
        const val TEMPLATE_START = "\${"
    }
}
