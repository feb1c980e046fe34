/*
 * Defines the matcher contract and a registry that turns values into matchers. resolveChildren
 * passes a MatcherContext through a matcher's children in list order, so each child sees the
 * context left by the result before it. resolveValue uses the resolution mode to choose between
 * data substitution and generating a value from a pattern. The REGISTRY companion builds its
 * MatcherRegistry lazily, and every lookup entry point forwards to findValueMatch or
 * findAllMatches.
 */
package io.ralraro.enterprise.matching

import io.ralraro.core.BreadCrumb
import io.ralraro.core.Resolver
import io.ralraro.core.matchers.MatcherResolutionMode
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.listFold
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value

interface Matcher {
    val isRecursive: Boolean
    fun children(context: MatcherContext): List<Matcher>
    fun toMatchResult(context: MatcherContext): MatchResult


    fun withResolvedPattern(pattern: Pattern, resolver: Resolver): Pattern

    fun resolveValue(
        pattern: Pattern,
        matcherResolutionContext: MatcherResolutionContext
    ): ReturnValue<Value> {
        // LOAD_TIME ignores the pattern and only substitutes data references; RUNTIME first lets
        // this matcher rewrite the pattern, then generates a value from the rewritten pattern.
        return when (matcherResolutionContext.mode) {
            MatcherResolutionMode.LOAD_TIME -> matcherResolutionContext.substituteDataReferences()
            MatcherResolutionMode.RUNTIME -> {
                val resolvedPattern = withResolvedPattern(pattern, matcherResolutionContext.resolver)
                matcherResolutionContext.generateValue(resolvedPattern)
            }
        }
    }

    fun resolveChildren(context: MatcherContext): MatchResult {
        return foldChildren(children(context), context) { matcher, newContext -> matcher.toMatchResult(newContext) }
    }

    fun <T : Matcher> foldChildren(
        children: List<T>,
        context: MatcherContext,
        f: (T, MatcherContext) -> MatchResult
    ): MatchResult {
        // With no children, the incoming context comes back unchanged as a success.
        if (children.isEmpty()) return MatchResult.Success(context)

        // Each child runs with the context of the result so far and is chained with then, so a
        // later child sees the state that earlier children left.
        val result = children.fold<T, MatchResult>(MatchResult.Success(context)) { result, matcher ->
            result.then(f(matcher, result.currentContext()))
        }
        return result
    }

    fun <T : Matcher> foldChildrenAll(
        children: List<T>,
        context: MatcherContext,
        f: (T, MatcherContext) -> MatchResult
    ): MatchResult {
        // Empty input yields a plain Success, not a Collecting result.
        if (children.isEmpty()) return MatchResult.Success(context)

        // Starts from Collecting and merges each child's outcome with collect instead of then;
        // each child still receives the current context.
        val result = children.fold<T, MatchResult>(MatchResult.Collecting(context)) { result, matcher ->
            result.collect(f(matcher, result.currentContext()))
        }
        return result
    }

    companion object REGISTRY {
        /**
         * The registry is built on first access, so the factories are created only when a lookup
         * happens.
         */
        private val matchers by lazy { buildMatchers() }

        /**
         * A null result means the registry produced no matcher for this key and value.
         */
        fun findValueMatch(key: BreadCrumb, value: Value, context: MatcherContext): ReturnValue<out Matcher>? {
            return matchers.match(key, value, context)
        }

        fun findAllMatches(
            key: BreadCrumb,
            map: Map<String, Value>,
            context: MatcherContext
        ): ReturnValue<List<Matcher>> {
            return matchers.matchAll(key, map, context)
        }

        /**
         * resolveMap, lookup, match and resolveRequestValue only forward their arguments.
         */
        fun resolveMap(key: BreadCrumb, map: Map<String, Value>, context: MatcherContext) = findAllMatches(key, map, context)

        fun lookup(key: BreadCrumb, value: Value, context: MatcherContext) = findValueMatch(key, value, context)

        fun match(breadCrumb: BreadCrumb, value: Value, context: MatcherContext) = findValueMatch(breadCrumb, value, context)

        fun resolveRequestValue(payload: Value, resolver: Resolver, path: String) = collectMatches(payload, resolver, path)

        fun collectMatches(value: Value, resolver: Resolver, key: String = ""): ReturnValue<List<Matcher>> {
            // One fresh context, with only the resolver set, is shared by every child lookup.
            val context = MatcherContext(resolver = resolver)
            // flatten is given matchSingle for each child value and its path; the resulting values
            // are cast to Matcher and combined by listFold into one ReturnValue holding the list.
            return flatten(value, key) { child, path ->
                matchSingle(context, value = child, key = path)
            }.values.map { it.ifValue { matcher -> matcher as Matcher } }.listFold()
        }

        fun resolveScalar(value: ScalarValue, pattern: Pattern, resolver: Resolver): Pattern {
            val context = MatcherContext(resolver = resolver)
            // An empty breadcrumb is used because a scalar has no key; with no match, the pattern
            // is returned as is.
            val matcher = findValueMatch(key = BreadCrumb.from(), value = value, context = context) ?: return pattern
            // Only a successful lookup delegates to the matcher's withResolvedPattern; a failure
            // or exception also leaves the pattern untouched.
            return when (matcher) {
                is HasValue -> matcher.value.withResolvedPattern(pattern, resolver)
                else -> pattern
            }
        }

        private fun matchSingle(context: MatcherContext, value: Value, key: String): Map<String, ReturnValue<out Matcher>> {
            // No match gives an empty map, so the path contributes nothing; otherwise the map
            // holds one entry keyed by the path.
            val matcher = findValueMatch(key = BreadCrumb(key), value = value, context = context) ?: return emptyMap()
            return mapOf(key to matcher)
        }

        private fun buildMatchers(): MatcherRegistry {
            // The factories are handed to MatcherRegistry in this order.
            return MatcherRegistry.createRegistry(
                listOf(
                    EqualsKeywordMatcher(),
                    NotEqualsPattern(),
                    RegexMatcherFactory(),
                    RepetitionMatcherFactory(),
                    DataTypeMatcherFactory(),
                    ContainsMatcherFactory(),
                    ArrayLengthMatcherFactory(),
                    CompositeMatcherParser()
                )
            )
        }
    }
}
