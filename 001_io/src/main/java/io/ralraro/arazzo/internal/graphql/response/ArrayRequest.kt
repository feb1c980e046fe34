/*
 * Adapts an item request to a list field. A matching list entry resolves whole, and other entries
 * go to the item request and come back rewrapped with this list pattern. Width and scalar-ness are
 * taken from the item request.
 */
package io.ralraro.arazzo.internal.graphql.response

import io.ralraro.arazzo.internal.conversion.ArazzoSupport
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.ListPattern

internal data class ArrayRequest(
    override val pattern: ListPattern,
    val request: Request,
    override val isOptional: Boolean,
) : Request {
    override fun resolve(entry: PatternEntry, resolver: Resolver): Resolution {
        // A matching list entry is taken at once, without consulting the item request.
        if (entry.pattern is ListPattern && matches(entry, resolver))
            return Resolved.create(this, entry)

        // On success the inner resolution becomes the only element of this list's resolution.
        // Partial progress keeps this wrapper around the inner remaining state, so later results
        // are rewrapped too.
        return when (val result = request.resolve(entry, resolver)) {
            is Resolved -> result.copy(result.resolved.copy(pattern, isOptional, listOf(result.resolved.resolution)))
            is PartiallyResolved -> result.copy(copy(request = result.remaining))
            else -> Unresolved(this)
        }
    }

    override fun getExample(resolver: Resolver): Any? = super.getExample(resolver)

    override fun matches(entry: PatternEntry, resolver: Resolver): Boolean = super.matches(entry, resolver)

    override fun toPattern(resolver: Resolver): ListPattern? {
        val itemPattern = request.toPattern(resolver) ?: return null
        return ListPattern(itemPattern)
    }

    override fun resolveValue(path: String): ResolvedRequest {
        if (isScalar) return ResolvedRequest.create(path, pattern, isOptional, emptyList())
        // Items are resolved against the path of the first element.
        val item = request.resolveValue(ArazzoSupport.appendPath(path, "[0]"))
        return ResolvedRequest(pattern, isOptional, listOf(item.resolution), item.entries)
    }

    override val width: Int get() = request.width

    override val isScalar: Boolean get() = request.isScalar
}
