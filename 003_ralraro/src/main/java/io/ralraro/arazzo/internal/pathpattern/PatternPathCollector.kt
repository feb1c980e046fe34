/*
 * Walks a pattern tree and maps the lookup path of each visited node to a PatternEntry holding
 * that node and a wildcard flag. Each handler adds an entry for the current node at the resolver's
 * dictionaryLookupPath. It then recurses into the children with a resolver extended for each
 * child, so path state travels down each branch through the context. Results merge with putAll, so
 * a later entry for the same path replaces an earlier one.
 */
package io.ralraro.arazzo.internal.pathpattern

import io.ralraro.arazzo.internal.correlation.CustomPattern
import io.ralraro.core.KeyWithPattern
import io.ralraro.core.Resolver
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.JSONArrayPattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ScalarType
import io.ralraro.core.pattern.SequenceType
import io.ralraro.core.pattern.withPatternDelimiters

class PatternPathCollector(override val dispatcher: PatternInvoker<Map<String, PatternEntry>, Unit>, private val flattenMode: FlattenMode = FlattenMode.NORMAL): PatternVisitor<Map<String, PatternEntry>, Unit> {
    /**
     * This is only valid in FLATTEN mode. The walk starts from the given path wrapped by
     * withPatternDelimiters, not from the resolver's current lookup path.
     */
    fun visitWithInitialAlias(pattern: Pattern, resolver: Resolver, path: String): Map<String, PatternEntry> {
        if (flattenMode != FlattenMode.FLATTEN) throw IllegalArgumentException("TraverseKind.FLATTEN is required for visitWithInitialAlias")
        val updatedResolver = resolver.updateLookupPath(withPatternDelimiters(path))
        val context = PatternVisitorContext(updatedResolver, Unit)
        return dispatchPattern(pattern, context)
    }

    fun visit(pattern: Pattern, resolver: Resolver): Map<String, PatternEntry> {
        val context = PatternVisitorContext(resolver, Unit)
        return dispatchPattern(pattern, context)
    }

    override fun dispatchScalar(pattern: ScalarType, context: PatternVisitorContext<Unit>): Map<String, PatternEntry> {
        return singleEntry(pattern, context)
    }

    override fun dispatchJsonObject(pattern: JSONObjectPattern, context: PatternVisitorContext<Unit>): Map<String, PatternEntry> {
        return buildMap {
            putAll(singleEntry(pattern, context))
            pattern.pattern.forEach { (key, nextPattern) ->
                val keyWithPattern = KeyWithPattern(key, nextPattern)
                // Each key extends the object's own resolver, so sibling keys never stack onto one
                // another's paths.
                putAll(dispatchPattern(nextPattern, context.withResolver(context.resolver.updateLookup(pattern.typeAlias, keyWithPattern))))
            }
        }
    }

    override fun dispatchList(pattern: ListPattern, context: PatternVisitorContext<Unit>): Map<String, PatternEntry> {
        // nextResolver points at the element position: [*] is appended in FLATTEN mode, otherwise
        // updateLookupPath is called with the list and its element.
        val nextResolver = context.resolver.updateSequenceLookup(pattern, pattern.pattern)
        return buildMap {
            putAll(singleEntry(pattern, context))
            putAll(singleEntry(pattern.pattern, context.withResolver(nextResolver)))
            // In FLATTEN mode the null key leaves nextResolver unchanged, so this walk starts at
            // the same element path as the entry above.
            putAll(dispatchPattern(pattern.pattern, context.withResolver(nextResolver.updateLookup(pattern.pattern.typeAlias, null))))
        }
    }

    override fun dispatchJsonArray(pattern: JSONArrayPattern, context: PatternVisitorContext<Unit>): Map<String, PatternEntry> {
        return buildMap {
            putAll(singleEntry(pattern, context))
            pattern.pattern.forEach { nextPattern ->
                val nextContext = context.withResolver(context.resolver.updateLookupPath(pattern, nextPattern))
                putAll(dispatchPattern(nextPattern, nextContext))
            }
        }
    }

    override fun dispatchAny(pattern: AnyPattern, context: PatternVisitorContext<Unit>): Map<String, PatternEntry> {
        return buildMap {
            putAll(singleEntry(pattern, context))
            // All alternatives share the resolver, so where paths coincide the last alternative's
            // entry wins.
            pattern.pattern.forEach { nextPattern ->
                putAll(dispatchPattern(nextPattern, context))
            }
        }
    }

    override fun dispatchGeneric(pattern: Pattern, context: PatternVisitorContext<Unit>): Map<String, PatternEntry> {
        logger.debug("Resolving pattern as generic: ${pattern.javaClass.simpleName}")
        return singleEntry(pattern, context)
    }

    override fun dispatchWrapped(pattern: CustomPattern, context: PatternVisitorContext<Unit>): Map<String, PatternEntry> {
        return singleEntry(pattern, context)
    }

    override fun dispatchPattern(pattern: Pattern, context: PatternVisitorContext<Unit>): Map<String, PatternEntry> {
        return super.dispatchPattern(pattern, context)
    }

    private fun singleEntry(pattern: Pattern, context: PatternVisitorContext<Unit>): Map<String, PatternEntry> {
        val dictionaryPath = context.resolver.dictionaryLookupPath
        // The flag is true whenever the path carries a question mark or a list wildcard.
        val patternEntry = PatternEntry(hasDictionaryWildcard(context.resolver), pattern)
        return mapOf(applyAliasReplacements(dictionaryPath) to patternEntry)
    }

    private fun <T> Resolver.updateSequenceLookup(sequence: T, pattern: Pattern): Resolver where T : Pattern, T : SequenceType {
        return when(flattenMode) {
            // The literal wildcard ignores type aliases, and applyAliasReplacements later turns it
            // into [0].
            FlattenMode.FLATTEN -> updateLookupForParam("[*]")
            else -> this.updateLookupPath(sequence, pattern)
        }
    }

    private fun Resolver.updateLookup(typeAlias: String? = null, keyWithPattern: KeyWithPattern? = null): Resolver {
        return when(flattenMode) {
            // Only the key name is appended and the type alias is ignored; without a key the
            // resolver is returned as is.
            FlattenMode.FLATTEN -> if (keyWithPattern != null) this.updateLookupForParam(keyWithPattern.key) else this
            else -> this.updateLookupPath(typeAlias, keyWithPattern)
        }
    }

    companion object {
        private val aliasReplacements = listOf(
                "?" to "",
                "[*]" to "[0]"
        )

        fun applyAliasReplacements(path: String): String {
            // Replacements run in order, then a leading dot is dropped: .items[*].name? becomes
            // .items[*].name, then .items[0].name, then items[0].name.
            return aliasReplacements
                .fold(path) { currentPath, (from, to) -> currentPath.replace(from, to) }
                .removePrefix(".")
        }

        fun hasDictionaryWildcard(resolver: Resolver): Boolean {
            // Checks the raw path before normalization; for example, .items[*].id gives true and
            // .id gives false.
            return resolver.dictionaryLookupPath.contains("?") || resolver.dictionaryLookupPath.contains("[*]")
        }
    }
}
