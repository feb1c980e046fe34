/*
 * Represents a request already bound to a value. Resolving it again returns itself as Resolved,
 * and its default value is the stored resolution. The factory derives that resolution from the key
 * string, shortening keys that contain outputs.
 */
package io.ralraro.arazzo.internal.request

import io.ralraro.arazzo.internal.path.joinPaths
import io.ralraro.arazzo.internal.path.lastSegmentOrFirstElement
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.withoutPatternDelimiters

internal data class ResolvedRequest(
    override val pattern: Pattern,
    override val isOptional: Boolean,
    val resolution: Any,
    val entries: List<PatternEntry>,
) : Request {
    /**
     * Gathered from every entry, with duplicates dropped and first-seen order kept.
     */
    val asyncDeps: List<String> = entries.flatMap { it.asyncDep }.distinct()

    override fun kind(): Int = 0
    override fun isPrimitive(): Boolean = false

    /**
     * The entry is ignored, because an already resolved request stays resolved.
     */
    override fun resolve(entry: PatternEntry, resolver: Resolver): Resolution {
        return Resolution.Resolved(this)
    }

    override fun getDefaultValue(resolver: Resolver): Any = resolution
    override fun getResolvedPattern(resolver: Resolver): Pattern? = null
    override fun toResolved(key: String): ResolvedRequest = this

    companion object FACTORY {
        // keys below "outputs" are shortened to the outputs prefix joined with the last segment
        fun create(key: String, pattern: Pattern, isOptional: Boolean, entries: List<PatternEntry>): ResolvedRequest {
            // Keys without outputs are stored unchanged as the resolution.
            if (!key.contains("outputs")) return ResolvedRequest(pattern, isOptional, key, entries)
            val keyPrefix = key.substringBefore("outputs") + "outputs"
            val lastSegment = key.substringAfter("outputs").lastSegmentOrFirstElement()
            val normalizedKey = keyPrefix.joinPaths(lastSegment)
            // Only keys ending in outputs go on to get a header or body segment appended.
            if (!key.endsWith("outputs")) return ResolvedRequest(pattern, isOptional, normalizedKey, entries)
            // The segment is header only when the pattern's type alias, stripped of delimiters,
            // equals header. A missing or different alias gives body.
            val headerOrBody = pattern.typeAlias?.withoutPatternDelimiters()?.takeIf { it == "header" } ?: "body"
            val fixedKey = normalizedKey.joinPaths(headerOrBody)
            return ResolvedRequest(pattern, isOptional, fixedKey, entries)
        }
    }
}
