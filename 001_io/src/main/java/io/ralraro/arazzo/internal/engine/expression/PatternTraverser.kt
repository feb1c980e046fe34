/*
 * Flattens a pattern tree into a map from lookup-path keys to PatternEntry values, with one entry
 * per visited node. Each visit method extends the Resolver's dictionaryLookupPath for the child it
 * enters and merges the child's map into its own with putAll, so a later entry under the same key
 * replaces an earlier one. The traverseKind chosen at construction decides how object properties
 * and list items extend the path. Recursion goes through visitPattern, and the dispatcher property
 * exposes the supplied consumer.
 */
package io.ralraro.arazzo.internal.engine.expression

import io.ralraro.conversions.OptionalBodyPattern
import io.ralraro.core.KeyWithPattern
import io.ralraro.core.NoBodyPattern
import io.ralraro.core.Resolver
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.AnyOfPattern
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.JSONArrayPattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ScalarType
import io.ralraro.core.pattern.withPatternDelimiters
import io.ralraro.enterprise.runtime.pattern.DeferredPattern2

class PatternTraverser(
    private val consumer: PatternDispatcher<Map<String, PatternEntry>, Unit>,
    private val traverseKind: FlattenMode = FlattenMode.NORMAL
) : PatternVisitor2<Map<String, PatternEntry>, Unit> {
    override val dispatcher: PatternDispatcher<Map<String, PatternEntry>, Unit>
        get() = consumer

    companion object LookupPaths {
        // Optional markers are dropped and wildcard array indexes become the first index
        private val replacements = listOf("?" to "", "[*]" to ARRAY_ITEM_INDEX)

        /**
         * Applies both replacements in order, then strips a leading dot. For example,
         * ".items[*].name?" becomes "items[0].name".
         */
        fun toPathKey(path: String) = replacements.fold(path) { p, (k, v) -> p.replace(k, v) }.removePrefix(".")

        /**
         * Tests the raw path before toPathKey strips these markers, so the PatternEntry flag keeps
         * what the key no longer shows.
         */
        fun Resolver.hasOptionalOrArray() = "?" in dictionaryLookupPath || "[*]" in dictionaryLookupPath

        /**
         * The extension compiles to the same JVM signature as this function, so it needs its own
         * JVM name.
         */
        @JvmName("hasOptionalOrArrayOf")
        fun hasOptionalOrArray(resolver: Resolver) = resolver.hasOptionalOrArray()
    }

    /**
     * Throws IllegalArgumentException unless built with FLATTEN. The delimited alias is added to
     * the lookup path before any keys are built.
     */
    fun visitWithInitialAlias(rootPattern: Pattern, baseResolver: Resolver, typeAlias: String): Map<String, PatternEntry> {
        require(traverseKind == FlattenMode.FLATTEN) { "TraverseKind.FLATTEN is required for visitWithInitialAlias" }
        val updated = baseResolver.updateLookupPath(withPatternDelimiters(typeAlias))
        return visitPattern(rootPattern, PatternVisitorContext(updated, Unit))
    }

    fun visitWithResolver(rootPattern: Pattern, baseResolver: Resolver): Map<String, PatternEntry> =
        visitPattern(rootPattern, PatternVisitorContext(baseResolver, Unit))

    override fun visitScalar(type: ScalarType, context: PatternVisitorContext<Unit>): Map<String, PatternEntry> =
        visitLeaf(type, context)

    override fun visitObject(pattern: JSONObjectPattern, context: PatternVisitorContext<Unit>): Map<String, PatternEntry> {
        return buildMap {
            putAll(visitLeaf(pattern, context))
            // Each property gets its own resolver derived from the object's resolver, so sibling
            // paths do not build on each other.
            pattern.pattern.forEach { (k, v) ->
                val nextResolver = resolveChildPath(context.resolver, pattern.typeAlias, KeyWithPattern(k, v))
                putAll(visitPattern(v, context.withResolver(nextResolver)))
            }
        }
    }

    override fun visitList(pattern: ListPattern, context: PatternVisitorContext<Unit>): Map<String, PatternEntry> {
        // In FLATTEN mode the item path ends in "[*]", so item keys contain "[0]" and their
        // entries are flagged.
        val nextResolver = resolveArrayItemPath(context.resolver, pattern, pattern.pattern)
        return buildMap {
            putAll(visitLeaf(pattern, context))
            putAll(visitLeaf(pattern.pattern, context.withResolver(nextResolver)))
            // No key is passed here, so in FLATTEN mode the item is visited at the same path as
            // the entry above, and its own leaf replaces that entry.
            putAll(visitPattern(pattern.pattern, context.withResolver(resolveChildPath(nextResolver, pattern.pattern.typeAlias))))
        }
    }

    override fun visitJsonArray(pattern: JSONArrayPattern, context: PatternVisitorContext<Unit>): Map<String, PatternEntry> =
        buildMap {
            putAll(visitLeaf(pattern, context))
            pattern.pattern.forEach { item ->
                val nextResolver = context.resolver.updateLookupPathForArrayItem(pattern, item)
                putAll(visitPattern(item, context.withResolver(nextResolver)))
            }
        }

    override fun visitAny(pattern: AnyPattern, context: PatternVisitorContext<Unit>): Map<String, PatternEntry> =
        visitOneOf(pattern, pattern.pattern, context)

    private fun visitOneOf(pattern: Pattern, options: List<Pattern>, context: PatternVisitorContext<Unit>): Map<String, PatternEntry> {
        val hasNull = options.any { it == NullPattern }
        // A nullable union adds "?" only for its options. The union's own leaf keeps the original
        // path and flag.
        val nextResolver = if (hasNull) {
            context.resolver.copy(dictionaryLookupPath = context.resolver.dictionaryLookupPath + "?")
        } else {
            context.resolver
        }
        return buildMap {
            putAll(visitLeaf(pattern, context))
            // Boolean ordering puts false before true, so NullPattern options are visited first.
            // Non-null options come later and replace their entries under shared keys. The sort is
            // stable, so non-null options keep their relative order.
            options.sortedWith(NonNullFirstComparator()).forEach {
                putAll(visitPattern(it, context.withResolver(nextResolver)))
            }
        }
    }

    /**
     * Unknown pattern types become a single leaf with no descent into children.
     */
    override fun visitGeneric(pattern: Pattern, context: PatternVisitorContext<Unit>): Map<String, PatternEntry> {
        return when (pattern) {
            is OptionalBodyPattern -> visitOptionalBody(pattern, context)
            is AnyOfPattern -> visitOneOf(pattern, pattern.pattern, context)
            else -> {
                logger.debug("Resolving pattern as generic: ${pattern.javaClass.simpleName}")
                visitLeaf(pattern, context)
            }
        }
    }

    override fun visitEnterprise(pattern: DeferredPattern2, context: PatternVisitorContext<Unit>): Map<String, PatternEntry> {
        // A deferred pattern is expanded through the pattern it stands for.
        return visitPattern(pattern.delegate(), context)
    }

    private fun visitOptionalBody(pattern: OptionalBodyPattern, context: PatternVisitorContext<Unit>): Map<String, PatternEntry> {
        // Throws IllegalStateException when every option is NoBodyPattern. Later non-body options
        // are ignored.
        val bodyPattern = pattern.pattern.pattern.firstOrNull { it !is NoBodyPattern } ?: error("No body pattern found in optional body")
        // No leaf is added for the optional wrapper itself, and every body entry is flagged
        // through the "?".
        val nextResolver = context.resolver.copy(dictionaryLookupPath = context.resolver.dictionaryLookupPath + "?")
        return visitPattern(bodyPattern, context.withResolver(nextResolver))
    }

    private fun visitLeaf(pattern: Pattern, context: PatternVisitorContext<Unit>): Map<String, PatternEntry> {
        // Returns a one-entry map, which callers merge into their results.
        val entry = PatternEntry(context.resolver.hasOptionalOrArray(), pattern)
        return mapOf(toPathKey(context.resolver.dictionaryLookupPath) to entry)
    }

    /**
     * FLATTEN mode adds only the property key and ignores typeAlias. Without a key, the resolver
     * comes back unchanged.
     */
    private fun resolveChildPath(resolver: Resolver, typeAlias: String? = null, keyWithPattern: KeyWithPattern? = null): Resolver {
        return if (traverseKind == FlattenMode.FLATTEN) {
            if (keyWithPattern != null) resolver.updateLookupForParam(keyWithPattern.key) else resolver
        } else {
            resolver.updateLookupPath(typeAlias, keyWithPattern)
        }
    }

    private fun resolveArrayItemPath(resolver: Resolver, pattern: Pattern, itemPattern: Pattern): Resolver {
        return if (traverseKind == FlattenMode.FLATTEN) {
            resolver.updateLookupForParam("[*]")
        } else {
            resolver.updateLookupPathForArrayItem(pattern, itemPattern)
        }
    }

    private class NonNullFirstComparator : Comparator<Pattern> {
        /**
         * Maps each pattern to false for NullPattern and true otherwise, then compares those
         * booleans.
         */
        override fun compare(o1: Pattern, o2: Pattern): Int = compareValues(o1 != NullPattern, o2 != NullPattern)
    }
}
