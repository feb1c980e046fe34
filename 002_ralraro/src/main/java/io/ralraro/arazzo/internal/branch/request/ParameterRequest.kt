/*
 * Wraps another request under a parameter key, forwarding pattern, optionality, part count, leaf
 * flag, matching and example value to it. The key only matters when resolving, building a pattern
 * and nesting.
 */
package io.ralraro.arazzo.internal.branch.request

import io.ralraro.arazzo.internal.util.ListMapper
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern

data class ParameterRequest(val key: String, val request: Request): Request {
    override val pattern: Pattern get() = request.pattern
    override val isOptional: Boolean get() = request.isOptional
    override val partCount: Int get() = request.partCount
    override val isLeaf: Boolean get() = request.isLeaf

    override fun matches2(entry: PatternEntry, resolver: Resolver): Boolean {
        return request.matches2(entry, resolver)
    }

    override fun resolve(entry: PatternEntry, resolver: Resolver): Resolution {
        return when (val resolution = request.resolve(entry, resolver)) {
            is Resolution.Resolved -> resolution
            is Resolution.PartiallyResolved -> resolution.copy(remaining = copy(request = resolution.remaining))
            else -> Resolution.Unresolved(this)
        }
    }

    override fun asPattern(resolver: Resolver): Pattern? {
        // With no inner pattern, null propagates and no object wrapper is built.
        val nested = request.asPattern(resolver) ?: return null
        return JSONObjectPattern(mapOf(ListMapper.normalize(key) to nested))
    }

    override fun nest(name: String): ResolvedRequest {
        return request.nest(ListMapper.join(name, key))
    }

    override fun exampleValue(resolver: Resolver): Any? = request.exampleValue(resolver)
}
