/*
 * Flattens a pattern tree into a map from normalized lookup paths to entries holding each node's
 * pattern and an optional flag. Each resolve method writes an entry for its own node at the
 * resolver's current lookup path. It then recurses into children with a resolver one step deeper
 * and merges their maps into its own. The ResolutionMode decides how a step is added: FLATTEN
 * appends property names and '[*]', while NORMAL hands aliases and patterns to updateLookupPath.
 * Merging is by key, so a later entry replaces an earlier one that normalizes alike.
 */
package io.ralraro.arazzo.internal.pattern.visitor

import io.ralraro.arazzo.internal.branch.DelegatingPattern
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

class PatternEntryCollector(
    private val collector: StepOperation<Map<String, PatternEntry>, Unit>,
    private val traverseKind: ResolutionMode = ResolutionMode.NORMAL
) : PatternVisitor {
    override val dispatcher: StepOperation<Map<String, PatternEntry>, Unit>
        get() = collector

    companion object {
        /**
         * Applied in order: optional markers are dropped and each '[*]' becomes '[0]'.
         */
        private val replacements = listOf("?" to "", "[*]" to FIRST_INDEX)

        fun toDictionaryKey(path: String): String {
            // Example: '.items[*].name?' becomes '.items[*].name', then '.items[0].name', and
            // removing the dot leaves 'items[0].name'.
            val processed = replacements.fold(path) { acc, (from, to) -> acc.replace(from, to) }
            return processed.removePrefix(".")
        }

        /**
         * Checks the raw path, so anything under an optional key or inside a sequence is flagged;
         * 'items[*].id' counts as optional.
         */
        fun hasOptionalOrArrayMarker(resolver: Resolver): Boolean =
            resolver.dictionaryLookupPath.contains("?") || resolver.dictionaryLookupPath.contains("[*]")
    }

    fun visitWithInitialAlias(pattern: Pattern, resolver: Resolver, path: String): Map<String, PatternEntry> {
        // NORMAL mode fails here with IllegalArgumentException before anything is collected.
        require(traverseKind == ResolutionMode.FLATTEN) { "TraverseKind.FLATTEN is required for visitWithInitialAlias" }
        // The wrapped initial path becomes the root's lookup path, so every collected key starts
        // from it.
        return resolve(pattern, PatternVisitorContext(resolver.updateLookupPath(withPatternDelimiters(path)), Unit))
    }

    fun visit(pattern: Pattern, resolver: Resolver): Map<String, PatternEntry> =
        resolve(pattern, PatternVisitorContext(resolver, Unit))

    override fun visitScalar(type: ScalarType, ctx: PatternVisitorContext<Unit>): Map<String, PatternEntry> =
        resolveScalar(type, ctx)

    fun resolveScalar(type: ScalarType, ctx: PatternVisitorContext<Unit>): Map<String, PatternEntry> =
        entryFor(type, ctx)

    override fun visitJsonObject(pattern: JSONObjectPattern, ctx: PatternVisitorContext<Unit>): Map<String, PatternEntry> =
        resolveObject(pattern, ctx)

    fun resolveObject(pattern: JSONObjectPattern, ctx: PatternVisitorContext<Unit>): Map<String, PatternEntry> {
        val acc = mutableMapOf<String, PatternEntry>()
        // The object's entry goes in first, so a property whose key normalizes to the same path
        // replaces it.
        acc += entryFor(pattern, ctx)
        for ((key, nested) in pattern.pattern) {
            val updatedCtx = ctx.withResolver(lookupFor(ctx.resolver, pattern.typeAlias, KeyWithPattern(key, nested)))
            acc += resolve(nested, updatedCtx)
        }
        return acc
    }

    override fun visitList(pattern: ListPattern, ctx: PatternVisitorContext<Unit>): Map<String, PatternEntry> =
        resolveList(pattern, ctx)

    fun resolveList(pattern: ListPattern, ctx: PatternVisitorContext<Unit>): Map<String, PatternEntry> {
        val newResolver = sequenceLookup(ctx.resolver, pattern, pattern.pattern)
        val acc = mutableMapOf<String, PatternEntry>()
        acc += entryFor(pattern, ctx)
        // The element is recorded at the sequence path directly, besides whatever its own walk
        // writes.
        acc += entryFor(pattern.pattern, ctx.withResolver(newResolver))
        // In FLATTEN mode lookupFor with no key returns newResolver unchanged, so the subtree
        // starts at the sequence path.
        acc += resolve(pattern.pattern, ctx.withResolver(lookupFor(newResolver, pattern.pattern.typeAlias)))
        return acc
    }

    override fun visitJsonArray(pattern: JSONArrayPattern, ctx: PatternVisitorContext<Unit>): Map<String, PatternEntry> =
        resolveArray(pattern, ctx)

    fun resolveArray(pattern: JSONArrayPattern, ctx: PatternVisitorContext<Unit>): Map<String, PatternEntry> {
        val acc = mutableMapOf<String, PatternEntry>()
        acc += entryFor(pattern, ctx)
        for (child in pattern.pattern) {
            // In FLATTEN mode the child is ignored and every child gets the same '[*]' step, so
            // matching keys are overwritten and the last child wins.
            val updatedCtx = ctx.withResolver(sequenceLookup(ctx.resolver, pattern, child))
            acc += resolve(child, updatedCtx)
        }
        return acc
    }

    override fun visitAny(pattern: AnyPattern, ctx: PatternVisitorContext<Unit>): Map<String, PatternEntry> =
        resolveAny(pattern, ctx)

    fun resolveAny(pattern: AnyPattern, ctx: PatternVisitorContext<Unit>): Map<String, PatternEntry> {
        val acc = mutableMapOf<String, PatternEntry>()
        acc += entryFor(pattern, ctx)
        // Options share the unchanged context, so an option writing at the current path replaces
        // the any-pattern's entry, and later options win.
        for (option in pattern.pattern) {
            acc += resolve(option, ctx)
        }
        return acc
    }

    override fun resolveGeneric(pattern: Pattern, ctx: PatternVisitorContext<Unit>): Map<String, PatternEntry> =
        resolveAsGeneric(pattern, ctx)

    /**
     * Leaf case: records the pattern at the current path without looking inside it.
     */
    fun resolveAsGeneric(pattern: Pattern, ctx: PatternVisitorContext<Unit>): Map<String, PatternEntry> {
        logger.debug("Resolving pattern as generic: ${pattern.javaClass.simpleName}")
        return entryFor(pattern, ctx)
    }

    override fun visitHolder(pattern: DelegatingPattern, ctx: PatternVisitorContext<Unit>): Map<String, PatternEntry> =
        resolveCustom(pattern, ctx)

    /**
     * Recorded as a leaf; its contents are not walked.
     */
    fun resolveCustom(pattern: DelegatingPattern, ctx: PatternVisitorContext<Unit>): Map<String, PatternEntry> =
        entryFor(pattern, ctx)

    /**
     * The flag comes from the raw path and the key is normalized, so 'a?' and 'a' share key 'a'
     * but only the first is flagged.
     */
    private fun entryFor(p: Pattern, ctx: PatternVisitorContext<Unit>): Map<String, PatternEntry> {
        val hasMarker = hasOptionalOrArrayMarker(ctx.resolver)
        val entry = PatternEntry(isOptional = hasMarker, pattern = p)
        return mapOf(toDictionaryKey(ctx.resolver.dictionaryLookupPath) to entry)
    }

    /**
     * FLATTEN adds only the property name as a step and ignores typeAlias; NORMAL hands both to
     * updateLookupPath.
     */
    private fun lookupFor(
        resolver: Resolver,
        typeAlias: String? = null,
        nestedPattern: KeyWithPattern? = null
    ): Resolver =
        if (traverseKind == ResolutionMode.FLATTEN) {
            if (nestedPattern == null) resolver else resolver.updateLookupForParam(nestedPattern.key)
        } else {
            resolver.updateLookupPath(typeAlias, nestedPattern)
        }

    /**
     * FLATTEN appends '[*]' whatever the element, which later flags the entry optional and becomes
     * '[0]' in its key.
     */
    private fun <T> sequenceLookup(
        resolver: Resolver,
        sequencePattern: T,
        elementPattern: Pattern
    ): Resolver where T : Pattern, T : SequenceType =
        if (traverseKind == ResolutionMode.FLATTEN) resolver.updateLookupForParam("[*]")
        else resolver.updateLookupPath(sequencePattern, elementPattern)
}
