/*
 * Represents a request pattern already bound to a resolution value, which getExample returns and
 * which resolve and resolveValue leave unchanged by returning the same instance. The companion
 * builds instances either from a pointer kept verbatim or from a key that create normalises when
 * it refers to outputs.
 */
package io.ralraro.arazzo.internal.graphql.response

import io.ralraro.arazzo.internal.conversion.ArazzoSupport
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.withoutPatternDelimiters

data class ResolvedRequest(
    override val pattern: Pattern,
    override val isOptional: Boolean,
    val resolution: Any,
    val entries: List<PatternEntry>
): Request {
    /**
     * Every async dependency of the entries, flattened and deduplicated in first-seen order.
     */
    val distinctKeys: List<String> = entries.flatMap { it.asyncDep }.distinct()
    override val width = 0
    override val isScalar = false

    override fun getExample(resolver: Resolver) = resolution

    override fun toPattern(resolver: Resolver) = null

    override fun resolve(key: PatternEntry, resolver: Resolver): Resolution {
        return Resolution.Resolved(this)
    }

    override fun resolveValue(value: String): ResolvedRequest = this

    companion object {
        // The pointer is kept as it is, without the normalisation create applies.
        fun unresolved(pointer: String, pattern: Pattern, optional: Boolean, entries: List<PatternEntry>): ResolvedRequest =
            ResolvedRequest(pattern, optional, pointer, entries)

        // Keys pointing into "outputs" are normalised to a path; a bare "outputs" key gets "header" or "body" appended.
        fun create(key: String, pattern: Pattern, optional: Boolean, entries: List<PatternEntry>): ResolvedRequest {
            if (!key.contains("outputs")) return ResolvedRequest(pattern, optional, key, entries)

            // The prefix up to the first "outputs" is kept, and only the segment chosen by
            // lastSegmentOrFirstElement from the rest is appended to it.
            val path = ArazzoSupport.appendPath(
                "${key.substringBefore("outputs")}outputs",
                ArazzoSupport.lastSegmentOrFirstElement(key.substringAfter("outputs"))
            )

            return if (key.endsWith("outputs")) {
                val pathWithType = ArazzoSupport.appendPath(
                    path,
                    pattern.typeAlias?.withoutPatternDelimiters().takeIf { it == "header" } ?: "body"
                )
                ResolvedRequest(pattern, optional, pathWithType, entries)
            } else {
                ResolvedRequest(pattern, optional, path, entries)
            }
        }
    }
}
